package com.alsavex.messenger.messaging.Notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.alsavex.messenger.messaging.ConversationActivity;
import com.alsavex.messenger.messaging.HomeActivity;

public class NotificationHelper {

  /**
   * PendingIntents match regardless of extras, so each conversation has its own request code.
   * FLAG_CANCEL_CURRENT cancels only the intent held by an earlier notification of the same
   * conversation.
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
    return stackBuilder.getPendingIntent(conversationCommunicationId.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT);
  }

  public static PendingIntent getHomeActivityPendingIntent(Context context) {
    Intent intent = new Intent(context, HomeActivity.class);
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }
}
