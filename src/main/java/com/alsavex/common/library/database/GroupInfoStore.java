/*
 * Stores GroupInfo records keyed by communication id, as a singleton DataStore. It is built on
 * Analytics.getContext(), so Analytics.init must run first.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Analytics;

/**
 * Groups keyed by their communication id.
 */
public class GroupInfoStore extends DataStore<GroupInfo> {
    private static GroupInfoStore sInstance;

    /** Returns null if the database could not be opened; a later call retries. */
    public static synchronized GroupInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GroupInfoStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private GroupInfoStore(Context context) {
        super(context, DatabaseType.GROUP_INFO_STORE, GroupInfo.class);
    }

    /**
     * No views are defined, so records are reached only by key or through getAll.
     */
    @Override
    protected void createViews() {
    }
}
