/*
 * Click listener bound to one conversation row at creation, forwarding each click and its view to
 * that row's onItemClick; create gives each row its own instance.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class ConversationItemClickListener implements View.OnClickListener {

    private final ConversationListItemView conversation;

    private ConversationItemClickListener(final ConversationListItemView conversation) {
        this.conversation = conversation;
    }

    public static View.OnClickListener create(final ConversationListItemView conversation) {
        return new ConversationItemClickListener(conversation);
    }

    @Override
    public void onClick(View view) {
        conversation.onItemClick(view);
    }
}
