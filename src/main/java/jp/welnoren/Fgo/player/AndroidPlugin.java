/*
 * Static boot state shared by the whole process. setBootFinished stores
 * UnityPlayer.currentActivity at that moment, while getActivity always reads the current one, so
 * the two differ once the activity changes.
 */
package jp.welnoren.Fgo.player;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Boot state of the game, set by the Unity side and read by the notification classes.
 */
public class AndroidPlugin {

    /**
     * Tests reset this field and bootActivity by reflection, using these exact names.
     */
    private static boolean isBoot = false;

    private static Activity bootActivity = null;

    /** Called by the Unity side once the game has booted. */
    public static void setBootFinished() {
        bootActivity = UnityPlayer.currentActivity;
        isBoot = true;
    }

    public static boolean getIsBoot() {
        return isBoot;
    }

    public static Activity getBootActivity() {
        return bootActivity;
    }

    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}
