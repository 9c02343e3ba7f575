/*
 * Tracks upload progress of outgoing media in a map keyed by messageId, stored as JSON in Prefs,
 * and draws it as one progress notification with id 2. Sending, cancelling and clearing each
 * change the map, save it, then redraw. Entries whose conversation has no display name stay in the
 * map but are not shown. The static showErrorNotification is independent of the map: it posts an
 * error with id 3, tagged by conversation.
 */
package com.alsavex.messenger.messaging.Notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.Prefs;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.Conversation;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OutgoingMediaNotification {

  private static OutgoingMediaNotification sInstance = null;

  private static final String TAG = OutgoingMediaNotification.class.getSimpleName();

  private static final String SHARED_PREF_OUTGOING_VIDEOS_KEY =
      "OUTGOING_VIDEOS_NOTIFICATION";

  /**
   * Keyed by messageId, so a new progress value for the same message replaces the earlier entry.
   * The "{}" default and parse-error fallback both start the map empty.
   */
  private Map<String, NotificationInfo> mMediaIdToNotificationInfoMap;

  private Context mContext;

  public static synchronized OutgoingMediaNotification getsInstance() {
    if (sInstance == null) {
      sInstance = new OutgoingMediaNotification();
    }
    return sInstance;
  }

  private OutgoingMediaNotification() {
    this.mContext = Analytics.getContext();

    Prefs prefs = Prefs.getInstance(this.mContext);
    try {
      this.mMediaIdToNotificationInfoMap = JsonUtils.getMapper().readValue(
          prefs.getString(SHARED_PREF_OUTGOING_VIDEOS_KEY, "{}"),
          new TypeReference<Map<String, NotificationInfo>>() {
          });
    } catch (IOException e) {
      Log2.error(TAG, "Error parsing notification list json", e);
      this.mMediaIdToNotificationInfoMap = new HashMap<>();
    }
  }


  /**
   * Expects messageId to name a stored message whose body converts to NormalMediaContent. The cast
   * throws ClassCastException for any other content.
   */
  public synchronized void sendMediaUploadProgressNotification(String messageId, int progressPercent) {
    Message message = MessageStore.getInstance(null).get(messageId);
    MessageBody.NormalMediaContent mediaContent =
        (MessageBody.NormalMediaContent) MessageBody.toContent(message.messageBody);
    NotificationInfo newNotificationInfo = new NotificationInfo(
        message.conversationCommunicationId,
        mediaContent.mediaFilepath,
        progressPercent);

    mMediaIdToNotificationInfoMap.put(messageId, newNotificationInfo);
    commitNotificationsInfoToPrefs();
    updateMediaUploadProgressNotification();
  }

  /**
   * Removing an unknown id changes nothing, but the map is still saved and the notification
   * redrawn.
   */
  public synchronized void cancelMediaUploadProgressNotification(String messageId) {
    mMediaIdToNotificationInfoMap.remove(messageId);
    commitNotificationsInfoToPrefs();
    updateMediaUploadProgressNotification();
  }

  public synchronized void clearAllMediaUploadProgressNotification() {
    mMediaIdToNotificationInfoMap.clear();
    commitNotificationsInfoToPrefs();
    updateMediaUploadProgressNotification();
  }

  public synchronized void updateMediaUploadProgressNotification() {
    NotificationManager notificationManager =
        (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels only id 2, leaving the incoming-message and error notifications alone.
    if (mMediaIdToNotificationInfoMap.size() == 0) {
      notificationManager.cancel(2);
      return;
    }

    String appName = mContext.getString(mContext.getApplicationInfo().labelRes);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(mContext)
            .setSmallIcon(Analytics.getInstance().smallIcon)
            .setColor(mContext.getResources().getColor(R.color.primaryColor))
            .setAutoCancel(true)
            .setContentTitle(appName);

    Set<String> conversationSet = new HashSet<>();
    Set<String> videoFilePathSet = new HashSet<>();
    // A filtered copy used only to choose what to display. The stored map is not replaced by it.
    Map<String, NotificationInfo> newMediaIdToNotificationInfoMap = new HashMap<>(mMediaIdToNotificationInfoMap.size());
    for (Map.Entry<String, NotificationInfo> entry : mMediaIdToNotificationInfoMap.entrySet()) {
      NotificationInfo notificationInfo = entry.getValue();
      String conversationCommunicationId = notificationInfo.conversationCommunicationId;
      if (Conversation.getDisplayNameFor(conversationCommunicationId) == null) {
        Log2.info(TAG, "Sending video to group not in groupinfostore");
        continue;
      }
      newMediaIdToNotificationInfoMap.put(entry.getKey(), entry.getValue());
      conversationSet.add(conversationCommunicationId);
      // Counting distinct file paths means one file sent to three contacts counts as one video,
      // giving "Sending video to 3 contacts".
      videoFilePathSet.add(notificationInfo.mediaFilepath);
    }
    if (newMediaIdToNotificationInfoMap.size() == 0) {
      notificationManager.cancel(2);
      return;
    }

    PendingIntent pendingIntent;
    String description;
    if (videoFilePathSet.size() == 1) {
      // With several entries sharing one file path, the progress and conversation shown come from
      // whichever entry the HashMap iterates first.
      NotificationInfo notificationInfo = newMediaIdToNotificationInfoMap.entrySet().iterator().next().getValue();
      String conversationCommunicationId = notificationInfo.conversationCommunicationId;
      int progressPercent = notificationInfo.progressPercent;
      pendingIntent = NotificationHelper.getConversationActivityPendingIntent(
          mContext, conversationCommunicationId);
      // The bar's maximum is 100. A value of 0 or less shows an indeterminate bar.
      builder.setProgress(100, progressPercent, progressPercent <= 0);
      if (conversationSet.size() == 1) {
        description = "Sending video to " + Conversation.getDisplayNameFor(conversationCommunicationId);
      } else {
        description = "Sending video to " + conversationSet.size() + " contacts";
      }
    } else {
      // With several files no progress bar is set, and a tap opens the home activity. Example: two
      // files to one contact named Bob gives "Sending 2 videos to Bob".
      pendingIntent = NotificationHelper.getHomeActivityPendingIntent(mContext);
      if (conversationSet.size() == 1) {
        String conversationCommunicationId = conversationSet.iterator().next();
        description = "Sending " + videoFilePathSet.size() + " videos to " + Conversation.getDisplayNameFor(conversationCommunicationId);
      } else {
        description = "Sending " + videoFilePathSet.size() + " videos to " + conversationSet.size() + " contacts";
      }
    }
    builder.setContentIntent(pendingIntent)
        .setContentText(description);

    // The fixed id 2 makes each redraw replace the previous progress notification.
    notificationManager.notify(2, builder.build());
  }

  /**
   * Posted with tag conversationCommunicationId and id 3, so each conversation holds at most one
   * error notification, and a newer error for it replaces the older one.
   */
  public static void showErrorNotification(String conversationCommunicationId,
                                           MimeTypeUtils.TopLevelMimeType mediaType,
                                           String errorMessage) {
    Context context = Analytics.getContext();

    String appName = context.getString(context.getApplicationInfo().labelRes);

    PendingIntent pendingIntent = NotificationHelper.getConversationActivityPendingIntent(
        context, conversationCommunicationId);

    // Text is "Could not send", the media type's toString, the conversation's display name, then
    // the error message. BigTextStyle lets long text expand.
    String description = "Could not send " + mediaType.toString() +
        " to " + Conversation.getDisplayNameFor(conversationCommunicationId) + ": " +
        errorMessage;

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context)
        .setSmallIcon(Analytics.getInstance().smallIcon)
        .setColor(context.getResources().getColor(R.color.primaryColor))
        .setAutoCancel(true)
        .setContentTitle(appName)
        .setContentIntent(pendingIntent)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
        .setContentText(description);
    NotificationManager notificationManager =
        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(conversationCommunicationId, 3,
        builder.build());
  }

  private synchronized void commitNotificationsInfoToPrefs() {
    Prefs prefs = Prefs.getInstance(this.mContext);
    // Writes the whole map, replacing the previous JSON, after every mutation.
    prefs.putString(SHARED_PREF_OUTGOING_VIDEOS_KEY, JsonUtils.toJson(mMediaIdToNotificationInfoMap));
  }

  /**
   * The private no-arg constructor and public fields let Jackson rebuild entries when the map is
   * read from Prefs.
   */
  @Keep
  private static class NotificationInfo {
    public String conversationCommunicationId;
    public String mediaFilepath;
    public int progressPercent;

    private NotificationInfo() {
    }

    public NotificationInfo(String conversationCommunicationId,
                            String mediaFilepath,
                            int progressPercent) {
      this.conversationCommunicationId = conversationCommunicationId;
      this.mediaFilepath = mediaFilepath;
      this.progressPercent = progressPercent;
    }

    @Override
    public String toString() {
      return "NotificationInfo {" +
          "conversationCommunicationId='" + conversationCommunicationId + '\'' +
          "mediaFilePath='" + mediaFilepath + '\'' +
          "progressPercent='" + progressPercent + '\'' +
          '}';
    }
  }
}
