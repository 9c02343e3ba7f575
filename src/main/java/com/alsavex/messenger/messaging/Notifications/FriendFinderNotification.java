/*
 * Lazily created singleton that posts a notification saying a contact just joined. Tapping the
 * notification opens the conversation for that contact's communicationId, through
 * NotificationHelper.
 */
package com.alsavex.messenger.messaging.Notifications;

import android.app.PendingIntent;
import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.notification.NotificationUtils;

public class FriendFinderNotification {
    private static final String TAG = FriendFinderNotification.class.getSimpleName();
    public static FriendFinderNotification sInstance = null;
    private Context mContext;

    /**
     * Synchronized so that concurrent first calls build only one instance. The context is captured
     * once from Analytics at construction.
     */
    public static synchronized FriendFinderNotification getsInstance() {
        if (sInstance == null) {
            sInstance = new FriendFinderNotification();
        }
        return sInstance;
    }

    private FriendFinderNotification() {
        this.mContext = Analytics.getContext();
    }

    public synchronized void sendNotification(String name, String communicationId){

        PendingIntent pendingIntent = NotificationHelper.getConversationActivityPendingIntent(
                mContext, communicationId);

        // communicationId is passed to showNotification together with the fixed value 4. The text
        // is the contact's name followed by the joined phrase.
        NotificationUtils.showNotification(mContext, communicationId, 4, name + " just joined Vingo.", pendingIntent);
    }


}
