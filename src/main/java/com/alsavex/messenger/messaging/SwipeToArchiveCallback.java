/*
 * Handles rightward swipes on the conversation list. Swiping a one-to-one conversation removes its
 * ConversationInfo from the store and offers an undo snackbar, while swiping a group is refused.
 * It reads listView's conversations, context and store directly, and keeps each removed entry in
 * archived under its communication id so undo can write the same object back. Every path ends in
 * refreshConversations: a refused swipe rebuilds the list and brings the row back, while an
 * archive drops it.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;

import java.util.HashMap;
import java.util.Map;

class SwipeToArchiveCallback extends ItemTouchHelper.SimpleCallback {

    final ConversationListView listView;
    // the entries archived by a swipe, by conversation id, for undo to put back
    private final Map<String, ConversationInfo> archived = new HashMap<>();

    SwipeToArchiveCallback(ConversationListView listView, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.listView = listView;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Dragging is off, so moves are never accepted.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The adapter position indexes listView.conversations, which only holds while the list has
        // not been rebuilt since binding.
        Conversation conversation =
                listView.conversations.get(viewHolder.getAdapterPosition());
        Vibrator v = (Vibrator) listView.context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration length tells the outcomes apart: 200ms for a refusal, 50ms for an archive,
        // 100ms for an undo.
        if (conversation.isGroup()) {
            v.vibrate(200);
            Snackbar.make(listView, "Cannot archive group", Snackbar.LENGTH_LONG).show();
            listView.refreshConversations();
        } else {
            v.vibrate(50);
            // Saved before removal so undo has the entry to put back; archiving the same id again
            // replaces the saved entry.
            archived.put(conversation.getCommunicationId(), listView.conversationInfoStore.get(conversation.getCommunicationId()));
            listView.conversationInfoStore.remove(conversation.getCommunicationId());
            listView.refreshConversations();
            Snackbar snackbar = Snackbar.make(listView, "Archived conversation with " + conversation.getDisplayName(),
                    Snackbar.LENGTH_LONG);
            // The action captures the conversation and vibrator from this swipe, so each snackbar
            // undoes only its own conversation.
            snackbar.setAction("UNDO", view -> undoArchive(conversation, v, view));
            snackbar.show();
        }
    }


    final void undoArchive(Conversation conversation, Vibrator v, View view) {
        ConversationInfoStore store = ConversationInfoStore.getInstance(listView.context);
        // Undo puts back the removed entry, with its unread count and time.
        store.update(conversation.getCommunicationId(), archived.remove(conversation.getCommunicationId()));
        v.vibrate(100);
        listView.refreshConversations();
    }
}
