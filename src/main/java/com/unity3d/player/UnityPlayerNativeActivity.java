/*
 * Hosts a UnityPlayer inside a NativeActivity: onCreate builds the player and makes it the whole
 * content view, the lifecycle callbacks pass pause, resume, focus, configuration and destroy on to
 * it, and input events are injected into it. The static block loads the native library through
 * NativeLibraryLoader when the class is initialised, before any instance is created.
 */
package com.unity3d.player;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.media.session.NativeLibraryLoader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

public class UnityPlayerNativeActivity extends NativeActivity {
    /**
     * Null until onCreate assigns it, so every forwarding method assumes onCreate has already run.
     */
    protected UnityPlayer mUnityPlayer;

    // Pass on touch events to the UnityPlayer
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    // Only ACTION_MULTIPLE key events may go to the UnityPlayer; everything else is handled by the activity
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        // 0x200 & 0x7f is 0, so check below is 0 * 13 = 0, and the branch hands the event back to
        // the activity only when KEY_EVENT_THRESHOLD is 0 or less.
        int i = 0x200 & 0x7f;
        if (action == KeyEvent.ACTION_MULTIPLE) {
            int check = i * 13;
            if (check >= NativeLibraryLoader.KEY_EVENT_THRESHOLD) {
                return super.dispatchKeyEvent(keyEvent);
            }
            return mUnityPlayer.injectEvent(keyEvent);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Reached for events other than ACTION_MULTIPLE through super.dispatchKeyEvent, and sends the
     * key straight to the player.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return mUnityPlayer.injectEvent(keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return mUnityPlayer.injectEvent(keyEvent);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return mUnityPlayer.injectEvent(motionEvent);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        // The player is shut down before the activity's own teardown runs.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    // Forward configuration changes to Unity
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Integrate UnityPlayer onCreate
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // super.onCreate registered the activity as the window's surface owner; passing null
        // removes that registration, leaving the surface to the view hierarchy that holds the
        // UnityPlayer.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus on the player view lets key events reach it.
        mUnityPlayer.requestFocus();
    }

    static {
        NativeLibraryLoader.load();
    }
}
