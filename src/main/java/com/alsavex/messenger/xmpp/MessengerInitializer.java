/*
 * Gets the app context from Analytics and starts SmackService only when RegistrationStore reports
 * a registration. It then registers a media store observer that stays for the rest of the process.
 */
package com.alsavex.messenger.xmpp;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.alsavex.common.library.Analytics;
import com.alsavex.messenger.auth.RegistrationStore;
import com.alsavex.messenger.notification.VideoNotificationManager;

/**
 * The messenger's part of process start: a registered device connects to chat at once (the
 * periodic task only restarts the service every 15 minutes, and MainActivity only after
 * registration). A photo added to the media store may prompt for a video of the moment
 * (VideoNotificationManager decides).
 */
public class MessengerInitializer {

    public static void initialize() {
        Context context = Analytics.getAppContext();
        if (new RegistrationStore(context).isRegistered()) {
            context.startService(new Intent(context, SmackService.class));
        }
        // Passes true for descendants, so changes to single image URIs under the external
        // collection also fire. The observer's Handler runs onChange on the main thread, and any
        // change, including edits and deletions, asks VideoNotificationManager.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        VideoNotificationManager.getInstance().maybeShowNotification();
                    }
                });
    }
}
