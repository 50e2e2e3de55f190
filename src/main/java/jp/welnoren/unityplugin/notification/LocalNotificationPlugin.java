/*
 * Schedules and cancels alarm-driven local notifications. SetLocalNotification wraps the id and
 * alert text in a broadcast PendingIntent aimed at LocalNotificationBroadcastReceiver and
 * registers it with AlarmManager to wake the device at now plus the given seconds.
 * CancelLocalNotification rebuilds the PendingIntent for the same id and cancels that alarm. The
 * activity used as context comes from UnityPlayer.currentActivity.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationPlugin {

	private static final String TAG = "LocalNotification";

	public LocalNotificationPlugin() {
	}

	public static void SetLocalNotification(String alert, int second,
			int notificationId) {
		Log.v(TAG, "SetLocalNotification");

		Activity activity = getActivity();
		// notificationId is the request code, so scheduling the same id again replaces the earlier
		// alarm and, through FLAG_UPDATE_CURRENT, its alert text.
		PendingIntent intent = GetPendingIntent(alert, notificationId);
		if (intent == null)
			return;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// For second = 3600 the alarm fires one hour from now; zero or a negative value gives a
		// time already passed, which AlarmManager triggers at once.
		calendar.add(Calendar.SECOND, second);
		
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				intent);
	}

	public static void CancelLocalNotification(int notificationId) {
		Log.v(TAG, "CancelLocalNotification");

		// Extras are ignored when PendingIntents are matched, so a null alert still finds the
		// alarm set for this id.
		PendingIntent intent = GetPendingIntent(null, notificationId);
		if (intent == null)
			return;
		
		AlarmManager alarmManager = (AlarmManager) AndroidPlugin.getActivity()
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(intent);
	}

	private static PendingIntent GetPendingIntent (String alert, int notificationId){
		
		Activity activity = getActivity();
		Intent intent = new Intent(activity, LocalNotificationBroadcastReceiver.class);
		intent.putExtra("notification_id", notificationId);
		intent.putExtra("alert", alert);
		
		return PendingIntent.getBroadcast(activity, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
}
