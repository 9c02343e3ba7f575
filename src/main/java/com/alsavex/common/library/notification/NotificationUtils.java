/*
 * Builds and posts one notification per call on the single "general" channel, and makes the
 * PendingIntent that opens an activity when the notification is tapped.
 */
package com.alsavex.common.library.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alsavex.common.library.Analytics;

/**
 * Shows the app's simple notifications: the app name as title, one line of text, a tap action,
 * cancelled when tapped.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "general";

    public static void showNotification(Context context, String tag, int id, String text,
                                        PendingIntent contentIntent) {
        showNotification(context, tag, id, text, contentIntent, NotificationCompat.PRIORITY_DEFAULT);
    }

    public static void showNotification(Context context, String tag, int id, String text,
                                        PendingIntent contentIntent, int priority) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O onward. Creating the channel on every call does no harm,
        // because recreating an existing channel changes nothing, and it makes sure the channel
        // exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The app's label is the title, BigTextStyle lets long text expand past one line, and
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(Analytics.getInstance().smallIcon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setAutoCancel(true);
        // The tag and id together identify the notification, so posting again with the same pair
        // replaces it.
        manager.notify(tag, id, builder.build());
    }

    /**
     * Opens the activity with the notification's id and tag as extras EXTRA_NOTIFICATION_ID and
     * EXTRA_NOTIFICATION_TAG.
     */
    public static PendingIntent createContentIntent(Context context, String tag, int id,
                                                    Class<? extends Activity> activity) {
        Intent intent = new Intent(context, activity);
        intent.putExtra("EXTRA_NOTIFICATION_ID", id);
        intent.putExtra("EXTRA_NOTIFICATION_TAG", tag);
        // id is the request code, so notifications with different ids get separate PendingIntents,
        // and FLAG_UPDATE_CURRENT refreshes the extras of one that already exists. FLAG_IMMUTABLE
        // is added only from API 23, where it exists.
        return PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
}
