/*
 * A chat bubble that shows one text message. bind sets the text and time, lets MessageViewBinder
 * fill the status indicator and sender view, then styles the bubble and places it left or right by
 * message direction. Its layout params and padding are rewritten on every bind, so a recycled view
 * never keeps the other side's layout. onStatusChanged reads the bound message, so bind must run
 * before it.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.common.library.utils.DateUtils;
import com.alsavex.common.library.utils.ScreenMetrics;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.widgets.MessageStatusIndicatorView;

public class ConversationTextItemView extends FrameLayout {

    /**
     * 34dp turned into pixels once per view through the app-context ScreenMetrics; it is the gap
     * kept on the side the bubble is not aligned to.
     */
    private final int bubbleMargin;

    private TextView messageView;
    private TextView senderView;
    private TextView timestampView;
    private MessageStatusIndicatorView statusIndicator;
    private View bubbleView;
    private Message message;
    private Context context;

    public ConversationTextItemView(Context context) {
        super(context);
        bubbleMargin = ScreenMetrics.getInstance(Analytics.getAppContext()).dpToPx(34);
        initViews();
    }

    public ConversationTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubbleMargin = ScreenMetrics.getInstance(Analytics.getAppContext()).dpToPx(34);
        initViews();
    }

    public ConversationTextItemView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        bubbleMargin = ScreenMetrics.getInstance(Analytics.getAppContext()).dpToPx(34);
        initViews();
    }

    private void initViews() {
        this.context = getContext();
        inflate(getContext(), R.layout.messaging_conversation_text_item_view, this);
        messageView = (TextView) findViewById(R.id.messaging_conversation_text_item_view_message);
        senderView = (TextView) findViewById(R.id.messaging_conversation_text_item_view_sender);
        timestampView = (TextView) findViewById(R.id.messaging_conversation_item_view_timestamp);
        bubbleView = findViewById(R.id.messaging_conversation_text_item_view_container);
        statusIndicator = (MessageStatusIndicatorView) findViewById(R.id.messaging_conversation_item_view_status);
    }

    /**
     * Direction is checked twice: applyBubbleStyle picks background and tint, and the block below
     * picks side, margins and padding.
     */
    public void bind(Message message) {
        this.message = message;
        applyBubbleStyle();
        MessageBody.Content content = MessageBody.toContent(message.messageBody);
        messageView.setText(content.getDisplayText());
        timestampView.setText(DateUtils.formatTime(message.getDisplayTimestamp()));

        MessageViewBinder.bindMessage(message, content, statusIndicator, senderView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleView.getLayoutParams();
        ScreenMetrics metrics = ScreenMetrics.getInstance(context);
        // Padding is in multiples of 4dp; if dpToPx(4) gives 12px, an incoming bubble gets 48px
        // left, 24px right and 12px top and bottom, and an outgoing one the mirror image.
        int padding = metrics.dpToPx(4);
        // Any direction other than INCOMING is laid out as outgoing.
        if (message.messageDirection == Message.MessageDirection.INCOMING) {
            params.gravity = Gravity.LEFT;
            params.leftMargin = 0;
            params.rightMargin = bubbleMargin;
            bubbleView.setPadding(padding * 4, padding, padding * 2, padding);
        } else {
            params.leftMargin = bubbleMargin;
            params.rightMargin = 0;
            params.gravity = Gravity.RIGHT;
            bubbleView.setPadding(padding * 2, padding, padding * 4, padding);
        }
        // The params object was changed in place, and setting it again is what makes the layout
        // apply the new gravity and margins.
        bubbleView.setLayoutParams(params);
    }

    /**
     * Ignores events for other message ids; for a match it takes the status from the stored copy
     * in MessageStore, not from the event.
     */
    public void onStatusChanged(ChatBroadcaster.MessageStatusEvent event) {
        if (message.getId().equals(event.messageId)) {
            MessageStore store = MessageStore.getInstance(context);
            Message storedMessage = store.get(event.messageId);
            statusIndicator.setStatus(storedMessage.messageStatus);
        }
    }

    /**
     * The background resource is set before tinting, so the tint always lands on the drawable just
     * loaded for this direction.
     */
    private void applyBubbleStyle() {
        if (message.messageDirection == Message.MessageDirection.INCOMING) {
            bubbleView.setBackgroundResource(R.drawable.messaging_bubble_conversation_incoming);
            ThemeTinter.tint(context, bubbleView.getBackground(), R.color.white);
        } else {
            bubbleView.setBackgroundResource(R.drawable.messaging_bubble_conversation_outgoing);
            ThemeTinter.tint(context, bubbleView.getBackground(), R.color.blue50);
        }
    }

}
