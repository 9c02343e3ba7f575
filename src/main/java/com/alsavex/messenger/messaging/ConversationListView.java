/*
 * A scrolling list of conversations on a RecyclerView, built from every ConversationInfo in the
 * store, filtered, sorted newest first, with a notice shown instead when nothing qualifies.
 * refreshConversations is the one rebuild path. start, both EventBus handlers, a successful
 * fetchAllGroups and SwipeToArchiveCallback all call it. It clears and refills the shared
 * conversations list and then tells the adapter. The adapter reads that list by position, and the
 * swipe callback reads conversations, context and conversationInfoStore directly, which is why
 * those fields are package-visible. start registers with EventBus and stop unregisters, so calls
 * must come in pairs.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.utils.ViewUtils;
import com.alsavex.messenger.R;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.SingleSubscriber;

public class ConversationListView extends FrameLayout
{

    private static final String TAG = ConversationListView.class.getSimpleName();
    /**
     * Package-visible so SwipeToArchiveCallback can reach the system vibrator through it.
     */
    Context context;

    private RecyclerView recyclerView;
    private TextView noConversationNotifier;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Rebuilt in place by refreshConversations; adapter positions and swipe positions index into
     * this same list, so they agree only until the next rebuild.
     */
    List<Conversation> conversations;
    /**
     * Source of every row and also written by fetchAllGroups and the swipe callback.
     */
    ConversationInfoStore conversationInfoStore;

    public ConversationListView(Context context) {
        super(context);
        initViews();
    }

    public ConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ConversationListView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initViews();
    }

    private void initViews() {

        context = getContext();
        inflate(getContext(), R.layout.messaging_conversation_list_view, this);
        recyclerView = (RecyclerView) findViewById(R.id.messaging_conversation_list_recycler_view);
        noConversationNotifier = (TextView) findViewById(R.id.messaging_conversation_list_no_conversation_notifier);

        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        conversationInfoStore = ConversationInfoStore.getInstance(context);
        conversations = new ArrayList<Conversation>();
        adapter = new ConversationAdapter();
        recyclerView.setAdapter(adapter);

        // No drag directions and only rightward swipes; the callback gets this view so it can read
        // the list and trigger rebuilds.
        SwipeToArchiveCallback swipeToArchiveCallback = new SwipeToArchiveCallback(ConversationListView.this, 0, ItemTouchHelper.RIGHT);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToArchiveCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The flag is set only after a successful fetch, so a failed or rejected fetch is tried
        // again the next time this view is constructed.
        Prefs prefs = Prefs.getInstance(Analytics.getAppContext());
        if (!prefs.getBoolean("messenger:fetchedAllGroups", false)) {
            fetchAllGroups();
        }

    }


    /**
     * Registers first so changes during the rebuild below are not missed, then fills the list at
     * once.
     */
    public void start() {
        EventBus.getDefault().register(this);
        refreshConversations();
    }

    /**
     * Must be called for each start, or EventBus keeps a reference to this view.
     */
    protected void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread and simply rebuilds the whole list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPayloads.ClearEvent event) {
        Log2.info(TAG, "Received conversation modified event");
        refreshConversations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessageUnreadCountChanged(EventPayloads.TextPayload event) {
        refreshConversations();
    }

    /**
     * true shows the notifier and hides the list; the click listener is set again each time it is
     * shown.
     */
    private void setNoConversationNotifierVisibility(boolean visibility) {
        if (visibility) {
            noConversationNotifier.setVisibility(VISIBLE);
            noConversationNotifier.setOnClickListener(this::onNotifierClick);
            recyclerView.setVisibility(GONE);
        } else {
            noConversationNotifier.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }

    }

    final void onNotifierClick(View view) {
        Log2.debug(TAG, "onClick");
        ViewUtils.handleNoConversationClick(context);
    }

    /**
     * Pending groups are skipped, groups are kept even with no messages, and other conversations
     * only when getCount() is above zero, e.g. a one-to-one conversation with a count of 0 is left
     * out.
     */
    final void refreshConversations() {
        conversations.clear();
        for (ConversationInfo info : conversationInfoStore.getAll()) {
            Conversation conversation = Conversation.getInstance(info.communicationId);
            if (conversation.isPendingGroup()) {
                Log2.debug(TAG, "Skipping group not yet joined " + conversation.getCommunicationId());
            }
            else if (conversation.isGroup() || conversation.getCount() > 0) {
                 conversations.add(conversation);
            }
        }
        // Decided on the filtered size, so a store full of empty one-to-one conversations still
        // shows the notifier.
        setNoConversationNotifierVisibility(conversations.size() == 0);
        sortConversations();
        // A full data-set change, so every visible row is rebound and re-registers its listener.
        adapter.notifyDataSetChanged();
    }

    private void sortConversations() {
        Collections.sort(conversations, ConversationListView::compareByLatest);
    }

    // newest activity first
    static int compareByLatest(Conversation o1, Conversation o2) {
        // Arguments are swapped for descending order: timestamps 100 and 200 give
        // 200.compareTo(100) > 0, so the conversation at 200 sorts first.
        return o2.getLastActivityTimestamp().compareTo(o1.getLastActivityTimestamp());
    }

    private void fetchAllGroups() {
        Log2.info(TAG, "Fetching All Groups");
        Observable<Api.GetGroupsForUserResponse> apiObservable = BackendUtils.constructGetGroupsForUserObservable();

        final GroupInfoStore groupInfoStore = GroupInfoStore.getInstance(Analytics.getAppContext());
        // Taken once before the request, so every group saved from this response gets the same
        // lastUpdated value.
        final Long lastUpdated = System.currentTimeMillis();

        // An RxJava Single signals an error if the observable emits no item or more than one,
        // which lands in onError below.
        rx.Single<Api.GetGroupsForUserResponse> single = apiObservable.toSingle();
        single.subscribe(new SingleSubscriber<Api.GetGroupsForUserResponse>() {
            @Override
            public void onSuccess(Api.GetGroupsForUserResponse response) {
                handleResponse(response);
            }

            @Override
            public void onError(Throwable error) {
                Log2.exception(TAG, "Error in FetchAllGroups", error);
            }

            public void handleResponse(Api.GetGroupsForUserResponse response) {
                // On a backend failure nothing is stored and the flag stays unset.
                if (!response.success) {
                    Log2.error(TAG, "Backend error in FetchAllGroups msg: " + response.errorMessage);
                } else {
                    for (Api.GroupFullInfo group : response.groups) {
                        GroupInfo groupInfo = new GroupInfo(group.communicationId,
                                group.displayName,
                                group.ownerCommunicationId,
                                group.memberCommunicationIds,
                                lastUpdated);
                        // Groups already in the store are left as they are, and a ConversationInfo
                        // is only created when none exists for that id, so existing entries are
                        // not overwritten.
                        if (!groupInfoStore.has(groupInfo.communicationId)) {
                            groupInfoStore.update(groupInfo.communicationId, groupInfo);

                            // create a conversation info to observe in the list of conversations
                            if (!conversationInfoStore.has(groupInfo.communicationId)){
                                ConversationInfo conversationInfo = new ConversationInfo(groupInfo.communicationId);
                                conversationInfoStore.update(groupInfo.communicationId, conversationInfo);
                            }
                        }

                    }
                    // Set only after every group in the response has been processed.
                    Prefs.getInstance(Analytics.getAppContext()).putBoolean("messenger:fetchedAllGroups", true);
                    // The fetched groups are listed at once.
                    refreshConversations();
                }
            }
        });
    }

    /**
     * A raw adapter, so onBindViewHolder has to cast each holder back to ConversationViewHolder.
     */
    public class ConversationAdapter extends RecyclerView.Adapter {

        public class ConversationViewHolder extends RecyclerView.ViewHolder {
            public ConversationListItemView itemView;
            public ConversationViewHolder(ConversationListItemView conversation) {
                super(conversation);
                itemView = conversation;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((ConversationViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return inflateRow(parent, position);
        }

        public ConversationViewHolder inflateRow(ViewGroup parent, int position) {
            // The row layout's root must be a ConversationListItemView or this cast fails; the row
            // is not attached, since RecyclerView attaches it itself.
            ConversationListItemView view = (ConversationListItemView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.messaging_conversation_list_view_row, parent, false);
            return new ConversationViewHolder(view);
        }

        public void bindRow(ConversationViewHolder holder, int position) {
            // Binding a recycled row moves its listener from its old conversation to the one at
            // this position.
            holder.itemView.bind(conversations.get(position));
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }

    }

}
