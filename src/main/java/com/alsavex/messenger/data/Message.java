/*
 * Plain data record for one chat message as held by the message store, filled by the full
 * constructor or field by field after the empty one, with enums for status and direction and a
 * display time that depends on direction.
 */
package com.alsavex.messenger.data;

public class Message {
    public String messageId;
    public String fromCommunicationId;
    public String conversationCommunicationId;
    public MessageBody messageBody;
    public long sentTimestamp;
    public long receivedTimestamp;
    public Status messageStatus;
    public MessageDirection messageDirection;
    public String failureMessage;

    /**
     * Statuses are grouped by phase: media upload, sending and delivery, media download, then
     * received or failed; NONE is a value distinct from a null status.
     */
    public enum Status {
        STARTING_UPLOAD,
        UPLOADING,
        UPLOADED,

        SENDING,
        SUCCESSFULLY_SENT,
        SUCCESSFULLY_DELIVERED,
        READ,

        STARTING_DOWNLOAD,
        DOWNLOADING,
        DOWNLOADED,

        RECEIVED,
        FAILED,

        NONE
    }
    public enum MessageDirection {
        INCOMING,
        OUTGOING
    }

    public Message() {}

    public Message(String messageId, String conversationCommunicationId, String fromCommunicationId, MessageBody messageBody,
                   long sentTimestamp, long receivedTimestamp, Status messageStatus, MessageDirection messageDirection) {
        this.messageId = messageId;
        this.conversationCommunicationId = conversationCommunicationId;
        this.fromCommunicationId = fromCommunicationId;
        this.messageBody = messageBody;
        this.sentTimestamp = sentTimestamp;
        this.receivedTimestamp = receivedTimestamp;
        this.messageStatus = messageStatus;
        this.messageDirection = messageDirection;
    }

    public String getId() {
        return messageId;
    }

    /**
     * Outgoing messages show the send time; all others, including a null direction, show the
     * receive time. For example, OUTGOING with sent 1000 and received 0 gives 1000.
     */
    public long getDisplayTimestamp() {
        return (messageDirection == MessageDirection.OUTGOING) ? sentTimestamp : receivedTimestamp;
    }

    /**
     * Requires messageBody to be set.
     */
    public MessageBody.MessageType getMessageType() {
        return this.messageBody.messageType;
    }

    /**
     * These strings match the field names, so they can serve as keys in a partial field map, as
     * updateMessageStatus does with the status key.
     */
    public static String getMessageStatusKey() {return "messageStatus";}
    public static String getMessageBodyKey() {return "messageBody";}

    @Override
    public String toString() {
        return "Message{" +
                "messageId='" + messageId + '\'' +
                ", fromCommunicationId='" + fromCommunicationId + '\'' +
                ", conversationCommunicationId='" + conversationCommunicationId + '\'' +
                ", messageBody=" + messageBody +
                ", sentTimestamp=" + sentTimestamp +
                ", receivedTimestamp=" + receivedTimestamp +
                ", messageStatus=" + messageStatus +
                ", messageDirection=" + messageDirection +
                '}';
    }
}
