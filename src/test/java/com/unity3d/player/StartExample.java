/*
 * Runs the plugins in the order the game reaches them: launch, boot, a scheduled notification, the
 * file picker, the screenshot detector and the billing setup. Results go only to standard out, and
 * nothing is asserted, so the run fails only on an exception.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.lanretix.aumarkethelper.unitywrapper.AuMarketHelper;

import jp.welnoren.Fgo.player.AndroidPlugin;
import jp.welnoren.Fgo.player.FilePickerActivity;
import jp.welnoren.unityplugin.debugtool.ScreenshotDetector;
import jp.welnoren.unityplugin.notification.LocalNotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.security.KeyPairGenerator;

/**
 * The start: Robolectric plays the device and this plays the game's Unity scripts, then prints
 * what reached Unity and the alarms set. Left out of the test run; see the README.
 * Properties: start.alert (the notification's text), start.delay (its delay in seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Activity activity = UnityHost.launch().get();
        System.out.println("launched: " + activity.getComponentName().getClassName());

        AndroidPlugin.setBootFinished();
        // Taken just before scheduling, so the printed delay, rounded to whole seconds, equals
        // start.delay. With the default of 90 it prints "in 90 s".
        long now = System.currentTimeMillis();
        // Integer.getInteger falls back to 90 when start.delay is unset or not a number; the last
        // argument is the notification_id printed with the alarm.
        LocalNotificationPlugin.SetLocalNotification(System.getProperty("start.alert", "Stamina is full"),
                Integer.getInteger("start.delay", 90), 1);

        // Robolectric only records the start, so the picker is built from the recorded intent, and
        // the chooser that its setup starts is read back from it.
        activity.startActivity(new Intent(activity, FilePickerActivity.class));
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        System.out.println("file picker opened: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));

        // Asks for the storage permission if it is missing and starts watching the image media
        // store.
        new ScreenshotDetector(activity).RegisterActivityFromUnity(activity);

        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        // NO_WRAP gives one unbroken line in the standard alphabet, the same form
        // java.util.Base64's basic encoder gives.
        String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        AuMarketHelper billing = new AuMarketHelper();
        // The key pair is new, so the run shows only the replies to initialization and to the
        // licence request.
        billing.InitializeProduct("Billing", publicKey, "gem_100", "OnPaymentOk", "OnPaymentError");
        billing.authorizeLicense(publicKey);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            // Only RTC_WAKEUP is printed by name; any other type prints as its number.
            System.out.println("alarm: " + (alarm.getType() == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : alarm.getType())
                    + " in " + Math.round((alarm.getTriggerAtMs() - now) / 1000.0) + " s, id "
                    + broadcast.getIntExtra("notification_id", 0) + ", alert \"" + broadcast.getStringExtra("alert") + "\"");
        }
        for (String call : UnityHost.calls()) {
            // The same log also holds lifecycle calls such as resume, which are skipped here.
            if (call.startsWith("UnitySendMessage ")) {
                System.out.println("to Unity: " + call.substring("UnitySendMessage ".length()));
            }
        }
    }
}
