/*
 * Stores one Tags record per video docid and lets callers add conversation ids to either of its
 * two sets. Each add reads the record or starts a new one, merges the ids, and writes the whole
 * record back.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Analytics;

import java.util.Collection;

/**
 * Video tags keyed by the video's docid.
 */
public class TagsStore extends DataStore<Tags> {
    private static TagsStore sInstance;

    /** Returns null if the database could not be opened; a later call retries. */
    public static synchronized TagsStore getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagsStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private TagsStore(Context context) {
        super(context, DatabaseType.TAGS_STORE, Tags.class);
    }

    /**
     * No views are needed because every lookup here is by docid.
     */
    @Override
    protected void createViews() {
    }

    /** Records that the video was shared to these conversations. */
    public synchronized void addSharedToTags(String videoDocid, Collection<String> communicationIds) {
        // The read, merge and write run under this store's lock, so two adds here for the same
        // docid cannot overwrite each other's ids.
        Tags tags = getOrCreate(videoDocid);
        tags.sharedTo.addAll(communicationIds);
        update(videoDocid, tags);
    }

    /** Records that the video came from these conversations. */
    public synchronized void addSharedFromTags(String videoDocid, Collection<String> communicationIds) {
        Tags tags = getOrCreate(videoDocid);
        tags.sharedFrom.addAll(communicationIds);
        update(videoDocid, tags);
    }

    /**
     * A video with no record yet gets an empty Tags carrying its docid, so the first add creates
     * the record.
     */
    private Tags getOrCreate(String videoDocid) {
        Tags tags = get(videoDocid);
        return tags == null ? new Tags(videoDocid) : tags;
    }
}
