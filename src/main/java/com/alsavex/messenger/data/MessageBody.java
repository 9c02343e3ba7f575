/*
 * Wraps a message payload as a type tag plus that payload serialized to a JSON string, so stored
 * messages keep one body shape whatever they carry. from turns a Content into a body using the
 * Content's own type. toContent reads the tag to pick the concrete class before deserializing.
 * Each Content subclass decides what happens when its message arrives: normal ones mark the
 * message received, save it and raise a notification, while control ones start a background task
 * or only log. getCommunicationCopy round-trips a body to blank the fields that clearPrivateFields
 * clears.
 */
package com.alsavex.messenger.data;

import android.content.Context;
import android.support.annotation.Keep;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.utils.TokenGenerator;
import com.alsavex.messenger.messaging.IncomingMessageHandler;
import com.alsavex.messenger.rx.DownloadMediaTask;
import com.alsavex.messenger.rx.JoinGroupTask;
import com.alsavex.messenger.rx.TaskExecutor;

@Keep
public class MessageBody {
    private static final String TAG = MessageBody.class.getSimpleName();

    public enum MessageType {
        NORMAL_TEXT_VER_1,
        NORMAL_MEDIA_VER_1,
        CONTROL_JOIN_GROUP_VER_1,
        NORMAL_JOINED_GROUP_VER_1,
        CONTROL_GET_OLD_GROUP_MESSAGES_VER_1,
    }

    /**
     * True for the three NORMAL types; for the two CONTROL types the display view's sort key is
     * null, so those never reach the chat list.
     */
    public boolean isNormal() {
        return (messageType == MessageType.NORMAL_TEXT_VER_1) || (messageType == MessageType.NORMAL_MEDIA_VER_1)
                    || (messageType == MessageType.NORMAL_JOINED_GROUP_VER_1);
    }

    /**
     * Base for every payload. Its fields are serialized with each subtype, so every body's JSON
     * carries sender, send time and id.
     */
    public static abstract class Content {
        public String fromDigitsId;
        public String fromCommunicationId;
        public Long sentTimestamp;
        public String messageId;

        /**
         * Fills in the local sender identity, the current time and a fresh token id. This also
         * runs when the mapper builds an instance through a no-arg constructor, and values from
         * the JSON then overwrite these fields.
         */
        protected Content () {
            Context context = Analytics.getContext();
            fromDigitsId = SelfInfoStore.getSelfPhoneNumber(context);
            fromCommunicationId = SelfInfoStore.getSelfCommunicationId(context);
            sentTimestamp = System.currentTimeMillis();
            messageId = TokenGenerator.generateToken();
        }

        public abstract void onReceive(Message message);
        public abstract MessageType type();
        /**
         * Hook to blank fields before a body is sent; the base keeps everything.
         */
        public void clearPrivateFields() {
            return;
        }
        public String getDisplayText() {
            return "Control message: should not be displayed";
        }
    }

    private static abstract class NormalContent extends Content {
        @Override
        public void onReceive(Message message) {
            // The status is set and saved before the notification, so the stored message is
            // RECEIVED even when notifying throws; that exception is logged and not rethrown.
            message.messageStatus = Message.Status.RECEIVED;
            MessageStore.getInstance(Analytics.getContext()).update(message.getId(), message);
            try {
                IncomingMessageHandler.notifyIncomingMessage(message.conversationCommunicationId, this, getDisplayText());
            } catch (Exception e) {
                Log2.logException(TAG, "Error in updateUIForIncomingMessage", e);
            }
        }

        public NormalContent() {
            super();
        }
    }

    /**
     * Normal payloads that add displaySender, which tells whether the sender is shown along with
     * the text.
     */
    public abstract static class NormalMetaTextContent extends NormalContent {
        public abstract boolean displaySender();
    }

    public static class NormalJoinedGroupContent extends NormalMetaTextContent {
        @Override
        public MessageType type() {
            return MessageType.NORMAL_JOINED_GROUP_VER_1;
        }

        @Override
        public boolean displaySender() {
            return true;
        }

        @Override
        public String getDisplayText() {
            return "joined the group";
        }
    }

    public static class NormalTextContent extends NormalContent {
        public String text;

        @Override
        public MessageType type() {
            return MessageType.NORMAL_TEXT_VER_1;
        }

        public NormalTextContent(String text) {
            super();
            this.text = text;
        }

        @Override
        public String getDisplayText() {
            return text;
        }

        private NormalTextContent() {
            super();
            // For jackson serialization
        }
    }

    public static class NormalMediaContent extends NormalContent {
        public String mediaFilepath; // Only for sending, not made available for receiving
        public String mediaDocid;
        public String mimeType;

        @Override
        public MessageType type() {
            return MessageType.NORMAL_MEDIA_VER_1;
        }

        @Override
        public void onReceive(Message message) {
            // Runs the normal receive steps first, so the status is saved as RECEIVED and then
            // overwritten with STARTING_DOWNLOAD before the download task is queued by message id.
            super.onReceive(message);
            MessageStore.getInstance(Analytics.getContext()).updateMessageStatus(message.messageId, Message.Status.STARTING_DOWNLOAD);
            TaskExecutor.submitTask(new DownloadMediaTask(message.getId()));
        }

        @Override
        public void clearPrivateFields() {
            // Only the local path is cleared; the docid and MIME type stay for the receiver.
            mediaFilepath = null;
        }

        @Override
        public String toString() {
            return "NormalMediaContent{" +
                    "mediaFilepath='" + mediaFilepath + '\'' +
                    ", mediaDocid='" + mediaDocid + '\'' +
                    '}';
        }

        @Override
        public String getDisplayText() {
            // Builds the text from the path and MIME type through MimeTypeUtils and uses the
            // toString of the resolved value.
            return MimeTypeUtils.resolveTopLevel(mediaFilepath, mimeType).toString();
        }

        public NormalMediaContent(String mediaFilepath, String mimeType, String mediaDocid) {
            super();
            this.mediaFilepath = mediaFilepath;
            this.mimeType = mimeType;
            this.mediaDocid = mediaDocid;
        }

        private NormalMediaContent() {
            super();
            // For jackson serialization
        }
    }

    public static class ControlJoinGroupContent extends Content {
        @Override
        public MessageType type() {
            return MessageType.CONTROL_JOIN_GROUP_VER_1;
        }

        @Override
        public void onReceive(Message message) {
            // Joining runs as a background task keyed by the conversation id; this message itself
            // is not stored here.
            TaskExecutor.submitTask(new JoinGroupTask(message.conversationCommunicationId));
        }
    }

    public static class ControlGetOldGroupMessagesContent extends Content {
        @Override
        public MessageType type() {
            return MessageType.CONTROL_GET_OLD_GROUP_MESSAGES_VER_1;
        }

        @Override
        public void onReceive(Message message) {
            Log2.wtf(TAG, "onReceive for ControlGetOldGroupMessagesContent should never be called.");
        }
    }

    public MessageType messageType;
    /**
     * JSON of a Content subclass that must match messageType, because toContent picks the class
     * from the tag alone.
     */
    public String content; // Json of Content

    /**
     * Serialization errors are logged and turned into an unchecked exception, so a caller gets
     * either a filled body or an exception.
     */
    public static MessageBody from(Content c) {
        try {
            MessageBody ret = new MessageBody();
            ret.messageType = c.type();
            ret.content = JsonUtils.getMapper().writeValueAsString(c);
            return ret;
        } catch (Exception e) {
            Log2.logException(TAG, "Error parsing MessageBody.Content", e);
            throw new RuntimeException();
        }
    }

    public static Content toContent(MessageBody m) {
        try {
            // A null messageType makes the switch throw, which lands in the catch and becomes the
            // same unchecked exception as a parse error; null is returned only from the default
            // branch.
            switch (m.messageType) {
                case NORMAL_TEXT_VER_1:
                    return JsonUtils.getMapper().readValue(m.content, NormalTextContent.class);
                case NORMAL_MEDIA_VER_1:
                    return JsonUtils.getMapper().readValue(m.content, NormalMediaContent.class);
                case CONTROL_JOIN_GROUP_VER_1:
                    return JsonUtils.getMapper().readValue(m.content, ControlJoinGroupContent.class);
                case NORMAL_JOINED_GROUP_VER_1:
                    return JsonUtils.getMapper().readValue(m.content, NormalJoinedGroupContent.class);
                case CONTROL_GET_OLD_GROUP_MESSAGES_VER_1:
                    return JsonUtils.getMapper().readValue(m.content, ControlGetOldGroupMessagesContent.class);
                default:
                    Log2.error(TAG, "Unknown content type " + m.messageType);
                    return null;
            }
        } catch (Exception e) {
            Log2.logException(TAG, "Error parsing json", e);
            throw new RuntimeException();
        }
    }

    /**
     * Copies the tag and the same JSON string reference; strings are immutable, so the two bodies
     * share nothing mutable.
     */
    public void copyFrom(MessageBody messageBody) {
        this.messageType = messageBody.messageType;
        this.content = messageBody.content;
    }

    /**
     * Decodes, clears private fields and re-encodes, leaving this body untouched; a media body
     * with a file path yields a copy whose JSON has a null path.
     */
    public MessageBody getCommunicationCopy() {
        Content content = MessageBody.toContent(this);
        if (content == null) {
            Log2.error(TAG, "Error in getCommunicationCopy");
            throw new RuntimeException();
        }
        content.clearPrivateFields();
        return MessageBody.from(content);
    }
}
