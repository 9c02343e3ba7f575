/*
 * Keeps a list of unread incoming-message entries and shows them as one inbox-style notification
 * with id 1. The list is stored as JSON in Prefs under SHARED_PREF_KEY. sendNotification appends
 * an entry and redraws with sound, while clearNotificationForConversation removes one
 * conversation's entries and redraws silently. Entries whose conversation has no display name stay
 * in the list but are left out of the notification and the unread count. Every mutation saves the
 * list before redrawing, and the methods synchronize on the singleton so edits, saves and redraws
 * do not interleave.
 */
package com.alsavex.messenger.messaging.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.utils.GPrefixUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class IncomingMessageNotification {
  private static final String TAG = IncomingMessageNotification.class.getSimpleName();

  private static final String SHARED_PREF_KEY = "INCOMING_MESSAGES_NOTIFICATION";

  /**
   * Entries in arrival order, newest last. Restored from Prefs when the singleton is built.
   */
  private List<NotificationInfo> mNotificationInfoList;

  public static IncomingMessageNotification sInstance = null;
  private Context mContext;

  public static synchronized IncomingMessageNotification getsInstance() {
    if (sInstance == null) {
      sInstance = new IncomingMessageNotification();
    }
    return sInstance;
  }

  private IncomingMessageNotification() {
    this.mContext = Analytics.getContext();
    Prefs prefs = Prefs.getInstance(this.mContext);
    try {
      // The "[]" default yields an empty list on first run. A parse error logs and starts empty,
      // and the next save overwrites the stored string.
      this.mNotificationInfoList = JsonUtils.getMapper().readValue(
          prefs.getString(SHARED_PREF_KEY, "[]"),
          new TypeReference<List<NotificationInfo>>() {
          });
    } catch (IOException e) {
      Log2.error(TAG, "Error parsing notification list json", e);
      this.mNotificationInfoList = new ArrayList<>();
    }
  }

  public synchronized void sendNotification(String conversationCommunicationId,
      MessageBody.Content messageContent,
      String messageToken) {
    // Each call appends a new entry with no deduplication, so two calls for the same conversation
    // produce two lines.
    mNotificationInfoList.add(
        new NotificationInfo(
            conversationCommunicationId,
            messageContent.fromCommunicationId,
            messageContent.fromDigitsId,
            messageToken));
    commitNotificationsInfoToPrefs();
    // Passing false means the redraw plays the notification sound.
    updateNotification(false);
  }

  public synchronized void clearNotificationForConversation(String conversationCommunicationId) {
    // The explicit iterator allows removal during the loop without a
    // ConcurrentModificationException.
    for (Iterator<NotificationInfo> iterator = mNotificationInfoList.iterator();
         iterator.hasNext(); ) {
      NotificationInfo notificationInfo = iterator.next();
      if (notificationInfo.conversationCommunicationId.equals(conversationCommunicationId)) {
        iterator.remove();
      }
    }
    commitNotificationsInfoToPrefs();
    updateNotification(true);
  }

  /**
   * Counts entries, not conversations. Three entries from one named chat return 3. Entries without
   * a display name are skipped, matching what updateNotification shows.
   */
  public synchronized int getNumUnreadCount() {
    int count = 0;
    for (NotificationInfo notificationInfo : mNotificationInfoList) {
      if (Conversation.getDisplayNameFor(notificationInfo.conversationCommunicationId) == null) {
        continue;
      }
      count++;
    }
    return count;
  }

  public synchronized void updateNotification(boolean appViewed) {
    NotificationManager notificationManager =
        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Only id 1 is cancelled, so other notification ids of the app stay up.
    if (mNotificationInfoList.size() == 0) {
      // Cancel unread message notification only.
      notificationManager.cancel(1);
      return;
    }

    NotificationCompat.InboxStyle notificationBody = new NotificationCompat.InboxStyle();
    Set<String> uniqueConversations = new HashSet<>();
    List<NotificationInfo> filteredNotificationInfoList = new ArrayList<>(mNotificationInfoList.size());

    // Walks the list backwards, so the newest message is the first inbox line.
    for (int i = mNotificationInfoList.size() - 1; i >= 0; i--) {
      NotificationInfo info = mNotificationInfoList.get(i);
      if (Conversation.getDisplayNameFor(info.conversationCommunicationId) == null) {
        continue;
      }
      filteredNotificationInfoList.add(info);
      uniqueConversations.add(info.conversationCommunicationId);
      notificationBody.addLine(getDescription(info));
    }
    // Reached when every entry lacked a display name. Nothing is shown, but the entries stay
    // stored.
    if (filteredNotificationInfoList.size() == 0) {
      notificationManager.cancel(1);
      return;
    }

    CharSequence summary = getSummary(uniqueConversations, filteredNotificationInfoList);
    // The summary becomes the inbox summary line only for two or more lines. With one line it is
    // just the content text.
    if (filteredNotificationInfoList.size() > 1) {
      notificationBody.setSummaryText(summary);
    }

    PendingIntent pendingIntent = null;
    // A single conversation opens that conversation. Messages from several chats open the home
    // activity instead.
    if (uniqueConversations.size() == 1) {
      String conversationCommunicationId = uniqueConversations.iterator().next();
      pendingIntent = NotificationHelper.getConversationActivityPendingIntent(
          mContext, conversationCommunicationId);
    } else {
      pendingIntent = NotificationHelper.getHomeActivityPendingIntent(mContext);
    }

    String appName = mContext.getString(mContext.getApplicationInfo().labelRes);

    // Android 8 and later drop a notification that names no channel of the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "messages")
        .setStyle(notificationBody)
        .setSmallIcon(Analytics.getInstance().smallIcon)
        .setColor(mContext.getResources().getColor(R.color.primaryColor))
        .setContentTitle(appName)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setContentText(summary)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    // Only redraws with appViewed false play a sound. Clearing a conversation updates the
    // notification silently.
    if (!appViewed) {
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
    // The fixed id 1 makes each call replace the previous unread notification rather than add one.
    notificationManager.notify(1, builder.build());
  }

  private static String getDescription(NotificationInfo info) {
    String senderDescription = getSenderDescription(info);
    return senderDescription + ": " + info.message;
  }

  /**
   * Example: a named sender "John" in group "Family" gives "John@Family". An unnamed sender with
   * no digitsId gives "unknown", plus "@" and the group name if it is a group.
   */
  private static String getSenderDescription(NotificationInfo info) {
    // Display the friendly name of the sender.
    String description = Conversation.getDisplayNameFor(info.fromCommunicationId);
    if (description == null) {
      // Show digitsId for senders not in the address book.
      description = (info.fromDigitsId == null ? "unknown" : info.fromDigitsId);
    }
    if (GPrefixUtils.hasGPrefix(info.conversationCommunicationId)) {
      // For group conversations, include the name of the sender and group:
      // e.g., John@Family.
      Assert.assertNotSame(info.fromCommunicationId, info.conversationCommunicationId); // For group conversations, fromUid != conversationCommunicationId.
      description += "@" + Conversation.getDisplayNameFor(info.conversationCommunicationId);
    }
    else {
      // For one-to-one conversations the sender is the conversation itself.
      Assert.assertEquals(info.fromCommunicationId, info.conversationCommunicationId);
    }
    return description;
  }

  /**
   * Examples: one entry gives its full description. Four entries from one chat named Alice give "4
   * messages from Alice". Five entries across two chats give "5 messages from 2 chats".
   */
  private static CharSequence getSummary(Set<String> uniqueConversations, List<NotificationInfo> notificationInfoList) {
    CharSequence summary;
    if (notificationInfoList.size() == 1) {
      // Single message. We can show the sender or group as well as the message.
      summary = getDescription(notificationInfoList.get(0));
    } else if (uniqueConversations.size() == 1) {
      String conversationCommunicationId = uniqueConversations.iterator().next();
      summary = notificationInfoList.size() + " messages from " + Conversation.getDisplayNameFor(conversationCommunicationId);
    }
    else {
      summary = (notificationInfoList.size()) + " messages from " + uniqueConversations.size() + " chats";
    }
    return summary;
  }

  private synchronized void commitNotificationsInfoToPrefs() {
    Prefs prefs = Prefs.getInstance(this.mContext);
    // Writes the whole list, replacing the previous JSON, so Prefs always mirror the in-memory
    // list after each mutation.
    prefs.putString(SHARED_PREF_KEY, JsonUtils.toJson(mNotificationInfoList));
  }

  /**
   * The private no-arg constructor and public fields let Jackson rebuild entries from Prefs.
   * messageToken is stored as message and shown after the sender description.
   */
  @Keep
  private static class NotificationInfo {
    public String conversationCommunicationId;
    public String fromCommunicationId;
    public String fromDigitsId;
    public String message;

    public NotificationInfo(String conversationCommunicationId,
                            String fromCommunicationId,
                            String fromDigitsId,
                            String messageToken) {
      this.conversationCommunicationId = conversationCommunicationId;
      this.fromCommunicationId = fromCommunicationId;
      this.fromDigitsId = fromDigitsId;
      this.message = messageToken;
    }

    private NotificationInfo() {
    }

    @Override
    public String toString() {
      return "NotificationInfo{" +
          "conversationCommunicationId='" + conversationCommunicationId + '\'' +
          ", fromCommunicationId='" + fromCommunicationId + '\'' +
          ", fromDigitsId='" + fromDigitsId + '\'' +
          ", message='" + message + '\'' +
          '}';
    }
  }
}
