/*
 * Runnable that, when run, calls refreshItem on the captured MessageListener for the position
 * fixed at creation, so an item refresh can be deferred until the runnable is executed.
 */
package com.alsavex.messenger.messaging;

final class ConversationStateUpdateRunnable implements Runnable {

    private final ConversationView.MessageListener listener;
    private final int position;

    private ConversationStateUpdateRunnable(final ConversationView.MessageListener listener,
                                            final int position) {
        this.listener = listener;
        this.position = position;
    }

    public static Runnable create(final ConversationView.MessageListener listener, final int position) {
        return new ConversationStateUpdateRunnable(listener, position);
    }

    @Override
    public void run() {
        listener.refreshItem(position);
    }
}
