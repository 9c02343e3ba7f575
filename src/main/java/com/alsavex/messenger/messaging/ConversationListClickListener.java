/*
 * Click listener tied to one ConversationListView, forwarding every click and its view to that
 * list's onNotifierClick; the private constructor leaves create as the only factory.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class ConversationListClickListener implements View.OnClickListener {

    private final ConversationListView conversationList;

    private ConversationListClickListener(final ConversationListView conversationList) {
        this.conversationList = conversationList;
    }

    public static View.OnClickListener create(final ConversationListView conversationList) {
        return new ConversationListClickListener(conversationList);
    }

    @Override
    public void onClick(View view) {
        conversationList.onNotifierClick(view);
    }
}
