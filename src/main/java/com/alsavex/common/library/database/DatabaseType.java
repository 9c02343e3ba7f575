/*
 * Names the Couchbase Lite database each store opens. getDatabaseName lower-cases the constant, so
 * VIDEO_INFO_STORE opens video_info_store, and renaming a constant changes which database is
 * opened.
 */
package com.alsavex.common.library.database;

import java.util.Locale;

/**
 * One Couchbase Lite database per store, so a view's map function sees only that store's records.
 */
public enum DatabaseType {
    MESSAGE_STORE,
    S3_TRANSFER_INFO_STORE,
    TASK_INFO_STORE,
    TRANSFER_MEDIA_INFO_STORE,
    CONTACTS_INFO_STORE,
    CONVERSATION_INFO_STORE,
    GROUP_INFO_STORE,
    TRIP_INFO_STORE,
    VIDEO_INFO_STORE,
    TAGS_STORE;

    /** A legal database name: lower case letters, digits and underscores. */
    public String getDatabaseName() {
        return name().toLowerCase(Locale.US);
    }
}
