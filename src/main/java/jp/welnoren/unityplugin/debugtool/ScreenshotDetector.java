/*
 * Watches the media store for new screenshot images while the app is in the foreground and
 * forwards each detected file name to the Unity object "Management". The constructor starts a
 * background HandlerThread and builds a ScreenshotObserver whose change callbacks run on that
 * thread, over the activity's content resolver. It also registers lifecycle callbacks on the
 * Application: on each resume they clear FLAG_SECURE and register the observer, and on each pause
 * they unregister it and set FLAG_SECURE. RegisterActivityFromUnity asks for storage read
 * permission when it is missing and registers the observer at once, without waiting for the user's
 * answer.
 */
package jp.welnoren.unityplugin.debugtool;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class ScreenshotDetector {

    /**
     * Receives the display name of a detected screenshot; ScreenshotObserver calls it on the main
     * looper.
     */
    public interface ScreenshotTakenListener {
        void onScreenshotTaken(final String ssFileName);
    }


    private final HandlerThread handlerThread;

    private final Handler handler;

    private final ContentResolver contentResolver;

    private final ContentObserver contentObserver;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks;



    public ScreenshotDetector(@NonNull final Activity activity) {
        // A separate looper keeps the observer's media-store queries off the main thread; the
        // Handler built on it is passed to ContentObserver.
        handlerThread = new HandlerThread("ScreenshotDetector");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        contentResolver = activity.getContentResolver();

        // Forwards the name unchanged; this runs on the main thread because ScreenshotObserver
        // posts it there.
        contentObserver = new ScreenshotObserver(handler, contentResolver, new ScreenshotTakenListener() {
            @Override
            public void onScreenshotTaken(String ssFileName) {
                // スクリーンショット画像ファイル名を取得して
                // C#(Unity)側のスクリーンショット通知関数を呼び出す
                UnityPlayer.UnitySendMessage("Management", "NotifyScreenshotEventFromPlugin", ssFileName);
            }
        });

        lifecycleCallbacks = new ScreenshotActivityLifecycleCallbacks();
        // Registered on the Application, so the callbacks fire for every activity of the app, not
        // only the one passed here.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * 権限を確認・要求してからスクリーンショット監視を登録する
     */
    public void RegisterActivityFromUnity(@NonNull final Activity activity) {
        checkAndRequestPermission(activity);

        register(activity);
    }

    private void register(@NonNull final Activity activity) {
        contentResolver
                .registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver
                );
    }

    private void unregister() {
        contentResolver.unregisterContentObserver(contentObserver);
    }

    private void setFlagSecure(@NonNull final Activity activity) {
        Window window = activity.getWindow();
        // While set, the window cannot be captured and its content is hidden in the recent-apps
        // view.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void unsetFlagSecure(@NonNull final Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Context.checkSelfPermission exists only from API 23; the annotation only tells lint to
     * accept that.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission(@NonNull final Activity activity) {
        if (activity.getApplicationContext().checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The request is asynchronous and returns before the user answers; request code 0 is not
        // matched by any result handler in this class.
        ActivityCompat.requestPermissions(
                activity,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                0
        );
    }

    class ScreenshotActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Clears the flag first so that screenshots are possible again, then starts observing,
            // so captures taken in the foreground are reported.
            unsetFlagSecure(activity);
            register(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Stops observing before the flag is set, so no event is sent while the app is in the
            // background.
            unregister();
            setFlagSecure(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
