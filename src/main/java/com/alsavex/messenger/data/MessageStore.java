/*
 * Stores messages in a Couchbase Lite database through one shared DataStore instance and defines
 * the two map views that read them back. The unsent view indexes messages from the local user's
 * communication id that are SENDING or have no status, keyed by send time. The display view
 * indexes every normal message under a three-part key of conversation id, display time and message
 * id. CommunicationIdPrefixSorter plugs that key into DataStoreListView to show one conversation,
 * and both status setters post an EventBus event after writing.
 */
package com.alsavex.messenger.data;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.DatabaseType;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.messaging.ChatBroadcaster;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MessageStore extends DataStore<Message> {

    /**
     * Selects one conversation's slice of the display view and applies the same key rules to live
     * updates.
     */
    public static class CommunicationIdPrefixSorter implements DataStoreListView.Sorter<Message> {
        private String mConversationCommunicationId;
        private Object mStartKey;
        private Object mEndKey;

        @Override
        public Object startKey() {
            return mStartKey;
        }

        @Override
        public Object endKey() {
            return mEndKey;
        }

        @Override
        public String getCBSortView() {
            return MessageStore.kDisplayView;
        }

        @Override
        public Object getSortKey(Message message) {
            return DisplayViewSorting.sortKey(message);
        }

        @Override
        public int compare(Object k1, Object k2) {
            return DisplayViewSorting.compareSortKeys(k1, k2);
        }

        @Override
        public boolean inRange(Object key) {
            // Only the first key item is checked, so every message of the conversation passes
            // whatever its time.
            return DisplayViewSorting.getSortKeyItems(key).conversationCommunicationId.equals(mConversationCommunicationId);
        }

        public CommunicationIdPrefixSorter(String conversationCommunicationId) {
            mConversationCommunicationId = conversationCommunicationId;
            // The range runs from [id] to [id, {}]. In Couchbase Lite key collation an array sorts
            // after its own prefix, and a map sorts after numbers and strings, so every [id, time,
            // messageId] key falls between the two.
            mStartKey = Collections.singletonList(mConversationCommunicationId);
            mEndKey = Arrays.asList(mConversationCommunicationId, new HashMap<String, Object>());
        }
    }

    /**
     * Builds, splits and orders the three-item display keys shared by the view's map function and
     * the sorter.
     */
    static private class DisplayViewSorting {
        static class SortKeyItems {
            public String conversationCommunicationId;
            public Long displayTimeStamp;
            public String messageId;

            @Override
            public String toString() {
                return "conversationCommunicationId: " + conversationCommunicationId
                        + ", displayTimeStamp: " + displayTimeStamp
                        + ", messageId: " + messageId;
            }
        }

        /**
         * Orders by conversation id, then display time, then message id; [c, 5, b] against [c, 5,
         * a] gives a positive result at the last step. Both keys need all three items, since each
         * step dereferences them.
         */
        static int compareSortKeys(Object k1, Object k2) {
            SortKeyItems item1 = getSortKeyItems(k1);
            SortKeyItems item2 = getSortKeyItems(k2);

            int compareResult;
            compareResult = item1.conversationCommunicationId.compareTo(item2.conversationCommunicationId);
            if (compareResult != 0) {
                return compareResult;
            }

            compareResult = item1.displayTimeStamp.compareTo(item2.displayTimeStamp);
            if (compareResult != 0) {
                return compareResult;
            }

            compareResult = item1.messageId.compareTo(item2.messageId);
            return compareResult;
        }

        static Object sortKey(Message message) {
            // Messages without a body and control messages get no key, so the view skips them and
            // list updates ignore them.
            if (message.messageBody == null || (!message.messageBody.isNormal())) {
                return null;
            }

            // This item order fixes how the view collates keys, so it must match the order
            // compareSortKeys checks.
            List<Object> keys = new ArrayList<>();
            keys.add(message.conversationCommunicationId);
            keys.add(message.getDisplayTimestamp());
            keys.add(message.messageId);
            return keys;
        }

        /**
         * Unchecked cast: the key must be a List. Missing positions stay null, and position 1 must
         * hold a Long for its cast.
         */
        static SortKeyItems getSortKeyItems(Object sortKey) {
            List<Object> list = (List<Object>) sortKey;
            SortKeyItems ret = new SortKeyItems();

            if (list.size() > 0) {
                ret.conversationCommunicationId = (String) list.get(0);
            }
            if (list.size() > 1) {
                ret.displayTimeStamp = (Long) list.get(1);
            }
            if (list.size() > 2) {
                ret.messageId = (String) list.get(2);
            }
            return ret;
        }
    }

    private static final String kUnsentMessagesView = "kUnsentMessagesView";
    public static final String kDisplayView = "kDisplayView";

    private static MessageStore sInstance;

    /**
     * Synchronized so that only one instance is created; the context argument is not used, and the
     * store is built on Analytics.getContext(). If the database is unavailable, the instance is
     * dropped, null is returned and the next call tries again.
     */
    public static synchronized MessageStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private MessageStore(Context context) {
        super(context, DatabaseType.MESSAGE_STORE, Message.class);
    }

    /**
     * Registers the map functions of both views.
     */
    @Override
    protected void createViews() {
        createUnsentMessagesView();
        createDisplayView();
    }

    public void updateMessageStatus(String key, final Message.Status newStatus) {
        Log2.debug(TAG, "updateMessageStatus. key: " + key + ", newStatus: " + newStatus);

        // A missing key is logged and ignored, with no write and no broadcast.
        if (!has(key)) {
            Log2.error(TAG, "received updateMessageStatus for non existing message. Key: " + key + "newStatus: " + newStatus);
            return;
        }

        // Only the status field goes into the update map, keyed by the field name from Message.
        Map<String, Object> map = new HashMap<>();
        map.put(Message.getMessageStatusKey(), newStatus);
        update(key, map);

        // The event is posted only after the update call returns, and only for existing messages.
        sendMessageUpdatedBroadcast(key);
    }

    public void setFailedStatus(String key, String failureMessage) {
        Log2.debug(TAG, "setFailedStatus. key: " + key + ", failureMessage: " + failureMessage);

        if (!has(key)) {
            Log2.error(TAG, "received setFailedStatus for non existing message. Key: " + key + "failureMessage: " + failureMessage);
            return;
        }

        // Unlike updateMessageStatus, this reads the whole message and writes it back, so the
        // failure text is stored alongside the FAILED status.
        Message message = get(key);
        message.messageStatus = Message.Status.FAILED;
        message.failureMessage = failureMessage;
        update(key, message);

        sendMessageUpdatedBroadcast(key);
    }

    private void sendMessageUpdatedBroadcast(String key) {
        Log2.debug(TAG, "sending MessageUpdateBroadcast for:" + key);
        // Posts on the default EventBus; the event carries only the message key.
        EventBus.getDefault().post(new ChatBroadcaster.MessageStatusEvent(key));
    }

    /**
     * Decodes the body, which must be media content for the cast, swaps one field and re-encodes
     * it; unlike the status setters there is no existence check and no broadcast.
     */
    public void updateNormalMediaContentDocid(String key, String mediaDocid) {
        Message message = get(key);
        MessageBody.NormalMediaContent normalMediaContent = (MessageBody.NormalMediaContent) MessageBody.toContent(message.messageBody);
        normalMediaContent.mediaDocid = mediaDocid;
        message.messageBody = MessageBody.from(normalMediaContent);
        update(key, message);
    }

    /**
     * Same decode, edit and re-encode cycle as updateNormalMediaContentDocid, applied to the local
     * file path.
     */
    public void updateNormalMediaContentFilePath(String key, String filepath) {
        Message message = get(key);
        MessageBody.NormalMediaContent normalMediaContent = (MessageBody.NormalMediaContent) MessageBody.toContent(message.messageBody);
        normalMediaContent.mediaFilepath = filepath;
        message.messageBody = MessageBody.from(normalMediaContent);
        update(key, message);
    }

    private void createUnsentMessagesView() {
        com.couchbase.lite.View view = mCBDataBase.getView(kUnsentMessagesView);
        // The self id is read once when the view is created and captured by the map function.
        final String selfCommunicationId = SelfInfoStore.getSelfCommunicationId(mContext);
        com.couchbase.lite.Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Message m = parseObject(document);
                // Documents without a sender are logged and left out of the index.
                if (m.fromCommunicationId == null) {
                    Log2.error(TAG, "found document with null fromCommunicationId. document: " + document);
                    return;
                }
                // A null status counts as unsent, as SENDING does; the emitted key is the send
                // time, with no value.
                if (m.fromCommunicationId.equals(selfCommunicationId) && (m.messageStatus == Message.Status.SENDING || m.messageStatus == null)) {
                    emitter.emit(m.sentTimestamp, null);
                }
            }
        };

        // Couchbase Lite rebuilds a view's index when its map version string changes, so this
        // string must change whenever the map logic does.
        String version = "3";
        view.setMap(mapper, version);
    }

    public void createDisplayView() {
        com.couchbase.lite.View view = mCBDataBase.getView(kDisplayView);
        final com.couchbase.lite.Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Message message = parseObject(document);
                // Uses the same key builder as the sorter, so keys from the index and keys from
                // live updates are built the same way.
                Object sortKey = DisplayViewSorting.sortKey(message);
                if (sortKey == null) {
                    return;
                }
                emitter.emit(sortKey, null);
            }
        };

        // Same versioning rule as the unsent view.
        String version = "1";
        view.setMap(mapper, version);
    }

    public List<Message> getUnsentMessages() {
        Query query = getCBDataBase().getView(kUnsentMessagesView).createQuery();

        // Prefetch loads each row's document, so it can be parsed without another read.
        query.setPrefetch(true);
        query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
        query.setMapOnly(true);
        Iterator<QueryRow> it;
        try {
            it = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // Query failure returns null rather than an empty list, so callers must check for it.
            return null;
        }

        List<Message> ret = new ArrayList<>();
        // Rows arrive in view key order, by default ascending send time, and each is parsed from
        // its prefetched document.
        for (; it.hasNext(); ) {
            QueryRow row = it.next();
            Message unsentMessage = parseObject(row.getDocumentProperties());
            ret.add(unsentMessage);
            Log2.debug(TAG, "Adding from db: key: " + row.getKey() + ", unsentMessage: " + unsentMessage);
        }
        return ret;
    }
}
