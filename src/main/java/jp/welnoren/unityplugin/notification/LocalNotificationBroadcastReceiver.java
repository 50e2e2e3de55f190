/*
 * Posts a status-bar notification when a broadcast arrives, using the "alert" string from the
 * intent extras as its text. onReceive runs the whole chain: it derives a notification id from the
 * clock, loads the Unity activity class, picks a context, wraps an intent to that activity in a
 * PendingIntent, and notifies through NotificationManager. The boot activity from AndroidPlugin is
 * reused only while it is alive and the plugin reports boot as done. The static receiver field and
 * GetStatus stand apart from this path.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationBroadcastReceiver";

    public LocalNotificationBroadcastReceiver() {
        super();
    }

    /**
     * Shared static slot that GetStatus reads; while it is null, GetStatus logs nothing.
     */
    protected static LocalNotificationBroadcastReceiver receiver = null;

    /**
     * Logs the stored receiver's result code when one is set, then returns true in every case, so
     * the result says nothing about the receiver.
     */
    public static boolean GetStatus() {
        if (receiver != null) {
            Log.i("GcmBroadcastReceiver", "Receiver " + receiver.getResultCode());
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The scheduled id defaults to 0 when absent and is only logged; it does not become the
        // posted notification's id.
        int scheduledId = extras.getInt("notification_id", 0);
        String alert = extras.getString("alert");

        Log.i(TAG, "onReceive: [" + scheduledId + "] " + alert);

        // Millis divided by 10, cast to int (keeping the low 32 bits), then masked to clear the
        // sign bit, so the id is never negative; e.g. 12345 ms gives 1234. Two broadcasts within
        // the same 10 ms get the same id, and the later notification replaces the earlier.
        final int notificationId = ((int) (System.currentTimeMillis() / 10)) & 0x7fffffff;

        Class unityActivityClass = null;
        try {
            // The activity is resolved by name at run time; if the class cannot be loaded, no
            // notification is posted.
            unityActivityClass = context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
        }
        catch (ClassNotFoundException e){
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return;
        }

        Activity activity = AndroidPlugin.getBootActivity();
        if(activity != null){
            Log.i(TAG, "UnityPlayer.currentActivity: " + activity.isFinishing() + " " + AndroidPlugin.getIsBoot() );
            // A finishing activity, or one seen before boot completes, is dropped so the
            // receiver's own context is used instead.
            if( (activity.isFinishing() == true) || (AndroidPlugin.getIsBoot() == false)){
                activity = null;
            }
        }else{
            Log.i(TAG, "UnityPlayer.currentActivity: null");
        }

        // Intent that brings the Unity activity back to the front
        Intent targetIntent;
        if(activity != null){
            targetIntent= new Intent(activity, unityActivityClass);
        }
        else{
            targetIntent= new Intent(context, unityActivityClass);
        }
        // REORDER_TO_FRONT brings an existing instance of the activity forward rather than
        // stacking a new one.
        targetIntent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

        // Creates a PendingIntent to be triggered when the notification is picked up by the user.
        PendingIntent contentIntent;
        if(activity != null){
            // The notification id doubles as the request code, so each notification gets its own
            // PendingIntent; FLAG_UPDATE_CURRENT only refreshes extras if one with the same code
            // already exists.
            contentIntent = PendingIntent.getActivity(activity, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            contentIntent = PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        PackageManager packageManager = context.getPackageManager();
        android.content.pm.ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA loads the manifest entry; if the package lookup fails, the method
            // returns with nothing posted.
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        int icon = appInfo.icon;

        // Default is to use the app icon from the manifest.
        NotificationCompat.Builder nbuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setTicker(alert)
                        .setContentTitle("Local Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(alert))
                        .setContentText(alert)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(contentIntent);

        Log.i(TAG, "notify: [" + notificationId + "] " + alert);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id already showing replaces that notification rather than adding
        // another.
        notificationManager.notify(notificationId, nbuilder.build());
    }

}
