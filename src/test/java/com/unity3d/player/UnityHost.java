/*
 * Shared test helper. launch clears the statics that the tests change, then resolves and starts
 * the launcher activity. calls and sent read back what UnityPlayer logged under UnityPlayer.TAG
 * through Robolectric's ShadowLog, where each message is logged as "UnitySendMessage object.method
 * message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanretix.aumarkethelper.unitywrapper.ALMLManager;

import jp.welnoren.Fgo.player.AndroidPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: starts the game and reads back what the UnityPlayer stand-in took. */
public final class UnityHost {

    /**
     * Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to, as Android does,
     * in what stands for a new process: the statics that the tests change start over.
     */
    public static ActivityController<? extends Activity> launch() throws ReflectiveOperationException {
        // The names must match the private statics exactly. A rename only fails at run time, here,
        // with NoSuchFieldException.
        setStatic(AndroidPlugin.class, "isBoot", false);
        setStatic(AndroidPlugin.class, "bootActivity", null);
        // Clearing it means no test sees the client an earlier test loaded.
        setStatic(ALMLManager.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) takes the first match; a manifest with no launcher activity makes this throw
        // IndexOutOfBoundsException.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate and resume and makes it
        // visible before returning.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The owner argument is null because the fields are static.
        field.set(null, value);
    }

    /** Every call that the UnityPlayer took, oldest first. */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The messages sent to one method of a Unity game object, oldest first. */
    public static List<String> sent(String gameObject, String method) {
        // For Billing and OnErr, the prefix is "UnitySendMessage Billing.OnErr " and the rest of
        // the line is the message. The trailing space keeps a method such as OnError from matching
        // OnErr.
        String prefix = "UnitySendMessage " + gameObject + "." + method + " ";
        List<String> messages = new ArrayList<>();
        for (String call : calls()) {
            if (call.startsWith(prefix)) {
                messages.add(call.substring(prefix.length()));
            }
        }
        return messages;
    }
}
