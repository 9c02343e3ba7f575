/*
 * Keeps an in-memory, ascending list of items read through a Couchbase Lite view and grows it as
 * the backing DataStore reports changes. The constructor loads up to initialSize rows in the key
 * range the Sorter gives, either from the start of that range or, with loadFromLast, from its end.
 * Only after that load does it register for DataStore updates. Each update is matched by its sort
 * key: a known key replaces its element in place, a key after the last loaded one is appended, and
 * any other key is dropped. Every change is reported to the UpdateCallback by list index.
 */
package com.alsavex.messenger.data;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.DataStore;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataStoreListView<T> {
    /**
     * Describes one ordered slice of a view: the query range, the view name, how to derive an
     * item's key, how keys order, and which keys an update may touch. compare must agree with the
     * order the view emits, so that appends keep the list sorted.
     */
    public interface Sorter<T> {
        Object startKey();
        Object endKey();

        String getCBSortView();
        Object getSortKey(T t);
        int compare(Object k1, Object k2);
        boolean inRange(Object key);
    }

    /**
     * Indices refer to positions in the list returned by getDataList; listAppended always names
     * the new last element.
     */
    public interface UpdateCallback<T> {
        public void listUpdated(int index);
        public void listAppended(int index);
    }

    private final static String TAG_PREFIX = "DataStoreListView";
    /**
     * Not final, so setTagSuffix can retag later log lines; the constructor's own log lines always
     * use the bare prefix.
     */
    private String TAG = TAG_PREFIX;

    private UpdateCallback<T> mUpdateCallback;
    private final DataStore.UpdateCallback<T> mDataStoreUpdateCallback;
    private DataStore<T> mDataStore;
    private boolean mLoadFromLast;
    private Sorter<T> mSorter;

    private ArrayList<T> mDataList;
    /**
     * Maps each loaded or appended sort key to its list position. Lookups rely on equals and
     * hashCode of the key objects, so a key from getSortKey must equal the one the view emitted
     * for the same item.
     */
    private Map<Object, Integer> mKeyToListIndexMap;
    /**
     * Key of the element at the end of the list; only keys ordering after it can be appended. It
     * stays null until something is loaded or appended.
     */
    private Object mLastKey;

    public DataStoreListView(DataStore<T> dataStore, int initialSize, Sorter<T> sorter, boolean loadFromLast, UpdateCallback<T> updateCallback) {
        Log2.debug(TAG, "startKey: " + sorter.startKey()
                    + ", endKey: " + sorter.endKey()
                    + ", descending: " + loadFromLast);
        mUpdateCallback = updateCallback;
        mDataStore = dataStore;
        mLoadFromLast = loadFromLast;
        mSorter = sorter;
        mDataStoreUpdateCallback = new DataStoreUpdateCallback();
        mDataList = new ArrayList<>();
        mKeyToListIndexMap = new HashMap<>();
        // The initial load runs before the callback is registered, so updates are matched against
        // a list and index map that are already filled.
        loadListFromDb(initialSize);
        mDataStore.addUpdateCallback(mDataStoreUpdateCallback);
    }

    public void setTagSuffix(String suffix) {
        TAG = TAG_PREFIX + ":" + suffix;
    }

    /**
     * Returns the live list, not a copy, so callers see the replacements and appends made later
     * here.
     */
    public List<T> getDataList() {
        return mDataList;
    }

    class DataStoreUpdateCallback implements DataStore.UpdateCallback<T> {
        @Override
        public void updated(String key, T value) {
            Log2.debug(TAG, "update: key: " + key + ", value: " + value);
            // Items the Sorter gives no key, such as control messages with the message sorter, are
            // ignored.
            Object sortKey = mSorter.getSortKey(value);
            if (sortKey == null) {
                Log2.warn(TAG, "update: sortKey null");
                return;
            }

            // A key outside the range belongs to another slice, for example another conversation,
            // and is ignored.
            if (!mSorter.inRange(sortKey)) {
                Log2.debug(TAG, "update: sortKey not in range.");
                return;
            }

            Integer indexOfSortKey = mKeyToListIndexMap.get(sortKey);
            if (indexOfSortKey != null) {
                if (value == null) {
                    Log2.unhandled(TAG, "update: Can't handle delete event as yet");
                }
                Log2.debug(TAG, "update: sortKey already present. Update value.");
                // The element is replaced at its existing index, so the order and the index map
                // stay valid; a null value is still stored after the log line.
                mDataList.set(indexOfSortKey, value);
                mUpdateCallback.listUpdated(indexOfSortKey);
            } else {
                // A new key that sorts at or before mLastKey would need an insert in the middle,
                // which this class does not do, so the item is dropped until loadListFromDb runs
                // again.
                if (!isKeyInRightOrder(sortKey)) {
                    Log2.debug(TAG, "update: sortKey cannot be appended to the list. Skipping");
                } else {
                    Log2.debug(TAG, "update: append to the list.");
                    mDataList.add(value);
                    // The index is recorded before mLastKey moves: a list of 4 gets the new item
                    // at index 4 and the map entry key to 4.
                    mKeyToListIndexMap.put(sortKey, mDataList.size() - 1);
                    mLastKey = sortKey;

                    if (mUpdateCallback == null) {
                        Log2.error(TAG, "update callback null");
                    } else {
                        mUpdateCallback.listAppended(mDataList.size()-1);
                    }
                }
            }
        }

        // Only keys sorting after the last loaded key can be appended.
        private boolean isKeyInRightOrder(Object sortKey) {
            // A null mLastKey, as when nothing has loaded, accepts any key.
            return (mLastKey == null) || (mSorter.compare(sortKey, mLastKey) > 0);
        }
    }

    private void loadListFromDb(int initialSize) {
        Log2.debug(TAG, "loadListFromDb");

        Object startKey, endKey;
        // With loadFromLast the range is swapped and the query runs descending, so the limit picks
        // rows from the end; keys a to z with limit 3 return z, y, x.
        if (mLoadFromLast) {
            startKey = mSorter.startKey();
            endKey = mSorter.endKey();

            Object temp = startKey;
            startKey = endKey;
            endKey = temp;
        } else {
            startKey = mSorter.startKey();
            endKey = mSorter.endKey();
        }

        Query query = mDataStore.getCBDataBase().getView(mSorter.getCBSortView()).createQuery();
        query.setPrefetch(true);
        query.setStartKey(startKey);
        query.setEndKey(endKey);
        query.setDescending(mLoadFromLast);
        // The limit caps rows at initialSize, mapOnly skips any reduce, and prefetch makes
        // getDocumentProperties available on each row.
        query.setLimit(initialSize);
        query.setMapOnly(true);

        QueryEnumerator result;
        try {
            result = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // On query failure the current list and map are left unchanged and no callback fires.
            return;
        }

        int desiredSize = result.getCount();
        Log2.debug(TAG, "Number of db entries: " + desiredSize);
        int idx = 0;

        // A reload replaces everything. The list is pre-filled with nulls so that rows can be set
        // at any index when filling from the back.
        mDataList.clear();
        mKeyToListIndexMap.clear();
        mDataList.ensureCapacity(desiredSize);
        for (int count = 0; count < desiredSize; count++) {
            mDataList.add(null);
        }

        for (Iterator<QueryRow> it = result; it.hasNext(); ) {
            QueryRow row = it.next();
            Object key = row.getKey();
            T data= mDataStore.parseObject(row.getDocumentProperties());
            int listIndex = idx;
            // Descending rows are written from the end: with 3 rows, row 0 goes to index 2, row 1
            // to 1 and row 2 to 0, which leaves the list ascending.
            if (mLoadFromLast) {
                listIndex = result.getCount()-1-idx;
            }
            mDataList.set(listIndex, data);
            mKeyToListIndexMap.put(key, listIndex);
            // The row that lands at the last index sets mLastKey: the last row when ascending, the
            // first row when descending.
            if (listIndex == mDataList.size()-1) {
                mLastKey = key;
            }
            idx++;
        }

        Log2.debug(TAG, "loaded " + mDataList.size() + " entries from db. mLastKey: " + mLastKey);
    }

    public void ensureMinLoadedMessages(int minLoadedMessages) {
        // Only a shortfall triggers a reload, which reruns the full query with the larger limit
        // and rebuilds the list and map without any callback.
        if (mDataList.size() < minLoadedMessages) {
            loadListFromDb(minLoadedMessages);
        }
    }

}
