/*
 * Shows a notification built from an intent's "alert" extra, running on the IntentService worker
 * thread. onHandleIntent skips intents with empty extras, otherwise calls sendNotification and
 * then sleeps five seconds, logging any exception. The two-argument sendNotification derives a
 * clock-based id, loads the Unity activity class, chooses UnityPlayer's current activity or the
 * service itself as context, and posts through NotificationManager. Failures to load the class or
 * read the package info end the call silently after logging.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationIntentService extends IntentService {
    /**
     * Fixed id constant; sendNotification derives its own id from the clock instead of using this.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GcmIntentService";

    public LocalNotificationIntentService() {
        super(LocalNotificationIntentService.class.getName());
    }

    public LocalNotificationIntentService(String name){
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Only non-empty extras lead to a notification; an intent carrying no keys is ignored.
        if (!extras.isEmpty()) {

            Log.i(TAG, "Received: " + extras.toString());

            try{
                sendNotification(intent);
                // After posting, the worker thread stays busy for five seconds before the next
                // queued intent is handled; an interruption lands in the catch below.
                Thread.sleep(5000);
            }
            catch (Exception e) {
                // Any exception from sending or sleeping is logged here and the intent counts as
                // handled.
                Log.d(TAG, e.getMessage());
            }
        }
    }

    private void sendNotification(Intent intent) {
        final Bundle extras = intent.getExtras();
        // A missing "alert" key passes null as the message.
        sendNotification(intent, extras.getString("alert"));
    }

    private void sendNotification(Intent intent, String message) {

        Log.i(TAG, "SendNotification: " + intent.toString() + " " + message);

        // Same derivation as elsewhere: millis / 10, truncated to int and sign-masked, so 12345 ms
        // gives 1234; calls within 10 ms share an id and replace each other.
        final int notificationId = ((int) (System.currentTimeMillis() / 10)) & 0x7fffffff;

        Class unityActivityClass = null;
        try {
            unityActivityClass = getClassLoader().loadClass(
                    "com.unity3d.player.UnityPlayerNativeActivity");
        }
        catch (ClassNotFoundException e){
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return;
        }

        // Unity's current activity is reused only if it is not finishing and boot has completed;
        // otherwise the service context is used.
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        if(activity != null){
            if( (activity.isFinishing() == true) || (AndroidPlugin.getIsBoot() == false)){
                activity = null;
            }
        }

        // Intent that brings the Unity activity back to the front
        Intent targetIntent;
        if(activity != null){
            targetIntent= new Intent(activity, unityActivityClass);
        }
        else{
            targetIntent= new Intent(this, unityActivityClass);
        }
        targetIntent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

        // Creates a PendingIntent to be triggered when the notification is picked up by the user.
        PendingIntent contentIntent;
        if(activity != null){
            // The request code is the notification id, keeping each tap target separate;
            // FLAG_UPDATE_CURRENT refreshes a matching one's extras.
            contentIntent = PendingIntent.getActivity(activity, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            contentIntent = PendingIntent.getActivity(this, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PackageManager packageManager = getPackageManager();
        android.content.pm.ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // The manifest application icon serves as the small icon.
        int icon = appInfo.icon;

        // Default is to use the app icon from the manifest.
        NotificationCompat.Builder nbuilder;
        try{
            nbuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(icon)
                            .setContentTitle("GCM Notification")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message))
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Building and posting sit inside the try, so a failure here is logged and the
            // notification is skipped without disturbing onHandleIntent's sleep.
            notificationManager.notify(notificationId, nbuilder.build());
        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }
}
