/*
 * Tracks one media transfer for a local document: its direction, local file, a second docid, a
 * status and byte progress. Records are keyed by local document id plus transfer type, so each
 * document has one record per transfer type.
 */
package com.alsavex.messenger.data;

import com.alsavex.messenger.social.TransferType;

public class TransferMediaInfo {
    public enum Status {
        NONE,
        UPLOADING,
        UPLOADED,
        DOWNLOADING,
        DOWNLOADED
    }

    public String localDocid;
    public TransferType transferType;
    public String localFilePath;
    public String docid;

    public Status status;

    public Long transferBytesCurrent;
    public Long transferBytesTotal;

    /**
     * For local id "m1" the key is "m1:" followed by transferType.toString(); a null transferType
     * throws.
     */
    public static String getKey(String localDocid, TransferType transferType) {
        return localDocid + ":" + transferType.toString();
    }

    public TransferMediaInfo() {
    }

    public TransferMediaInfo(String localDocid, TransferType transferType, String localFilePath, String docid, Status status) {
        this.localDocid = localDocid;
        this.transferType = transferType;
        this.localFilePath = localFilePath;
        this.docid = docid;
        this.status = status;
    }

    public String getKey() {
        return getKey(localDocid, transferType);
    }
}
