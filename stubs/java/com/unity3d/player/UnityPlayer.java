/*
 * Stand-in for the Unity engine's player (the host program, not rebuilt here). It is a plain
 * view that takes the activity's calls and writes each of them, and each message sent to the
 * Unity side, as one log line under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String TAG = "UnityPlayer";

    /** The activity that made the player; the plugins take their activity from here. */
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Sends a message to a method of a game object on the Unity side. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only writes a log line, unlike Unity, where the message string is delivered to the named
        // method on the named game object.
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + " " + message);
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }
}
