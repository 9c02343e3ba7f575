/*
 * Runnable that calls refreshViews on the row captured at creation each time it runs, so a row
 * refresh can be posted or scheduled for later.
 */
package com.alsavex.messenger.messaging;

final class ConversationItemRefreshRunnable implements Runnable {

    private final ConversationListItemView conversation;

    private ConversationItemRefreshRunnable(final ConversationListItemView conversation) {
        this.conversation = conversation;
    }

    public static Runnable create(final ConversationListItemView conversation) {
        return new ConversationItemRefreshRunnable(conversation);
    }

    @Override
    public void run() {
        conversation.refreshViews();
    }
}
