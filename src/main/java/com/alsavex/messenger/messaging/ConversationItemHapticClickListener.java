/*
 * Lets a row's click trigger the swipe-to-archive callback's undo for that row; all behavior lies
 * in undoArchive, and this class adds no checks of its own, passing its values on as given.
 */
package com.alsavex.messenger.messaging;

import android.os.Vibrator;
import android.view.View;

/**
 * The conversation and vibrator are fixed at creation and passed, with the clicked view, to
 * listener.undoArchive. Each row therefore needs its own instance.
 */
final class ConversationItemHapticClickListener implements View.OnClickListener {

    private final SwipeToArchiveCallback listener;
    private final Conversation conversation;
    private final Vibrator vibrator;

    private ConversationItemHapticClickListener(final SwipeToArchiveCallback listener,
                                                final Conversation conversation,
                                                final Vibrator vibrator) {
        this.listener = listener;
        this.conversation = conversation;
        this.vibrator = vibrator;
    }

    /**
     * The private constructor makes this factory the only way to build one; callers get back the
     * plain OnClickListener interface.
     */
    public static View.OnClickListener create(final SwipeToArchiveCallback listener,
                                              final Conversation conversation,
                                              final Vibrator vibrator) {
        return new ConversationItemHapticClickListener(listener, conversation, vibrator);
    }

    @Override
    public void onClick(View view) {
        listener.undoArchive(conversation, vibrator, view);
    }
}
