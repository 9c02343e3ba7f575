/*
 * Keeps TaskInfo records in a DataStore and registers one Couchbase Lite view that indexes every
 * task whose stage is not STAGE_COMPLETE. The singleton is created on the first getInstance call.
 * getIncompleteTasks runs a query on that view and maps each matching document id through
 * getExternalKey.
 */
package com.alsavex.messenger.data;

import android.content.Context;

import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.DatabaseType;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskInfoStore extends DataStore<TaskInfo> {
    public final static String kIncompleteTasksViews = "kIncompleteTasksView";

    private static TaskInfoStore sInstance;

    public static synchronized TaskInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TaskInfoStore(context);
            // A null database handle discards the instance, so null is returned and the next call
            // retries.
            if (sInstance.getCBDataBase() == null)
                sInstance = null;
        }
        return sInstance;
    }

    private TaskInfoStore(Context context) {
        super(context, DatabaseType.TASK_INFO_STORE, TaskInfo.class);
    }

    @Override
    protected void createViews() {
        createIncompleteTasksView();
    }

    private void createIncompleteTasksView() {
        com.couchbase.lite.View view = mCBDataBase.getView(kIncompleteTasksViews);
        // Couchbase Lite rebuilds the index only when the version string passed with the map
        // changes, so bump it whenever this map logic changes.
        view.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                TaskInfo task_info = parseObject(map);
                // A null stage also passes this test, so such tasks count as incomplete. Only the
                // document id is used later, so the emitted key is fixed and the value is null.
                if (task_info.stage != TaskInfo.Stage.STAGE_COMPLETE) {
                    emitter.emit("dummy", null);
                }
            }
        }, "2");
    }

    public List<String> getIncompleteTasks() {
        QueryEnumerator queryRows;
        com.couchbase.lite.View view = getCBDataBase().getView(kIncompleteTasksViews);
        Query query = view.createQuery();
        try {
            queryRows = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // Callers must handle null here; it is distinct from the empty list returned when no
            // task is incomplete.
            return null;
        }

        List<String> docids = new ArrayList<>();
        while (queryRows.hasNext()) {
            docids.add(getExternalKey(queryRows.next().getDocumentId()));
        }
        return docids;
    }
}
