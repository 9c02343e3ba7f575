/*
 * Stores ConversationInfo records keyed by communication id, as a singleton DataStore with no
 * views. Both unread-count methods read the stored record, change its count and write the whole
 * record back. getInstance uses Analytics.getContext(), so Analytics.init must have run first.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Analytics;

/**
 * Conversations keyed by communication id, with their unread counts.
 */
public class ConversationInfoStore extends DataStore<ConversationInfo> {
    private static ConversationInfoStore sInstance;

    /** Returns null if the database could not be opened; a later call retries. */
    public static synchronized ConversationInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConversationInfoStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private ConversationInfoStore(Context context) {
        super(context, DatabaseType.CONVERSATION_INFO_STORE, ConversationInfo.class);
    }

    @Override
    protected void createViews() {
    }

    public void updateNumUnreadMessages(String communicationId, int count) {
        // A conversation that is not stored is left alone here, unlike in
        // incrementNumUnreadMessages, which creates it.
        ConversationInfo info = get(communicationId);
        if (info != null) {
            info.numUnreadMessages = count;
            update(communicationId, info);
        }
    }

    /** Adds one unread message; a conversation not yet stored is created. */
    public synchronized void incrementNumUnreadMessages(String communicationId) {
        ConversationInfo info = get(communicationId);
        if (info == null) {
            info = new ConversationInfo(communicationId);
        }
        info.numUnreadMessages++;
        update(communicationId, info);
    }
}
