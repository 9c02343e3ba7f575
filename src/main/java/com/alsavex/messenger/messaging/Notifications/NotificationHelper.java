package com.alsavex.messenger.messaging.Notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.alsavex.messenger.messaging.ConversationActivity;
import com.alsavex.messenger.messaging.HomeActivity;

public class NotificationHelper {

  /**
   * All conversations share request code 0, and PendingIntents match regardless of extras.
   * FLAG_CANCEL_CURRENT therefore cancels the intent held by any earlier notification and carries
   * this conversation id instead.
   */
  public static PendingIntent getConversationActivityPendingIntent(Context context, String conversationCommunicationId) {
    Intent intent = new Intent(context, ConversationActivity.class);
    intent.putExtra("CONVERSATION_COMMUNICATION_ID", conversationCommunicationId);
    // Create an artificial back stack for navigating back to the right hierarchy.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    // Builds the parent stack declared for ConversationActivity, so Back leads to its parent
    // instead of leaving the app.
    stackBuilder.addParentStack(ConversationActivity.class);
    stackBuilder.addNextIntent(intent);
    return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  public static PendingIntent getHomeActivityPendingIntent(Context context) {
    Intent intent = new Intent(context, HomeActivity.class);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }
}
