/*
 * Runnable that, when run, calls appendItem on the captured MessageListener with the position
 * fixed at creation, letting the call be deferred, for example by posting it to a view.
 */
package com.alsavex.messenger.messaging;

final class ConversationStateClearRunnable implements Runnable {

    private final ConversationView.MessageListener listener;
    private final int position;

    private ConversationStateClearRunnable(final ConversationView.MessageListener listener,
                                           final int position) {
        this.listener = listener;
        this.position = position;
    }

    public static Runnable create(final ConversationView.MessageListener listener, final int position) {
        return new ConversationStateClearRunnable(listener, position);
    }

    @Override
    public void run() {
        listener.appendItem(position);
    }
}
