/*
 * Singleton raw Comparator ordering conversations by ConversationListView.compareByLatest; both
 * arguments are cast to Conversation, so any other type throws ClassCastException.
 */
package com.alsavex.messenger.messaging;

import java.util.Comparator;

final class ConversationComparator implements Comparator {

    private static final ConversationComparator instance = new ConversationComparator();

    private ConversationComparator() {
    }

    public static Comparator getInstance() {
        return instance;
    }

    @Override
    public int compare(final Object lhs, final Object rhs) {
        return ConversationListView.compareByLatest((Conversation)lhs, (Conversation)rhs);
    }
}
