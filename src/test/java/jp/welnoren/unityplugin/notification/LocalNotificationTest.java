/*
 * Tests the notification classes end to end in Robolectric. LocalNotificationPlugin schedules an
 * RTC_WAKEUP alarm whose PendingIntent broadcasts the id and alert to
 * LocalNotificationBroadcastReceiver; sending it posts a notification titled Local Notification.
 * LocalNotificationIntentService posts one titled GCM Notification from an alert extra.
 * assertPosted holds the rules every post shares: the application icon, auto-cancel, and a tap
 * that reorders UnityPlayerNativeActivity to the front.
 */
package jp.welnoren.unityplugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerNativeActivity;

import jp.welnoren.Fgo.player.AndroidPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = UnityHost.launch().get();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void setSchedulesAnAlarmForTheReceiverAndCancelRemovesIt() {
        // before and after bracket the first call, so its 90 s trigger must fall between before +
        // 90,000 and after + 90,000 ms.
        long before = System.currentTimeMillis();
        LocalNotificationPlugin.SetLocalNotification("Stamina is full", 90, 7);
        long after = System.currentTimeMillis();
        LocalNotificationPlugin.SetLocalNotification("AP is full", 60, 8);

        // Alarms come back in trigger order. Id 8 fires in 60 s, so it sits at index 0 though it
        // was set second, and id 7's 90 s alarm is at index 1.
        ScheduledAlarm alarm = alarms().get(1);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 90_000 && alarm.getTriggerAtMs() <= after + 90_000);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(LocalNotificationBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(7, broadcast.getIntExtra("notification_id", 0));
        assertEquals("Stamina is full", broadcast.getStringExtra("alert"));

        // Only id 7's alarm goes, and id 8's stays, so the two alarms' PendingIntents must not
        // match each other.
        LocalNotificationPlugin.CancelLocalNotification(7);

        assertEquals(1, alarms().size());
        assertEquals(8, shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra("notification_id", 0));
    }

    @Test
    public void alarmBroadcastPostsALocalNotificationBeforeAndAfterBoot() throws Exception {
        LocalNotificationPlugin.SetLocalNotification("Stamina is full", 90, 7);
        PendingIntent operation = alarms().get(0).operation;

        // send delivers the broadcast, and idling the main looper runs the receiver, which posts
        // even before boot.
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertPosted(1, "Local Notification", "Stamina is full");
        assertEquals("Stamina is full", notifications().get(0).tickerText);
        assertTrue(LocalNotificationBroadcastReceiver.GetStatus());

        // After boot, the same broadcast still posts a second notification with the same title and
        // text.
        AndroidPlugin.setBootFinished();
        Thread.sleep(20);
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertPosted(2, "Local Notification", "Stamina is full");
    }

    @Test
    public void serviceStartedWithAnAlertPostsAPushedNotification() {
        Intent intent = new Intent(activity, LocalNotificationIntentService.class).putExtra("alert", "Event starts");
        // create then handleIntent runs the service's work on the test thread with this intent.
        Robolectric.buildIntentService(LocalNotificationIntentService.class, intent).create().handleIntent();
        assertPosted(1, "GCM Notification", "Event starts");
    }

    @Test
    public void serviceStartedWithEmptyExtrasPostsNothing() {
        // The extras are present but hold no alert, so nothing may be posted.
        Intent intent = new Intent(activity, LocalNotificationIntentService.class).putExtras(new Bundle());
        Robolectric.buildIntentService(LocalNotificationIntentService.class, intent).create().handleIntent();
        assertEquals(0, notifications().size());
    }

    /** Checks the count of notifications posted and the newest of them. */
    private void assertPosted(int count, String title, String text) {
        List<Notification> posted = notifications();
        assertEquals(count, posted.size());
        // The newest notification is at count - 1, so callers must pass a count of at least 1.
        Notification notification = posted.get(count - 1);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertTrue(content.isActivityIntent());
        assertEquals(UnityPlayerNativeActivity.class.getName(), content.getSavedIntent().getComponent().getClassName());
        // The whole flags value is compared, so REORDER_TO_FRONT must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, content.getSavedIntent().getFlags());
    }
}
