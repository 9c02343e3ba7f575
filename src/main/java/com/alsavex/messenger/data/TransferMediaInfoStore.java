/*
 * Singleton DataStore of TransferMediaInfo records. Its methods take a local document id and a
 * transfer type and build the composite key themselves. The two update methods read the stored
 * record, change some fields and write the whole record back.
 */
package com.alsavex.messenger.data;

import android.content.Context;

import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.DatabaseType;
import com.alsavex.messenger.social.TransferType;

public class TransferMediaInfoStore extends DataStore<TransferMediaInfo> {
    private static TransferMediaInfoStore sInstance;

    public static synchronized TransferMediaInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TransferMediaInfoStore(context);
            // A null database handle drops the instance, so getInstance returns null and retries
            // on the next call.
            if (sInstance.getCBDataBase() == null)
                sInstance = null;
        }
        return sInstance;
    }

    private TransferMediaInfoStore(Context context) {
        super(context, DatabaseType.TRANSFER_MEDIA_INFO_STORE, TransferMediaInfo.class);
    }

    @Override
    protected void createViews() {
    }

    public TransferMediaInfo get(String localDocid, TransferType transferType) {
        return get(TransferMediaInfo.getKey(localDocid, transferType));
    }

    public void remove(String localDocid, TransferType transferType) {
        remove(TransferMediaInfo.getKey(localDocid, transferType));
    }

    public void updateStatus(String localDocid, TransferType transferType, TransferMediaInfo.Status status) {
        String key = TransferMediaInfo.getKey(localDocid, transferType);
        // A record must already exist under this key; every other stored field is written back
        // exactly as it was read.
        TransferMediaInfo transferMediaInfo = get(key);
        transferMediaInfo.status = status;
        update(key, transferMediaInfo);
    }

    public void updateTransferProgress(String localDocid, TransferType transferType, long bytesCurrent, long bytesTotal) {
        String key = TransferMediaInfo.getKey(localDocid, transferType);
        // Only the two byte counters change. With 400 of 1000 bytes sent, both values are stored
        // as given, and no percentage is computed here.
        TransferMediaInfo transferMediaInfo = get(key);
        transferMediaInfo.transferBytesCurrent = bytesCurrent;
        transferMediaInfo.transferBytesTotal = bytesTotal;
        update(key, transferMediaInfo);
    }
}
