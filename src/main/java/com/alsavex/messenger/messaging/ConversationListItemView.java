/*
 * A row view for one conversation in a list: it shows the conversation's name, unread count, last
 * activity summary, relative time and last outgoing status, and opens the conversation when
 * tapped. bind stores the conversation and registers an ItemChangeListener on it. It first removes
 * the listener it put on any conversation bound before, so a recycled row only reacts to the
 * conversation it shows now. Listener callbacks never touch the views directly; they post
 * refreshViews through the Handler made in initViews. bind must run before refreshViews, which
 * reads the conversation without a null check.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.utils.DateUtils;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.widgets.MessageStatusIndicatorView;
import com.alsavex.messenger.widgets.UnreadIndicatorView;

public class ConversationListItemView extends FrameLayout {

    /**
     * The listener instance currently registered on conversation, kept so the next bind can remove
     * exactly this one.
     */
    private Conversation.ConversationListener itemListener;
    /**
     * Copied from getCommunicationId at bind time and sent as the intent extra when the row is
     * clicked.
     */
    private String conversationId;
    private Conversation conversation;
    private TextView userNameView;
    private TextView latestMessageView;
    private TextView timestampView;
    private UnreadIndicatorView unreadIndicator;
    private MessageStatusIndicatorView statusIndicator;
    private Context context;

    /**
     * Made with the no-argument constructor, so it posts to the Looper of the thread that built
     * the view.
     */
    private Handler handler;

    public ConversationListItemView(Context context) {
        super(context);
        initViews();
    }

    public ConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ConversationListItemView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initViews();
    }

    /**
     * Shared by all three constructors; the child lookups below need the inflate call to run
     * first.
     */
    private void initViews() {
        this.context = getContext();
        this.handler = new Handler();
        inflate(getContext(), R.layout.messaging_conversation_list_item_view, this);
        this.userNameView = (TextView) findViewById(R.id.messaging_conversation_list_item_user_name);
        this.latestMessageView = (TextView) findViewById(R.id.messaging_conversation_list_item_latest_message);
        this.timestampView = (TextView) findViewById(R.id.messaging_user_view_latest_message_timestamp);
        this.unreadIndicator = (UnreadIndicatorView) findViewById(R.id.messaging_conversation_list_item_unread_count);
        this.statusIndicator = (MessageStatusIndicatorView) findViewById(R.id.messaging_conversation_list_item_status_indicator);


        // A click anywhere on the row goes to onItemClick.
        setOnClickListener(this::onItemClick);
    }

    /**
     * Does nothing until bind has run. Placeholder groups get a toast and a
     * TaskExecutor.retryTasks call instead of opening; any other conversation starts
     * ConversationActivity with its id under "CONVERSATION_COMMUNICATION_ID".
     */
    final void onItemClick(View view) {
        if (conversation != null) {
            if (conversation.isPlaceholderGroup()) {
                Log2.info("ConversationListItem", "Placeholder group conversation clicked.");
                Toast.makeText(
                        context,
                        "Group creation is in process",
                        Toast.LENGTH_SHORT).show();
                TaskExecutor.retryTasks(context);
            } else {
                Intent intent = new Intent(context, ConversationActivity.class);
                intent.putExtra("CONVERSATION_COMMUNICATION_ID", conversationId);
                context.startActivity(intent);
            }
        }
    }

    private class ItemChangeListener implements Conversation.ConversationListener {
        @Override
        public void onConversationUpdated(int index) {
            // Only a change to the last index refreshes the row, e.g. with getCount() of 5 only
            // index 4 does; changes to earlier indexes are ignored.
            if (index == conversation.getCount() - 1) {
                scheduleRefresh();
            }
        }

        @Override
        public void onConversationAppended(int index) {
            // Every append schedules a refresh, whatever its index.
            scheduleRefresh();
        }
    }

    public void bind(Conversation conversation) {
        // A recycled row stops listening to the conversation it showed before.
        if (this.conversation != null) {
            this.conversation.removeListener(itemListener);
        }
        this.conversation = conversation;
        // A fresh listener per bind, so the removal above never detaches the listener of a
        // different row.
        itemListener = new ItemChangeListener();
        this.conversation.addListener(itemListener);
        userNameView.setText(this.conversation.getDisplayName());
        conversationId = this.conversation.getCommunicationId();
        // The unread count is set only here, not in refreshViews, so listener callbacks leave it
        // unchanged until the next bind.
        unreadIndicator.setUnreadCount(this.conversation.getNumUnreadMessages());
        refreshViews();
        invalidate();
    }

    /**
     * Re-reads summary, time and status from the bound conversation; the timestamp is a boxed
     * value unboxed with longValue.
     */
    final void refreshViews() {
        latestMessageView.setText(conversation.getLastActivitySummary());
        timestampView.setText(DateUtils.formatRelativeDate(conversation.getLastActivityTimestamp().longValue()));

        Message.Status status = conversation.getLastOutgoingStatus();
        // A null status hides the indicator with GONE, so it takes no room in the row.
        if (status != null) {
            statusIndicator.setStatus(status);
            statusIndicator.setVisibility(View.VISIBLE);
        } else {
            statusIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Posting rather than calling directly moves the view updates from the listener's caller onto
     * the handler's thread.
     */
    private void scheduleRefresh() {
        handler.post(this::refreshViews);
    }
}
