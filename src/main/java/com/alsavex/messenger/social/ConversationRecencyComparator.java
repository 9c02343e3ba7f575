/*
 * Singleton comparator that puts Conversation objects in newest-activity-first order by delegating
 * to compareConversations; loadConversationContacts sorts with it before keeping five.
 */
package com.alsavex.messenger.social;

import com.alsavex.messenger.messaging.Conversation;

import java.util.Comparator;

final class ConversationRecencyComparator implements Comparator {

    private static final ConversationRecencyComparator INSTANCE = new ConversationRecencyComparator();

    private ConversationRecencyComparator() {}

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be Conversation instances, or the casts throw.
        return ContactPickerDataProvider.compareConversations((Conversation)o1, (Conversation) o2 );
    }
}
