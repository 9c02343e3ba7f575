/*
 * Holds one conversation: the counterpart's id, when the conversation was added, and how many
 * messages are unread.
 */
package com.alsavex.common.library.database;

/**
 * A conversation in the list, keyed by the counterpart's or group's communication id.
 */
public class ConversationInfo {
    public String communicationId;
    public long addedTimestamp;
    public int numUnreadMessages;

    public ConversationInfo() {
    }

    public ConversationInfo(String communicationId) {
        this.communicationId = communicationId;
        // The time is stamped in milliseconds since the epoch; parsed records keep their stored
        // value instead.
        this.addedTimestamp = System.currentTimeMillis();
        this.numUnreadMessages = 0;
    }
}
