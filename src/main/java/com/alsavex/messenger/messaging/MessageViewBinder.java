/*
 * Sets the sender-name and status-indicator views for one message: outgoing messages show their
 * status and no name; incoming ones hide the status and show a colored sender name only when the
 * conversation id has the G prefix, otherwise no name.
 */
package com.alsavex.messenger.messaging;

import android.view.View;
import android.widget.TextView;

import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.utils.GPrefixUtils;
import com.alsavex.messenger.widgets.MessageStatusIndicatorView;

public class MessageViewBinder {

    public static void bindMessage(Message message, MessageBody.Content content,
                                   MessageStatusIndicatorView statusIndicatorView, TextView senderName) {
        if (message.messageDirection == Message.MessageDirection.OUTGOING) {
            senderName.setVisibility(View.GONE);
            statusIndicatorView.setStatus(message.messageStatus);
            statusIndicatorView.setVisibility(View.VISIBLE);
        } else {
            statusIndicatorView.setVisibility(View.GONE);
            if (GPrefixUtils.hasGPrefix(message.conversationCommunicationId)) {
                // Color the contact name
                Conversation conv = Conversation.getInstance(message.conversationCommunicationId);
                // The color comes from the index the conversation returns for this sender, so each
                // sender's name is tinted by that index.
                senderName.setTextColor(ThemeTinter.getColorForIndex(conv.getOrAssignIndex(message.fromCommunicationId)));
                String userName = Conversation.getSenderName(message, content);
                senderName.setText(userName);
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }
    }
}
