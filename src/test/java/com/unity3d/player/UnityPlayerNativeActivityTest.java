/*
 * Checks the launcher activity as UnityPlayer's host. The player must be the content view's first
 * child, current and focused, and it must receive touch, configuration and lifecycle events in
 * order. dispatchKeyEvent passes on only ACTION_MULTIPLE, and AndroidPlugin must start unbooted
 * after a launch.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import jp.welnoren.Fgo.player.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

    @Test
    public void launcherStartsUnityAndHandsItsEventsOn() throws Exception {
        ActivityController<? extends Activity> controller = UnityHost.launch();
        Activity activity = controller.get();

        assertTrue(activity instanceof UnityPlayerNativeActivity);
        // The notification tests compare their small icon with this same application icon.
        assertEquals("com.allatra.fategrandorder.en", activity.getPackageName());
        assertEquals("app_icon", activity.getResources().getResourceEntryName(activity.getApplicationInfo().icon));
        // The cast fails if any view is added ahead of the player in android.R.id.content.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(player.isFocused());

        // The touch must be reported as handled.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        activity.onConfigurationChanged(new Configuration());
        controller.windowFocusChanged(false).pause().resume().destroy();

        List<String> calls = UnityHost.calls();
        // The first entry is the resume caused by setup in launch; nothing is logged before it.
        assertEquals("resume", calls.get(0));
        assertTrue(calls.toString(), calls.get(1).startsWith("injectEvent MotionEvent { action=ACTION_DOWN"));
        assertTrue(calls.get(2).startsWith("configurationChanged"));
        // The controller steps arrive in order, and destroy reaches the player as quit.
        assertEquals(List.of("windowFocusChanged false", "pause", "resume", "quit"), calls.subList(3, 7));
    }

    @Test
    public void onlyMultipleKeyEventsGoToUnityFromDispatch() throws Exception {
        Activity activity = UnityHost.launch().get();

        // This KeyEvent constructor builds an ACTION_MULTIPLE event that carries the characters
        // abc.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "abc", 0, 0)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        List<String> calls = UnityHost.calls();
        // Three calls: the resume from launch, then the two events in the order they were
        // dispatched.
        assertEquals(calls.toString(), 3, calls.size());
        assertTrue(calls.get(1).contains("action=ACTION_MULTIPLE"));
        assertTrue(calls.get(2).contains("action=ACTION_DOWN"));
    }

    @Test
    public void bootCallMarksTheGameBooted() throws Exception {
        Activity activity = UnityHost.launch().get();
        // launch clears isBoot, so this holds even after another test booted the game.
        assertFalse(AndroidPlugin.getIsBoot());

        AndroidPlugin.setBootFinished();

        assertTrue(AndroidPlugin.getIsBoot());
        assertSame(activity, AndroidPlugin.getBootActivity());
        assertSame(activity, AndroidPlugin.getActivity());
    }
}
