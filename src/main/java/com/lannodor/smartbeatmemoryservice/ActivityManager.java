/*
 * Tracks whether any activity of the application is in the foreground and tells registered
 * listeners when that state flips. Lifecycle callbacks feed resume and pause events into
 * synchronized handlers that keep the name of the current activity. A pause only schedules
 * deactivation on the main looper after a one-second delay, and a resume cancels it, so moving
 * between activities reports no deactivation. Each resume and pause also starts an upload of
 * stored data through DataHandler.
 */
package com.lannodor.smartbeatmemoryservice;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class ActivityManager {

    /**
     * Gap between a pause and reporting deactivation; a resume arriving within it cancels the
     * pending report.
     */
    private static final long ACTIVITY_CHANGE_BUFFER_TIME = 1000; // msec.

    /**
     * Held weakly, so a listener stays registered only while something else keeps a strong
     * reference to it; cleared entries are pruned in callback.
     */
    private List<WeakReference<StatusCallback>> mCallbacks = new ArrayList<WeakReference<StatusCallback>>();

    interface StatusCallback {
        void onActivated();
        void onDeactivated();
    }

    private Handler mHandler;
    private String mActivityName = "";


    private ActivityManager() {
        // empty constructor
    }

    ActivityManager(Application application) {
        mHandler = new Handler(application.getApplicationContext().getMainLooper());

        // Lifecycle callbacks exist only from API 14; below it nothing is registered here, and of
        // the two handlers only notifyOnResumeImpl is reachable from other classes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    notifyOnResumeImpl(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    notifyOnPauseImpl(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Do nothing.
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Do nothing.
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // Do nothing.
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Do nothing.
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Do nothing.
                }
            });
            Log.d("Registered Activity LifeCycleCallback");
        }
    }

    void registerCallback(StatusCallback callback) {
        Log.d("new callback is registered on ActivityManager");
        synchronized (mCallbacks) {
            mCallbacks.add(new WeakReference<StatusCallback>(callback));
        }
    }

    /**
     * Copies the live listeners under the list lock, then invokes them outside it, so a listener
     * can register another without waiting on the lock. Listeners run in reverse registration
     * order, and an exception from one is logged without stopping the rest.
     */
    void callback(boolean isActive) {
        List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

        synchronized (mCallbacks){
            // Walks backwards so removing a cleared entry does not shift the indexes still to be
            // visited.
            for (int cbIdx = mCallbacks.size() - 1;cbIdx >= 0; cbIdx--){
                StatusCallback cb = mCallbacks.get(cbIdx).get();

                if(null == cb ){
                    // Garbage
                    mCallbacks.remove(cbIdx);
                }else {
                    callbacks.add(cb);
                }
            }
        }

        Log.d("call callbacks for " + (isActive ? "active" : "de-active"));
        for(StatusCallback cb : callbacks){
            try{
                if (isActive) {
                    cb.onActivated();
                } else {
                    cb.onDeactivated();
                }
            }catch (Exception e){
                Log.w("failed to call callback", e);
            }
        }
    }

    synchronized void notifyOnResumeImpl(Activity activity){
        Log.d(String.format("handle onResume:%s", activity.getClass().getName()));

        // Drops any pending delayed deactivation. Example: A pauses, B resumes 300 ms later; the
        // deactivation for A never runs, the name changes from A to B, and since the state stays
        // active no callback fires.
        mHandler.removeCallbacksAndMessages(null);
        updateActiveState(activity.getClass().getName(), true);

        DataHandler.sendStoredData();
    }


    private synchronized void notifyOnPauseImpl(Activity activity) {
        Log.d(String.format("handle onPause:%s", activity.getClass().getName()));
        final String name = activity.getClass().getName();

        // Only the activity recorded as current schedules deactivation; a pause of any other
        // activity leaves the state as it is.
        if(name.equals(mActivityName)){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked against the current name when it runs, so a later resume of
                    // another activity makes this a no-op.
                    updateActiveState(name, false);
                }
            }, ACTIVITY_CHANGE_BUFFER_TIME);
        }

        DataHandler.sendStoredData();
    }


    /**
     * Active means mActivityName is non-empty. Listeners are called only when that flips, and a
     * pause for a name other than the current one returns early without any change.
     */
    private synchronized void updateActiveState(String activityName, boolean isResume){
        if(null == activityName || activityName.length() <= 0 ){
            return;
        }

        boolean isActiveBefore = mActivityName.length() > 0;
        boolean isActiveNow;

        if(isResume){
            mActivityName = activityName;
        }else {
            if(activityName.equals(mActivityName)){
                mActivityName = "";
            }else{
                return;
            }
        }

        isActiveNow = mActivityName.length() > 0;
        if(isActiveBefore != isActiveNow) {
            Log.d("Updated Active Status : " + (isActiveNow ? "true" : "false"));
            callback(isActiveNow);
        }
    }
}
