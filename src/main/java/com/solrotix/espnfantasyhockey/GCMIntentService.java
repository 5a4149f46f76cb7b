/*
 * Handles push-messaging callbacks from the GCM base service. On registration it subscribes the
 * device to alerts with the user manager's swid. On each message it posts a system notification
 * showing the message extra. generateNotification builds that notification for the running API
 * level: it creates a channel on API 26 and up, uses a big-text builder from Jelly Bean, and uses
 * a custom RemoteViews layout below that. Tapping the notification opens the splash activity.
 * Every post takes a fresh id from getNextNotificationId, so earlier notifications stay visible
 * instead of being replaced.
 */
package com.solrotix.espnfantasyhockey;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.google.android.gcm.GCMBaseIntentService;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;
import com.zenvevex.espnfantasylm.activity.SplashActivity;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    /**
     * Passes the application's sender id to the base service, which uses it for registration.
     */
    public GCMIntentService() {
        super(ESPNFantasyLMApplication.GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);

        // use the registration ID for this device and subscribe to alerts
        EspnUserManager userManager = EspnUserManager.getInstance(getApplicationContext());
        ((ESPNFantasyLMApplication) getApplication()).subscribeToAlerts(context, true,  userManager.getEspnCredentialSwid());
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        // Bundle.getString returns null for a missing "message" key, and that null is still posted
        // as the notification text.
        String message = intent.getExtras().getString("message");
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base class's result keeps its default retry decision.
        return super.onRecoverableError(context, errorId);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(Context context, String message) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity. The fromNotification extra marks launches that come from a
        // notification tap.
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("fromNotification", true);
        // Request code 0 gives every notification the same PendingIntent, which works because the
        // extras never differ. API 31+ requires a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // set up resources
        Resources res = getResources();

        // create large notification icon
        Bitmap largeIconTemp = BitmapFactory.decodeResource(res, R.drawable.icon);
        // The icon is scaled to the platform's large-icon width and height; the false argument
        // turns off filtering during scaling.
        Bitmap largeIcon = Bitmap.createScaledBitmap(largeIconTemp,
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
        largeIconTemp.recycle();

        Notification notification = null;

        // From API 26 a notification is shown only on a channel, which then carries its sound and
        // vibration.
        String channelId = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app name serves as both channel id and visible channel name, so every call
            // targets the same channel. Creating a channel that already exists with these values
            // adds no second channel.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse("android.resource://" + ESPNFantasyLMApplication.PACKAGE_NAME + "/" + R.raw.notification), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // build the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 26 and up the builder must name the channel created above; older releases use
            // the constructor without a channel. BigTextStyle shows the full message when the
            // notification is expanded, while setContentText fills the collapsed line.
            notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context))
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSound(Uri.parse("android.resource://" + ESPNFantasyLMApplication.PACKAGE_NAME + "/" + R.raw.notification))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            // Below Jelly Bean, the title and message go into the subject and message views of the
            // notification_large layout.
            RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_large);
            notificationView.setTextViewText(R.id.subject, getString(R.string.app_name));
            notificationView.setTextViewText(R.id.message, message);

            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(largeIcon)
                    .setContent(notificationView)
                    .setSound(Uri.parse("android.resource://" + ESPNFantasyLMApplication.PACKAGE_NAME + "/" + R.raw.notification))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // On releases older than Honeycomb, the layout is also assigned directly to the
                // built notification's contentView field.
                notification.contentView = notificationView;
            }
        }

        // These are OR'ed onto the built notification so they add to whatever the builders set.
        // Auto-cancel removes the notification when it is tapped. From API 26 the channel's
        // vibration setting applies.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(getNextNotificationId(context), notification);
    }

    /**
     * Use this method to get different Notification ID every time.
     *
     * @return the current notification id; the stored id is advanced by one
     */
    private int getNextNotificationId(Context context) {
        SharedPreferences userPrefs = context.getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        final String KEY_NOTIFICATION_ID = "notificationId";
        // Example: with nothing stored, 0 is read, 1 is written and 0 is returned. The next call
        // reads 1, writes 2 and returns 1. commit() saves synchronously before the id is used.
        int nextId = userPrefs.getInt(KEY_NOTIFICATION_ID, 0);

        nextId++;
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putInt(KEY_NOTIFICATION_ID, nextId);
        editor.commit();
        return --nextId;
    }
}
