/*
 * Describes one S3 transfer: endpoint, bucket, object key, local file and direction, plus a
 * transfer utility id that the field constructor leaves null. getKey joins five of these fields,
 * but not the id, into the string that identifies the record.
 */
package com.alsavex.messenger.data;

import com.alsavex.messenger.social.TransferType;

public class S3TransferInfo {
    public Integer s3TransferUtilityId;
    public String s3Endpoint;
    public String bucketName;
    public String objectKey;
    public String localFilePath;
    public TransferType transferType;

    /**
     * Fields are joined with colons in the order path, endpoint, bucket, object, type. A null
     * transferType throws, while any other null field appears as "null".
     */
    public static String getKey(String s3Endpoint, String bucketName, String objectKey, String localFilePath, TransferType transferType) {
        return localFilePath + ":" + s3Endpoint + ":" + bucketName + ":" + objectKey + ":" + transferType.toString();
    }

    public S3TransferInfo() {
    }

    public S3TransferInfo(String s3Endpoint, String bucketName, String objectKey, String localFilePath, TransferType transferType) {
        this.s3Endpoint = s3Endpoint;
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.localFilePath = localFilePath;
        this.transferType = transferType;
    }

    public String getKey() {
        return getKey(s3Endpoint, bucketName, objectKey, localFilePath, transferType);
    }
}
