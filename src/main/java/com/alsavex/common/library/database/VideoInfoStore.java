/*
 * Stores VideoInfo records by docid and keeps a Couchbase Lite view that indexes them by file
 * path. createViews registers the view's map function. searchDocumentsFromPath queries that view
 * for one exact path and turns each row's document back into a VideoInfo.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Video records keyed by docid; the view kFilePathView finds them by file path.
 */
public class VideoInfoStore extends DataStore<VideoInfo> {
    private static final String kFilePathView = "kFilePathView";

    private static VideoInfoStore sInstance;

    /** Returns null if the database could not be opened; a later call retries. */
    public static synchronized VideoInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoInfoStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private VideoInfoStore(Context context) {
        super(context, DatabaseType.VIDEO_INFO_STORE, VideoInfo.class);
    }

    @Override
    protected void createViews() {
        // The "1" is the map version: Couchbase Lite rebuilds the index only when it changes, so
        // it must change whenever this map function does.
        mCBDataBase.getView(kFilePathView).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                VideoInfo video = parseObject(document);
                // Records with no file path are left out of the index, so no path search can find
                // them.
                if (video.filePath != null) {
                    emitter.emit(video.filePath, null);
                }
            }
        }, "1");
    }

    /** The records of this file; empty when there are none or the query fails. */
    public List<VideoInfo> searchDocumentsFromPath(String filePath) {
        List<VideoInfo> videos = new ArrayList<>();
        Query query = mCBDataBase.getView(kFilePathView).createQuery();
        // Equal start and end keys match exactly this path; several records may share one path,
        // which is why a list is returned.
        query.setStartKey(filePath);
        query.setEndKey(filePath);
        // Prefetch makes each row carry its document's properties, which getDocumentProperties
        // then reads.
        query.setPrefetch(true);
        try {
            for (QueryEnumerator rows = query.run(); rows.hasNext(); ) {
                videos.add(parseObject(rows.next().getDocumentProperties()));
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return videos;
    }
}
