/*
 * Serves as the generic base for the app's record stores, where each subclass gets its own
 * Couchbase Lite database and all stores share one Manager. Records pass through JsonUtils' mapper
 * between T and a document's property map. Reads parse documents back into T. Writes go through
 * write, which saves a new revision and then hands the saved record to weakly held callbacks on
 * the main thread. Subclass singletons check getCBDataBase() after construction, because a failed
 * open leaves mCBDataBase null.
 */
package com.alsavex.common.library.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.JavaContext;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.SavedRevision;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records of type T kept as JSON documents in one Couchbase Lite database, under the caller's key
 * as document id. Subclasses define their views in createViews().
 */
public abstract class DataStore<T> {
    /**
     * Called after every update with the stored object. Callbacks run on the main thread (directly
     * when the write happens there), so list views built from them change where the UI reads them.
     */
    public interface UpdateCallback<T> {
        void updated(String key, T value);
    }

    private static Manager sManager;

    /**
     * This field is not static, so it takes the subclass's simple name and log lines name the
     * concrete store.
     */
    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected Database mCBDataBase;
    private final Class<T> mClass;
    // Held weakly: a Conversation keeps its list view, and the store must not keep the Conversation.
    private final List<WeakReference<UpdateCallback<T>>> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * The handler is bound to the main looper, so callbacks posted from worker threads run there.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Leaves mCBDataBase null when the database cannot be opened; createViews() runs only when it
     * opened.
     */
    protected DataStore(Context context, DatabaseType type, Class<T> clazz) {
        mContext = context;
        mClass = clazz;
        try {
            // Each DatabaseType gives a separate database name, so stores never share documents.
            mCBDataBase = getManager(context).getDatabase(type.getDatabaseName());
        } catch (Exception e) {
            Log2.error(TAG, "Cannot open database " + type, e);
            return;
        }
        // This runs from the base constructor, before the subclass's field initializers and
        // constructor body, so createViews may rely only on mCBDataBase and other base state.
        createViews();
    }

    // One manager for all stores, rooted in the app's files folder.
    private static synchronized Manager getManager(Context context) throws Exception {
        if (sManager == null) {
            final File root = context.getFilesDir();
            // The root directory is fixed to getFilesDir() of the first context passed here; later
            // contexts reuse the same Manager and do not move it.
            sManager = new Manager(new JavaContext("cblite") {
                @Override
                public File getRootDirectory() {
                    return root;
                }
            }, Manager.DEFAULT_OPTIONS);
        }
        return sManager;
    }

    protected abstract void createViews();

    public Database getCBDataBase() {
        return mCBDataBase;
    }

    /** Couchbase's own fields such as _id and _rev are ignored. */
    public T parseObject(Map<String, Object> properties) {
        return JsonUtils.getMapper().convertValue(properties, mClass);
    }

    public boolean has(String key) {
        // getExistingDocument does not create a document, so this check writes nothing.
        return mCBDataBase.getExistingDocument(key) != null;
    }

    /** Returns null when no record is stored under the key. */
    public T get(String key) {
        Document document = mCBDataBase.getExistingDocument(key);
        return document == null ? null : parseObject(document.getProperties());
    }

    /** Stores the whole object under the key, replacing what was there. */
    public void update(String key, T value) {
        // With replace set, write starts from an empty map, so stored properties absent from the
        // object's map are dropped.
        write(key, toMap(value), true);
    }

    /** Merges the given properties into the stored record; the other fields keep their values. */
    public void update(String key, Map<String, Object> properties) {
        // The map also passes through the mapper, so its values are stored in the same JSON form
        // as an object's fields.
        write(key, toMap(properties), false);
    }

    private Map<String, Object> toMap(Object value) {
        return JsonUtils.getMapper().convertValue(value, Map.class);
    }

    private void write(final String key, final Map<String, Object> properties, final boolean replace) {
        SavedRevision saved;
        try {
            // getDocument creates the document when the key is new. Couchbase Lite runs the lambda
            // again on a revision conflict, so the lambda must build only from the revision it is
            // given.
            saved = mCBDataBase.getDocument(key).update(revision -> {
                // Merge mode starts from the current user properties, so fields not given keep
                // their stored values; for example, a stored {phoneNumber, displayName} merged
                // with {isRegisteredUser: true} keeps all three fields.
                Map<String, Object> merged = replace ? new HashMap<String, Object>() : revision.getUserProperties();
                merged.putAll(properties);
                revision.setUserProperties(merged);
                return true;
            });
        } catch (CouchbaseLiteException e) {
            Log2.error(TAG, "update failed for key: " + key, e);
            return;
        }
        // Listeners get the record as saved, parsed back from the new revision, not the caller's
        // input.
        notifyUpdated(key, parseObject(saved.getProperties()));
    }

    private void notifyUpdated(final String key, final T value) {
        // Off the main thread, the call is posted and re-enters here on the main thread, so
        // callbacks always run there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> notifyUpdated(key, value));
            return;
        }
        for (WeakReference<UpdateCallback<T>> ref : mCallbacks) {
            UpdateCallback<T> callback = ref.get();
            if (callback == null) {
                // CopyOnWriteArrayList allows removing the entries of collected callbacks during
                // the loop, because the loop walks a snapshot.
                mCallbacks.remove(ref);
            } else {
                callback.updated(key, value);
            }
        }
    }

    /** Removing an absent key does nothing. Listeners are not told of removals. */
    public void remove(String key) {
        Document document = mCBDataBase.getExistingDocument(key);
        try {
            // A key with no document is skipped without error.
            if (document != null) {
                document.delete();
            }
        } catch (CouchbaseLiteException e) {
            Log2.error(TAG, "remove failed for key: " + key, e);
        }
    }

    /** All records, in a list the caller may change. */
    public List<T> getAll() {
        List<T> all = new ArrayList<>();
        Query query = mCBDataBase.createAllDocumentsQuery();
        // Prefetch makes each row carry its document, so the loop parses without separate reads.
        query.setPrefetch(true);
        try {
            for (QueryEnumerator rows = query.run(); rows.hasNext(); ) {
                all.add(parseObject(rows.next().getDocumentProperties()));
            }
        } catch (CouchbaseLiteException e) {
            // On failure, the records read so far are returned, possibly none.
            Log2.error(TAG, "getAll failed", e);
        }
        return all;
    }

    public void compact() {
        try {
            // Compaction frees space held by old revisions, and a failure is only logged.
            mCBDataBase.compact();
        } catch (CouchbaseLiteException e) {
            Log2.error(TAG, "compact failed", e);
        }
    }

    /** Runs the named view; rows come in descending key order when descending is set. Null on failure. */
    public QueryEnumerator getQueryEnumeratorForView(String viewName, boolean descending) {
        Query query = mCBDataBase.getView(viewName).createQuery();
        query.setDescending(descending);
        try {
            return query.run();
        } catch (CouchbaseLiteException e) {
            Log2.error(TAG, "query failed for view: " + viewName, e);
            // Callers must check for null before iterating over the result.
            return null;
        }
    }

    /** Records are stored under their keys unchanged, so a document id is the caller's key. */
    public String getExternalKey(String documentId) {
        return documentId;
    }

    public void addUpdateCallback(UpdateCallback<T> callback) {
        // Only a weak reference is held, so the caller must keep its own reference or the callback
        // is dropped once collected. Adding the same callback twice makes it run twice.
        mCallbacks.add(new WeakReference<>(callback));
    }
}
