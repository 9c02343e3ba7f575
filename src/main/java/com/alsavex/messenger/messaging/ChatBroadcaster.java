/*
 * Event classes are plain holders with public fields, built by senders and read by handlers such
 * as BaseMessageItemView's status and progress handlers, which match on messageId.
 */
package com.alsavex.messenger.messaging;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alsavex.common.library.Analytics;

/**
 * Holds chat related events and sends the chat received broadcast.
 */
public class ChatBroadcaster {

    public static class ConversationSelectionEvent {
        public String messageId;
        public boolean enabled;
        public ConversationSelectionEvent(String messageId, boolean enabled) {
            this.messageId = messageId;
            this.enabled = enabled;
        }
    }

    public static class ConversationUpdateEvent {
    }

    public static class MessageStatusEvent {
        public String messageId;
        public MessageStatusEvent(String messageId) {
            this.messageId = messageId;
        }
    }

    public static class MessageIdEvent {
        public String messageId;
        public MessageIdEvent(String messageId) {
            this.messageId = messageId;
        }
    }

    public static class TransferProgressEvent {
        public long bytesCurrent;
        public long bytesTotal;
        public int percent;
        public String messageId;
        public TransferProgressEvent(long bytesCurrent, long bytesTotal, String messageId) {
            this.bytesCurrent = bytesCurrent;
            this.bytesTotal = bytesTotal;
            this.messageId = messageId;
            // Computed once here with float division and truncation, e.g. 512 of 2048 bytes gives
            // 25; later changes to the byte fields do not update it.
            this.percent = (int) (((float) bytesCurrent / bytesTotal) * 100);
        }
    }

    public static class VisibilityEvent {
        public boolean visible;
        public VisibilityEvent(boolean showing) {
            visible = showing;
        }
    }

    /**
     * The action carries the conversation's communication id, so a receiver must register for that
     * exact "CHAT_RECEIVED:" plus id action; returns LocalBroadcastManager's result, true only if
     * some receiver matched.
     */
    public static boolean sendChatReceivedBroadcast(String communicationId) {
        Intent local = new Intent("CHAT_RECEIVED:" + communicationId);
        return LocalBroadcastManager.getInstance(Analytics.getContext()).sendBroadcast(local);
    }
}
