/*
 * Runnable that scrolls a ConversationView to a position and offset fixed at creation; since both
 * are captured then, running it after the list has changed still uses the old values.
 */
package com.alsavex.messenger.messaging;

final class ConversationScrollRunnable implements Runnable {

    private final ConversationView conversationView;
    private final int position;
    private final int offset;

    private ConversationScrollRunnable(final ConversationView conversationView,
                                       final int position, final int offset) {
        this.conversationView = conversationView;
        this.position = position;
        this.offset = offset;
    }

    public static Runnable create(final ConversationView conversationView,
                                final int position,
                                final int offset) {
        return new ConversationScrollRunnable(conversationView, position, offset);
    }

    @Override
    public void run() {
        conversationView.scrollToPositionWithOffset(position, offset);
    }
}
