/*
 * Process-wide store of S3TransferInfo records on the shared DataStore base, created lazily from
 * the Analytics context; it defines no extra views.
 */
package com.alsavex.messenger.data;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.DatabaseType;

public class S3TransferInfoStore extends DataStore<S3TransferInfo> {
    private static S3TransferInfoStore sInstance;

    public static synchronized S3TransferInfoStore getInstance() {
        // If the database handle is null the new instance is dropped, so this call returns null
        // and a later call tries again.
        if (sInstance == null) {
            sInstance = new S3TransferInfoStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private S3TransferInfoStore(Context context) {
        super(context, DatabaseType.S3_TRANSFER_INFO_STORE, S3TransferInfo.class);
    }

    @Override
    protected void createViews() {
    }
}
