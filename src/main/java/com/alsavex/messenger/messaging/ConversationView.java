/*
 * Shows one conversation as a scrolling list of rows: an optional load-more row at the top, a date
 * row at each change of day, and one row per text, image, video, file or group-join message. bind
 * attaches to the shared Conversation for an id, asks it for 100 messages and builds the rows.
 * onResume and onPause start and stop autoplay, the local chat broadcast receiver and all work
 * queued on the handler. Conversation callbacks are posted to the handler and either refresh one
 * row through positionByIndex or append rows, possibly scrolling and playing a sound. The nested
 * adapter reads items directly, so items, positionByIndex and lastDate must stay in step with each
 * other.
 */
package com.alsavex.messenger.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.utils.DateUtils;
import com.alsavex.common.library.utils.ScreenMetrics;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoRecyclerAdapter;
import com.alsavex.common.library.video.VideoRecyclerLayout;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.utils.GPrefixUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The recyclerView, adapter and layoutManager fields used here are inherited from
 * VideoRecyclerLayout. bind must run before onResume, because onResume rebuilds the rows from the
 * conversation that bind sets.
 */
public class ConversationView extends VideoRecyclerLayout {

    private static final String LOG_TAG = ConversationView.class.getSimpleName();

    private Context context;

    /**
     * Number of messages requested from the conversation; bind sets it to 100, and each load-more
     * click sets it to the loaded count plus 100.
     */
    private int messageCount;

    /**
     * Maps a message's index in the conversation to the adapter position of its row; messages that
     * get no row have no entry, and date and load-more rows never appear here.
     */
    private HashMap<Integer, Integer> positionByIndex =
            new HashMap<Integer, Integer>();
    /**
     * Shared per-id conversation from Conversation.getInstance; every MessageRef reads its message
     * from it by index.
     */
    private Conversation messages;
    private String conversationId;
    private Conversation.ConversationListener listener;
    /**
     * Registered only between onResume and onPause for this conversation's action; its onReceive
     * only logs.
     */
    private BroadcastReceiver chatReceiver;
    /**
     * True between onResume and onPause; an inserted message scrolls the list or plays a sound
     * only while this is set.
     */
    private boolean resumed;
    /**
     * Created in init on the constructing thread's looper; scrolls, playback updates and listener
     * callbacks all go through it so that onPause can drop them together.
     */
    private Handler handler;
    /**
     * Rows shown by the adapter, in display order; buildDisplayItems replaces the whole list, and
     * onMessageInserted extends it in place.
     */
    private List<DisplayItem> items;
    /**
     * Start of day of the last message added to the rows; buildDisplayItems resets it, and
     * appended messages compare against it, so a date row appears only when the day changes.
     */
    Date lastDate;

    //Constructor's come in here
    public ConversationView(final Context context) {
        super(context);
        this.init();
    }

    public ConversationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ConversationView(
            final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    /**
     * Setup shared by all constructors.
     * */
    private void init() {
        Log2.d(LOG_TAG, "init");
        this.context = this.getContext();
        this.resumed = false;
        this.handler = new Handler();

        // The layout must be inflated into this view before setupRecyclerView looks up the
        // recycler view by id.
        inflate(
                this.getContext(), R.layout.messaging_conversation_view,
                this);
        this.setupRecyclerView();

        // Created once here so that the same instance can be registered in onResume and
        // unregistered in onPause.
        this.chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Log2.d(LOG_TAG, "mChatReceivedBroadcastReceiver:onReceive");
            }
        };
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) this.findViewById(
                R.id.messaging_conversation_recycler_view);
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(this.context);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the
        // newest messages.
        linearLayoutManager.setStackFromEnd(true);
        // Starts empty so the adapter has a list to count before bind builds the real rows.
        this.items = new ArrayList<DisplayItem>();

        super.attachRecyclerView(recyclerView, new ConversationAdapter(), linearLayoutManager);
        this.setOnlyLeanbackForVisibleViews(true);
    }

    /**
     * Each call registers a new MessageListener, and unbind removes only the most recent one, so
     * each bind needs exactly one matching unbind.
     */
    public void bind(final String conversationId) {
        Log2.d(LOG_TAG, "bind: " + conversationId);
        this.conversationId = conversationId;

        this.messageCount = 100;
        this.messages = Conversation.getInstance(this.conversationId);
        // Requests messageCount messages before the rows are built from whatever getCount then
        // reports.
        this.messages.ensureLoaded(this.messageCount);
        this.listener = new MessageListener();
        this.messages.addListener(this.listener);

        this.rebuildItems();
    }

    public void unbind() {
        this.messages.removeListener(this.listener);
    }

    @Override
    public void onResume() {
        Log2.d(LOG_TAG, "onResume");
        super.onResume();
        // Appends still pending at the last onPause were dropped with the handler's callbacks, so
        // the rows are built again from the messages.
        this.rebuildItems();
        // With unread messages, the list jumps to the oldest unread row with a 48 dp offset, and
        // the unread count is then cleared. Otherwise, updatePlayback is posted rather than
        // called, so it runs after the work already queued on the handler.
        if(this.messages.getNumUnreadMessages() > 0) {
            this.scrollToCenteredPosition(
                    this.findLastUnreadPosition(),
                    ScreenMetrics.getInstance(this.context).dpToPx(48));
            this.messages.clearUnreadCount();
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ConversationView.this.updatePlayback();
                }
            });

        }
        this.setEnableAutoPlay(true);
        // The action string carries the conversation id, so only broadcasts for this conversation
        // reach the receiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(
                this.chatReceiver,
                new IntentFilter("CHAT_RECEIVED:" + this.conversationId));
        this.resumed = true;
    }

    @Override
    public void onPause() {
        Log2.d(LOG_TAG, "onPause");
        // Cleared first, so an append handled after this point neither scrolls nor plays a sound.
        this.resumed = false;
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(
                this.chatReceiver);
        this.setEnableAutoPlay(false);
        // Drops every pending scroll, playback update and listener refresh posted to this handler;
        // onResume rebuilds the rows.
        this.handler.removeCallbacksAndMessages(null);
        this.stopPlayback();
        super.onPause();
    }

    /**
     * Runs through the handler when the conversation appends a message; index is that message's
     * position in the conversation. The direction is read from the conversation's last message,
     * not from index.
     */
    private void onMessageInserted(final int index) {
        boolean weSentThisMessage = this.messages.getLastMessage()
                .messageDirection.equals(Message.MessageDirection.OUTGOING);
        // Measured before the new rows exist, so it tells whether the user was already at the
        // bottom; for example, with 20 rows and row 19 visible, the list follows the new message.
        boolean shouldAutoScroll
                = weSentThisMessage || this.isLastItemVisible();
        // A new day adds a date row before the message row, so every row added here is
        // notified.
        int oldSize = this.items.size();
        this.addDisplayItem(index, this.items, this.positionByIndex);
        this.adapter.notifyItemRangeInserted(oldSize, this.items.size() - oldSize);

        if(this.resumed) {
            if(shouldAutoScroll) {
                // Scrolls to the new last row with no offset.
                this.scrollToCenteredPosition(this.items.size() - 1, -1);
            }

            // Play sound if we didn't send the message
            // and the convo is focused.
            if(!weSentThisMessage) {
                this.playNotificationSound();
            }
        }
    }

    private boolean isLastItemVisible() {
        // An empty list gives -1 here, which equals the NO_POSITION that
        // findLastVisibleItemPosition returns when nothing is laid out.
        return this.layoutManager.findLastVisibleItemPosition() ==
                this.items.size() - 1;
    }

    private void playNotificationSound() {
        Uri notification =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r =
                RingtoneManager.getRingtone(this.context, notification);
        // A device may have no notification sound.
        if (r != null) {
            r.play();
        }
    }

    /**
     * Full rebuild followed by a whole-list notify; used after bind, on resume and after loading
     * older messages, when every row position may have shifted.
     */
    private void rebuildItems() {
        this.buildDisplayItems();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Posts the scroll so it runs after the adapter change notified just before it; onPause drops
     * the scroll if it has not run yet. Passing -1 as the offset gives a plain scroll.
     */
    private void scrollToCenteredPosition(
            final int position, final int calculatedOffset) {
        Log2.d(LOG_TAG, "starting centered scroll to: " + position);
        this.handler.post(
                () -> ConversationView.this.scrollToPositionWithOffset(calculatedOffset, position));
    }

    final void scrollToPositionWithOffset(
            final int calculatedOffset, final int position) {
        // An offset of -1 scrolls to the position without an offset.
        if(calculatedOffset == -1) {
            this.layoutManager.scrollToPosition(position);
        } else {
            this.layoutManager.scrollToPositionWithOffset(
                    position, calculatedOffset);
        }
    }

    /**
     * Builds the new list and map aside and swaps both in at the end, so the adapter never sees a
     * half-built list. The load-more row goes first whenever isLoadedEnough returns true; capacity
     * covers one row per message plus that row, and date rows can grow the list past it.
     */
    private void buildDisplayItems() {
        // Reset so that the first message always gets a date row.
        this.lastDate = null;
        boolean addLoadMoreMessage = this.messages.isLoadedEnough();
        ArrayList<DisplayItem> 
                newItems = new ArrayList<DisplayItem>();
        if(addLoadMoreMessage) {
            newItems.ensureCapacity(this.messages.getCount() + 1);
            newItems.add(DisplayItem.createLoadMoreItem());
        } else {
            newItems.ensureCapacity(this.messages.getCount());
        }

        HashMap<Integer, Integer> newPositionByIndex
                = new HashMap<Integer, Integer>();

        for(int i = 0; i < this.messages.getCount(); i++) {
            this.addDisplayItem(i, newItems, newPositionByIndex);
        }

        this.items = newItems;
        this.positionByIndex = newPositionByIndex;
    }


    /**
     * Appends to the given list and map rather than to the fields, so it serves both a full
     * rebuild and a single append; it reads and updates lastDate. For example, messages at 9:00
     * and 17:00 on one day and one on the next give: date, message, message, date, message. A
     * message type other than text, media or group-join adds no row and no map entry, though its
     * day can still add a date row.
     */
    private void addDisplayItem(
            final int index, final List<DisplayItem> items,
            final HashMap<Integer, Integer> positionByIndex) {

        Message message = this.messages.getMessage(index);
        // The row keeps the conversation index, not the message, so the message is looked up again
        // each time the row is bound.
        MessageRef messageRef = new MessageRef(index);
        Date currentDate = DateUtils.startOfDay(message.getDisplayTimestamp());
        if(!currentDate.equals(this.lastDate)) {
            this.lastDate = currentDate;
            DisplayItem dateItem = DisplayItem.createDateItem(this.lastDate);
            items.add(dateItem);
        }
        DisplayItem item = null;

        if(message.getMessageType() ==
                MessageBody.MessageType.NORMAL_TEXT_VER_1) {
            item = DisplayItem.createTextItem(messageRef);
        } else if(message.getMessageType() ==
                MessageBody.MessageType.NORMAL_MEDIA_VER_1) {
            MessageBody.NormalMediaContent content =
                    (MessageBody.NormalMediaContent)
                            MessageBody.toContent(message.messageBody);
            // The type is resolved from both the file path and the MIME type; anything that is
            // neither image nor video becomes a file row.
            MimeTypeUtils.TopLevelMimeType type =
                    MimeTypeUtils.resolveTopLevel(content.mediaFilepath,
                            content.mimeType);
            if(type == MimeTypeUtils.TopLevelMimeType.IMAGE) {
                item = DisplayItem.createImageItem(messageRef);
            } else if(type == MimeTypeUtils.TopLevelMimeType.VIDEO) {
                item = DisplayItem.createVideoItem(messageRef);
            } else {
                item = DisplayItem.createFileItem(messageRef);
            }
        } else if(message.getMessageType() ==
                MessageBody.MessageType.NORMAL_JOINED_GROUP_VER_1) {
            item = DisplayItem.createMetaTextItem(messageRef);
        }
        if(item != null) {
            items.add(item);
            // Recorded after the add, so the value is the row's own position, which comes after
            // any date row just added.
            positionByIndex.put(index, items.size() - 1);
        }
    }

    /**
     * Walks the rows from the bottom, counting only message rows, and returns the row where the
     * count reaches the unread count. Example: for load-more, date, text, text, date, image with 2
     * unread, the image counts as 1 and the text at 3 counts as 2, so 3 is returned. With fewer
     * message rows than unread messages, the last row is returned, or -1 for an empty list.
     */
    private int findLastUnreadPosition() {
        int numUnreadMessages = this.messages.getNumUnreadMessages();

        int numMessageItems = 0;
        int lastUnreadMessagePosition = this.items.size() - 1;

        for(int i = this.items.size() - 1; i >= 0; i--) {
            if(this.items.get(i).isMessageItem()) {
                numMessageItems++;

                if(numMessageItems >= numUnreadMessages) {
                    lastUnreadMessagePosition = i;
                    break;
                }
            }
        }

        Log2.d(
                LOG_TAG, "findLastUnreadPosition: numUnreadMessages: " +
                        numUnreadMessages + ", lastUnreadMessagePosition: " +
                        lastUnreadMessagePosition);

        return lastUnreadMessagePosition;
    }

    /**
     * Set once per inflated load-more row. A click asks for 100 more messages than are loaded. If
     * the count grew, it rebuilds the rows and scrolls so that the message that was topmost before
     * sits below the load-more row, offset by that row's height. The analytics event is logged on
     * every click, whether or not more messages arrived.
     */
    private void setLoadMoreOnClickListener(TextView loadMoreView) {
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ConversationView.this.messageCount =
                        ConversationView.this.messages.getCount() + 100;
                int oldCount = ConversationView.this.messages.getCount();
                // Taken before loading, because the rebuild shifts every row position; the same id
                // is then looked up in the new rows.
                String firstMessageId =
                        ConversationView.this.getFirstMessageId();
                ConversationView.this.messages.ensureLoaded(
                        ConversationView.this.messageCount);

                if(ConversationView.this.messages.getCount() > oldCount) {
                    ConversationView.this.rebuildItems();

                    // Null when there were no message rows before the click.
                    if(firstMessageId != null) {
                        int firstItemPosition =
                                ConversationView.this.
                                        findPositionOfMessage(
                                                firstMessageId);
                        if(firstItemPosition >= 0) {
                            ConversationView.this.scrollToCenteredPosition(
                                    firstItemPosition, loadMoreView.getHeight());
                        }
                    }
                }
                Analytics.getInstance().logEvent("Conversation", "loadMore");
            }
        });
    }

    /**
     * Date and load-more rows are skipped; returns null when no message row exists.
     */
    private String getFirstMessageId() {
        for(DisplayItem item : this.items) {
            if(item.isMessageItem()) {
                return item.messageRef.getMessage().messageId;
            }
        }
        return null;
    }

    /**
     * Linear scan that skips rows without a message reference; returns -1 when the id has no row,
     * as for a message type that is not shown.
     */
    private int findPositionOfMessage(final String messageId) {
        for(int i = 0; i < this.items.size(); i++) {
            DisplayItem item = this.items.get(i);
            if(item.messageRef != null &&
                    item.messageRef.getMessage().messageId.equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns one entry per row, aligned with adapter positions: the media file path for video
     * rows and null for every other row, image rows included.
     */
    public List<String> getMediaPathsForFullscreen() {
        List<String> paths = new ArrayList<String>();
        for(int i = 0; i < this.items.size(); i++) {
            if(this.items.get(i).type ==
                    DisplayItem.ItemType.CONVERSATION_VIDEO) {
                paths.add(((MessageBody.NormalMediaContent)
                        MessageBody.toContent(
                                this.items.get(i).messageRef.getMessage()
                                        .messageBody)).mediaFilepath);
            } else {
                paths.add(null);
            }
        }
        return paths;
    }

    /**
     * Events arrive on the main thread. findViewHolderForAdapterPosition returns null for rows
     * that are not currently laid out, so events for off-screen rows are dropped; only video and
     * image rows receive progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMediaProgressChanged(
            ChatBroadcaster.TransferProgressEvent event) {
        int position = ConversationView.this.
                findPositionOfMessage(event.messageId);
        if(position >= 0) {
            RecyclerView.ViewHolder holder =
                    ConversationView.this.
                            recyclerView.findViewHolderForAdapterPosition(
                            position);
            if(holder != null &&
                    holder instanceof ConversationAdapter.VideoViewHolder) {
                ((ConversationAdapter.VideoViewHolder) holder).videoItemView.
                        handleProgressEvent(event);
            } else if(holder != null &&
                    holder instanceof ConversationAdapter.ImageViewHolder) {
                ((ConversationAdapter.ImageViewHolder) holder).imageItemView.
                        handleProgressEvent(event);
            }
        }
    }

    /**
     * Uses the same lookup as the progress handler; status changes also reach text rows, but not
     * file or meta text rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStatusChanged(
            ChatBroadcaster.MessageStatusEvent event) {
        int position =
                ConversationView.this.findPositionOfMessage(event.messageId);
        if(position >= 0) {
            RecyclerView.ViewHolder holder =
                    ConversationView.this.recyclerView.
                            findViewHolderForAdapterPosition(position);

            if(holder != null) {
                if(holder instanceof ConversationAdapter.VideoViewHolder) {
                    ((ConversationAdapter.VideoViewHolder) holder).
                            videoItemView.handleStatusEvent(event);
                } else if(holder instanceof ConversationAdapter.ImageViewHolder) {
                    ((ConversationAdapter.ImageViewHolder) holder).
                            imageItemView.handleStatusEvent(event);
                } else if(holder instanceof ConversationAdapter.TextViewHolder) {
                    ((ConversationAdapter.TextViewHolder) holder).
                            textItemView.onStatusChanged(event);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPayloads.VideoEvent event) {
        // Any video event rebinds every row.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reads ConversationView's items directly, so the outer class must notify this adapter after
     * every change to that list.
     */
    public class ConversationAdapter
            extends VideoRecyclerAdapter {

        @Override
        public boolean isVideoItem(final int index) {
            // Tells VideoRecyclerAdapter which positions hold video rows by comparing the row's
            // view type with the video type's value.
            return this.getItemViewType(index)
                    == DisplayItem.ItemType.CONVERSATION_VIDEO.getValue();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                final ViewGroup parent,
                final int viewType) {
            // View types are ItemType values, as returned by getItemViewType; a value matching no
            // type falls through to null.
            if(viewType == DisplayItem.ItemType.LOAD_MORE_VIEW.getValue()) {
                TextView view = (TextView)
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.messaging_conversation_load_more_item_row,
                                parent, false);

                // The click handler is attached at creation rather than in onBindViewHolder,
                // because this row has nothing to bind.
                ConversationView.this.setLoadMoreOnClickListener(view);

                return new LoadMoreViewHolder(view);
            } else if(viewType == DisplayItem.ItemType.DATE_VIEW.getValue()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.messaging_conversation_date_item_row,
                        parent, false);
                return new DateViewHolder(view);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_TEXT.getValue()) {
                ConversationTextItemView view =
                        (ConversationTextItemView)
                                LayoutInflater.from(parent.getContext()).
                                        inflate(
                                                R.layout.messaging_conversation_text_item_view_row,
                                                parent, false);
                return new TextViewHolder(view);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_VIDEO.getValue()) {
                ConversationVideoItemView view = (ConversationVideoItemView)
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.messaging_conversation_video_item_view_row,
                                parent, false);
                return new VideoViewHolder(view);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_IMAGE.getValue()) {
                ConversationImageItemView view = (ConversationImageItemView)
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.messaging_conversation_image_item_view_row,
                                parent, false);
                return new ImageViewHolder(view);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_FILE.getValue()) {
                ConversationFileItemView view = (ConversationFileItemView)
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.messaging_conversation_file_item_view_row,
                                parent, false);
                return new FileViewHolder(view);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_META_TEXT.getValue()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.messaging_conversation_meta_text_item_row,
                        parent, false);
                return new MetaTextViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(
                final RecyclerView.ViewHolder holder,
                final int position) {
            int viewType = holder.getItemViewType();

            DisplayItem displayItem = ConversationView.this.items.get(position);
            // Date and load-more rows carry no message reference, so message stays null for them.
            Message message = null;
            if(displayItem.messageRef != null) {
                message = displayItem.messageRef.getMessage();
            }

            // Fails through a junit Assert if the holder's view type differs from the type of the
            // row now at this position.
            Assert.assertEquals(viewType, displayItem.type.getValue());
            if(viewType
                    == DisplayItem.ItemType.LOAD_MORE_VIEW.getValue()) {
                // buildDisplayItems only ever places the load-more row first.
                Assert.assertTrue(position == 0);
            } else if(viewType
                    == DisplayItem.ItemType.DATE_VIEW.getValue()) {
                ((DateViewHolder) holder).bindDate(displayItem.date);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_TEXT.getValue()) {
                ((TextViewHolder) holder).bindMessage(message);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_VIDEO.getValue()) {
                ((VideoViewHolder) holder).videoItemView.bind(message);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_IMAGE.getValue()) {
                ((ImageViewHolder) holder).imageItemView.bind(message);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_FILE.getValue()) {
                ((FileViewHolder) holder).fileItemView.bind(message);
            } else if(viewType
                    == DisplayItem.ItemType.CONVERSATION_META_TEXT.getValue()) {
                ((MetaTextViewHolder) holder).bindMessage(message);
            }
        }

        @Override
        public int getItemCount() {
            return ConversationView.this.items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // The enum's value doubles as the RecyclerView view type.
            return ConversationView.this.items.get(position).type.getValue();
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);

            // Calls recycle on text, video, image and file rows when RecyclerView recycles them;
            // date, load-more and meta text rows have no recycle step.
            int viewType = holder.getItemViewType();
            if(viewType == DisplayItem.ItemType.CONVERSATION_TEXT.getValue()) {
                ((TextViewHolder) holder).recycle();
            } else if(viewType ==
                    DisplayItem.ItemType.CONVERSATION_VIDEO.getValue()) {
                ((VideoViewHolder) holder).videoItemView.recycle();
            } else if(viewType ==
                    DisplayItem.ItemType.CONVERSATION_IMAGE.getValue()) {
                ((ImageViewHolder) holder).imageItemView.recycle();
            } else if(viewType ==
                    DisplayItem.ItemType.CONVERSATION_FILE.getValue()) {
                ((FileViewHolder) holder).fileItemView.recycle();
            }
        }

        public class MetaTextViewHolder extends RecyclerView.ViewHolder {
            public TextView messageText;

            public MetaTextViewHolder(final View itemView) {
                super(itemView);
                this.messageText =
                        (TextView) itemView.findViewById(R.id.text);
            }

            public void bindMessage(final Message message) {
                MessageBody.NormalMetaTextContent content =
                        (MessageBody.NormalMetaTextContent) MessageBody.toContent(
                                message.messageBody);

                // The sender name is prefixed only when the conversation's communication id passes
                // hasGPrefix and the content asks to show the sender; otherwise only the display
                // text is shown.
                if(GPrefixUtils.hasGPrefix(message.conversationCommunicationId) &&
                        content.displaySender()) {
                    this.messageText.setText(
                            Conversation.getSenderName(message, content) + " " +
                                    content.getDisplayText());
                } else {
                    this.messageText.setText(content.getDisplayText());
                }
            }
        }

        public class FileViewHolder extends RecyclerView.ViewHolder {
            public ConversationFileItemView fileItemView;

            public FileViewHolder(final ConversationFileItemView itemView) {
                super(itemView);
                this.fileItemView = itemView;
            }
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public ConversationImageItemView imageItemView;

            public ImageViewHolder(final ConversationImageItemView itemView) {
                super(itemView);
                this.imageItemView = itemView;
            }
        }

        /**
         * Implements VideoCardHolder so that VideoRecyclerAdapter can reach this row's
         * VideoCardView.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder
                implements VideoRecyclerAdapter.VideoCardHolder {
            public ConversationVideoItemView videoItemView;

            @Override
            public VideoCardView getVideoCardView() {
                return this.videoItemView.getVideoCardView();
            }

            public VideoViewHolder(final ConversationVideoItemView itemView) {
                super(itemView);
                this.videoItemView = itemView;
            }
        }

        public class TextViewHolder extends RecyclerView.ViewHolder {
            public ConversationTextItemView textItemView;

            public TextViewHolder(final ConversationTextItemView itemView) {
                super(itemView);
                this.textItemView = itemView;
            }

            public void bindMessage(final Message message) {
                this.textItemView.bind(message);
            }

            public void recycle() {
            }
        }

        public class DateViewHolder extends RecyclerView.ViewHolder {
            public TextView dateText;

            public DateViewHolder(final View itemView) {
                super(itemView);
                this.dateText =
                        (TextView) itemView.findViewById(R.id.text);
            }

            public void bindDate(final Date date) {
                // The stored date is a start of day from addDisplayItem, formatted by
                // formatDayOrDate.
                this.dateText.setText(DateUtils.formatDayOrDate(date.getTime()));
            }
        }

        public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
            public TextView loadMoreText;

            public LoadMoreViewHolder(final TextView itemView) {
                super(itemView);
                this.loadMoreText = itemView;
            }
        }
    }

    /**
     * One list row: type is always set, messageRef is set only for message rows, and date is set
     * only for date rows.
     */
    private static class DisplayItem {
        ItemType type;
        MessageRef messageRef;
        Date date;

        public static DisplayItem createLoadMoreItem() {
            DisplayItem item = new DisplayItem();
            item.type = ItemType.LOAD_MORE_VIEW;

            return item;
        }

        private static DisplayItem create(
                ItemType type, MessageRef messageRef) {
            DisplayItem item = new DisplayItem();
            item.type = type;
            item.messageRef = messageRef;

            return item;
        }

        public static DisplayItem createTextItem(
                final MessageRef messageRef) {
            return create(ItemType.CONVERSATION_TEXT, messageRef);
        }

        public static DisplayItem createVideoItem(
                final MessageRef messageRef) {
            return create(ItemType.CONVERSATION_VIDEO, messageRef);
        }

        public static DisplayItem createImageItem(
                final MessageRef messageRef) {
            return create(ItemType.CONVERSATION_IMAGE, messageRef);
        }

        public static DisplayItem createFileItem(
                final MessageRef messageRef) {
            return create(ItemType.CONVERSATION_FILE, messageRef);
        }

        public static DisplayItem createMetaTextItem(
                final MessageRef messageRef) {
            return create(ItemType.CONVERSATION_META_TEXT, messageRef);
        }

        public static DisplayItem createDateItem(Date date) {
            DisplayItem item = new DisplayItem();
            item.type = ItemType.DATE_VIEW;
            item.date = date;

            return item;
        }

        /**
         * True exactly for the types built with a messageRef; findLastUnreadPosition and
         * getFirstMessageId rely on it to skip date and load-more rows.
         */
        public boolean isMessageItem() {
            return
                    this.type
                            == ItemType.CONVERSATION_TEXT ||
                            this.type == ItemType.CONVERSATION_VIDEO ||
                            this.type == ItemType.CONVERSATION_IMAGE ||
                            this.type == ItemType.CONVERSATION_FILE ||
                            this.type == ItemType.CONVERSATION_META_TEXT;
        }

        /**
         * The values serve as RecyclerView view types, so each must stay distinct.
         */
        enum ItemType {
            LOAD_MORE_VIEW(0),
            CONVERSATION_TEXT(1),
            CONVERSATION_VIDEO(2),
            CONVERSATION_IMAGE(3),
            CONVERSATION_FILE(4),
            DATE_VIEW(5),
            CONVERSATION_META_TEXT(6);

            private final int value;

            private ItemType(final int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }     }

    /**
     * Holds a conversation index and looks the message up on each call, so it returns whatever the
     * conversation holds at that index at that moment.
     */
    private class MessageRef {
        private int position;

        public MessageRef(final int position) {
            this.position = position;
        }

        public Message getMessage() {
            return ConversationView.this.messages.getMessage(this.position);
        }
    }

    /**
     * Receives conversation callbacks and posts each one to the handler, so row changes run on the
     * handler's thread and onPause drops any that are still pending.
     */
    class MessageListener implements Conversation.ConversationListener {
        private MessageListener() {
        }

        @Override
        public void onConversationUpdated(final int index) {
            Log2.d(LOG_TAG, "conversationUpdated. index: " + index);
            ConversationView.this.handler.post(() -> this.refreshItem(index));
        }

        final void refreshItem(final int index) {
            // Turns the message index into a row position, because date and load-more rows make
            // the two differ; for example, message 0 after a load-more row and a date row sits at
            // row 2.
            ConversationView.this.adapter.notifyItemChanged(
                    ConversationView.this.positionByIndex.get(index));
        }

        @Override
        public void onConversationAppended(final int index) {
            Log2.d(LOG_TAG, "conversationAppended.");
            ConversationView.this.handler.post(() -> this.appendItem(index));
        }

        final void appendItem(final int index) {
            ConversationView.this.onMessageInserted(index);
        }
    }
}
