/*
 * Turns one incoming message body into a stored, displayed message, or drops it. The body is
 * converted to typed content. It is discarded if the type is unrecognized, if its messageId is
 * already in MessageStore, or if it is a group message (intermediateId has the G prefix) that this
 * user published and the config does not ask to show such messages. Surviving messages first
 * register their conversation: for one-to-one chats the sender contact is recorded too, and for
 * groups the join is announced and a join task submitted. Then an INCOMING Message is built and
 * handed to the content's onReceive. notifyIncomingMessage is a separate step that raises a
 * notification only when no open chat took the broadcast.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.Notifications.IncomingMessageNotification;
import com.alsavex.messenger.rx.JoinGroupTask;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.utils.GPrefixUtils;

import org.greenrobot.eventbus.EventBus;

public class IncomingMessageHandler {

    /**
     * The checks run in a fixed order, and each one returns early. Conversation setup happens only
     * after every check passes, so a dropped message never creates records.
     */
    public static void handleIncomingMessageBody(String intermediateId, MessageBody messageBody) {
        Log2.debug("IncomingMessageHandler",
                "handleIncomingMessageBody. Message type: " + messageBody.messageType);

        MessageBody.Content messageContent = MessageBody.toContent(messageBody);
        if (messageContent == null) {
            Log2.warn("IncomingMessageHandler", "Unrecognized messageType " + messageBody.messageType);
            return;
        }

        // Deduplication is by messageId alone, so a redelivered body returns here before any
        // conversation setup or onReceive runs a second time.
        if (MessageStore.getInstance(Analytics.getContext()).has(messageContent.messageId)) {
            Log2.warn("IncomingMessageHandler", "Duplicate message received " + messageContent.messageId);
            return;
        }

        // If we are receiving a message on behalf of a group, ignore messages that we sent to the group
        // unless the config asks to show them.
        if (GPrefixUtils.hasGPrefix(intermediateId)) {
            String selfCommunicationId = SelfInfoStore.getSelfCommunicationId(Analytics.getContext());
            // This self-filter applies to group ids only. In a one-to-one conversation,
            // intermediateId is the other party, so this comparison is never made there.
            if (!AppConfig.getInstance().isShowSelfGroupMessages() &&
                    messageContent.fromCommunicationId.equals(selfCommunicationId)) {
                Log2.warn("IncomingMessageHandler", "Ignoring messages published by self to group.");
                return;
            }
        }

        // Setup runs before onReceive, so the ConversationInfo record already exists in its store
        // by the time the content handles the message.
        if (!GPrefixUtils.hasGPrefix(intermediateId)) {
            registerConversationAndSender(intermediateId, messageContent);
        } else {
            joinGroupConversation(intermediateId, messageContent);
        }

        long timeNow = System.currentTimeMillis();
        // For a group message the conversation id passed on is the sender's communication id,
        // while the group id travels separately as intermediateId. For a one-to-one message both
        // arguments are intermediateId.
        String conversationCommunicationId = GPrefixUtils.hasGPrefix(intermediateId) ?
                messageContent.fromCommunicationId : intermediateId;
        // The sender's sentTimestamp is kept next to the local receipt time timeNow. The message
        // starts with status NONE and direction INCOMING.
        messageContent.onReceive(new Message(messageContent.messageId, intermediateId, conversationCommunicationId, messageBody,
                messageContent.sentTimestamp, timeNow, Message.Status.NONE, Message.MessageDirection.INCOMING));
    }

    /**
     * Does work only when the conversation has no ConversationInfo yet, meaning the first message
     * of a one-to-one chat. Later messages find the record and leave contacts untouched.
     */
    private static void registerConversationAndSender(String intermediateId, MessageBody.Content messageContent) {
        Context context = Analytics.getContext();
        ConversationInfoStore conversationInfoStore = ConversationInfoStore.getInstance(context);
        ConversationInfo conversationInfo = conversationInfoStore.get(intermediateId);
        if (conversationInfo == null) {
            Log2.debug("IncomingMessageHandler",
                        "First message in this conversation. conversationCommunicationId: " + intermediateId);
            String digitsId = messageContent.fromDigitsId;

            // If sender isn't in ContactInfoStore, add it. If the sender already exists without a
            // communicationId, set it to intermediateId.
            ContactsInfoStore contactsInfoStore = ContactsInfoStore.getInstance(context);
            ContactsInfo contactsInfo = contactsInfoStore.get(digitsId);
            if (contactsInfo != null) {
                Log2.debug("IncomingMessageHandler",
                            "Sender already in ContactsInfoStore. contactsInfo: " + contactsInfo);
                // The contact is known by digitsId but has no communicationId yet, so
                // intermediateId is attached to it.
                if (contactsInfo.communicationId == null) {
                    Log2.debug("IncomingMessageHandler",
                                "CommunicationId null. Update ContactsInfoStore");
                    contactsInfoStore.updateFoundContact(digitsId, intermediateId);
                } else if (!contactsInfo.communicationId.equals(intermediateId)) {
                    // Sanity check - intermediateId and the one already in ContactsInfo should always match
                    Log2.error("IncomingMessageHandler", "Mismatched communicationId for incoming message. MessageContent " + messageContent +
                            ". Store's contactsInfo: " + contactsInfo);
                }
            } else {
                Log2.debug("IncomingMessageHandler",
                            "Sender not in ContactsInfoStore. Add to store.");
                // The unknown sender is stored keyed by digitsId, with digitsId passed for both of
                // the first two fields and intermediateId as its communication id.
                contactsInfoStore.update(digitsId, new ContactsInfo(digitsId, digitsId, true, intermediateId, false));
            }

            // The conversation record is saved only after the contact step, and it is what makes
            // every later call skip this whole block.
            conversationInfo = new ConversationInfo(intermediateId);
            ConversationInfoStore.getInstance(context).update(intermediateId, conversationInfo);
        }
    }

    /**
     * On the first message for a group, saves the conversation record, sends a
     * NormalJoinedGroupContent to the group, and may submit a JoinGroupTask. Because the record is
     * saved first, later messages for the group skip all three steps.
     */
    private static void joinGroupConversation(String intermediateId, MessageBody.Content messageContent) {
        Context context = Analytics.getContext();
        ConversationInfoStore conversationInfoStore = ConversationInfoStore.getInstance(context);
        ConversationInfo conversationInfo = conversationInfoStore.get(intermediateId);
        if (conversationInfo == null) {
            // First time we are receiving a message for this group. Join group.
            conversationInfo = new ConversationInfo(intermediateId);
            ConversationInfoStore.getInstance(context).update(intermediateId, conversationInfo);

            // Tell folks that we joined the group.
            Conversation conversation = Conversation.getInstance(intermediateId);
            conversation.sendMessage(new MessageBody.NormalJoinedGroupContent());

            // Only join group and add to GroupInfoStore if we haven't done so already.
            if (!GroupInfoStore.getInstance(context).has(intermediateId)) {
                TaskExecutor.submitTask(new JoinGroupTask(intermediateId));
            }
        }
    }

    public static void notifyIncomingMessage(String conversationCommunicationId,
                                             MessageBody.Content messageContent,
                                             String messageToken) {
        // A true result from the broadcast is treated as the chat having been handled, which
        // suppresses the notification. Only the false case continues.
        boolean shouldDisplayNotification = !ChatBroadcaster.sendChatReceivedBroadcast(conversationCommunicationId);
        if (shouldDisplayNotification) {
            // Update number of unread messages only when we are sending notification.
            ConversationInfoStore.getInstance(Analytics.getContext()).incrementNumUnreadMessages(conversationCommunicationId);

            EventBus.getDefault().post(new EventPayloads.TextPayload(conversationCommunicationId));

            IncomingMessageNotification.getsInstance().
                    sendNotification(conversationCommunicationId, messageContent, messageToken);
        }
    }
}
