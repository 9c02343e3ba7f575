/*
 * Runs S3 uploads and downloads as RxJava Observables of S3TransferUpdate events. uploadObject and
 * downloadObject wrap their parameters in an OnSubscribe, which on each subscription calls
 * invokeUpload or invokeDownload. These build a fresh S3 client and TransferUtility, then
 * getOrCreateTransferObserver resumes a transfer whose id was saved in the S3TransferInfoStore
 * singleton, or starts a new one and saves its id. A listener from createTransferListener turns
 * the transfer's callbacks into onNext, onCompleted and onError calls, and removes the saved entry
 * on completion or error.
 */
package com.alsavex.messenger.utils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.AmazonS3Client;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.messenger.data.S3TransferInfo;
import com.alsavex.messenger.data.S3TransferInfoStore;
import com.alsavex.messenger.rx.ObjectCollector;
import com.alsavex.messenger.social.TransferType;

import java.io.File;

import junit.framework.Assert;

import rx.Observable;
import rx.Subscriber;

public class S3Utils {
    private static final String logTag = S3Utils.class.getSimpleName();

    /**
     * Returns a cold Observable: no transfer starts until something subscribes, and each
     * subscription repeats the client setup, the store lookup and the start or resume.
     */
    public static Observable<S3TransferUpdate> uploadObject(final ObjectCollector rxHelper,
                                                            final BasicSessionCredentials credentials,
                                                            final String s3Endpoint,
                                                            final String bucketName,
                                                            final String objectKey,
                                                            final String filePath) {
        Observable.OnSubscribe<S3TransferUpdate> onSubscribe = UploadOnSubscribe.create(
                rxHelper, credentials, s3Endpoint, bucketName, objectKey, filePath);
        return Observable.create(onSubscribe);
    }

    /**
     * Package-level entry point used by UploadOnSubscribe; it only forwards to the private worker
     * below.
     */
    static void invokeUpload(final ObjectCollector rxHelper,
                             final BasicSessionCredentials credentials,
                             final String s3Endpoint,
                             final String bucketName,
                             final String objectKey,
                             final String filePath,
                             final Subscriber<? super S3TransferUpdate> subscriber) {
        uploadObjectForSubscriber(rxHelper, credentials, s3Endpoint, bucketName, objectKey, filePath,
                subscriber);
    }

    /**
     * The transfer is started or resumed inside getOrCreateTransferObserver, with the listener that
     * forwards its state and progress changes to the subscriber, so even a quick transfer's
     * completion reaches it.
     */
    private static void uploadObjectForSubscriber(final ObjectCollector rxHelper,
                                                 final BasicSessionCredentials credentials,
                                                 final String s3Endpoint,
                                                 final String bucketName,
                                                 final String objectKey,
                                                 final String filePath,
                                                 final Subscriber<? super S3TransferUpdate> subscriber) {

        Log2.debug(logTag, "uploadObjectForSubscriber: s3Endpoint: " + s3Endpoint +
                    ", bucketName: " + bucketName + ", objectKey: " + objectKey + ", filePath: " + filePath);

        // Each call builds its own client from the given session credentials and points it at
        // s3Endpoint. The TransferUtility is then built on that client with the app context taken
        // from Analytics.
        AmazonS3 s3Client = createS3Client(credentials);
        s3Client.setEndpoint(s3Endpoint);
        final TransferUtility transferUtility = new TransferUtility(s3Client,
                Analytics.getAppContext());
        TransferObserver observer = getOrCreateTransferObserver(transferUtility, TransferType.UPLOAD, s3Endpoint,
                bucketName, objectKey, filePath,
                createTransferListener(s3Endpoint, bucketName, objectKey, filePath, TransferType.UPLOAD, subscriber));

        // Both objects are registered with the caller's rxHelper only after the transfer has
        // already been started or resumed above.
        rxHelper.add(s3Client);
        rxHelper.add(observer);

        Log2.debug(logTag, "uploadObject: starting upload of filePath: " + filePath + " to bucketName: "
                    + bucketName + ", objectKey: " + objectKey);
    }

    /**
     * Mirror of uploadObject for downloads: the object is written to filePath once a subscriber
     * subscribes.
     */
    public static Observable<S3TransferUpdate> downloadObject(final ObjectCollector rxHelper,
                                                            final BasicSessionCredentials credentials,
                                                            final String s3Endpoint,
                                                            final String bucketName,
                                                            final String objectKey,
                                                            final String filePath) {
        Observable.OnSubscribe<S3TransferUpdate> onSubscribe = DownloadOnSubscribe.create(
                rxHelper, credentials, s3Endpoint, bucketName, objectKey, filePath);
        return Observable.create(onSubscribe);
    }

    /**
     * Package-level entry point used by DownloadOnSubscribe; it only forwards to the private
     * worker below.
     */
    static void invokeDownload(final ObjectCollector rxHelper,
                               final BasicSessionCredentials credentials,
                               final String s3Endpoint,
                               final String bucketName,
                               final String objectKey,
                               final String filePath,
                               final Subscriber<? super S3TransferUpdate> subscriber) {
        downloadObjectForSubscriber(rxHelper, credentials, s3Endpoint, bucketName, objectKey, filePath,
                subscriber);
    }

    /**
     * Same steps as uploadObjectForSubscriber but with TransferType.DOWNLOAD. Because the type is
     * part of the store key, a download and an upload of the same bucket, key and path are saved
     * and resumed separately.
     */
    private static void downloadObjectForSubscriber(final ObjectCollector rxHelper,
                                                    final BasicSessionCredentials credentials,
                                                    final String s3Endpoint,
                                                    final String bucketName,
                                                    final String objectKey,
                                                    final String filePath,
                                                    final Subscriber<? super S3TransferUpdate> subscriber) {

        Log2.debug(logTag, "downloadObjectForSubscriber: s3Endpoint: " + s3Endpoint +
                ", bucketName: " + bucketName + ", objectKey: " + objectKey + ", filePath: " + filePath);

        AmazonS3 s3Client = createS3Client(credentials);
        s3Client.setEndpoint(s3Endpoint);
        final TransferUtility transferUtility = new TransferUtility(s3Client,
                Analytics.getAppContext());
        TransferObserver observer = getOrCreateTransferObserver(transferUtility, TransferType.DOWNLOAD,
                s3Endpoint, bucketName, objectKey, filePath, createTransferListener(s3Endpoint, bucketName,
                        objectKey, filePath, TransferType.DOWNLOAD, subscriber));

        rxHelper.add(s3Client);
        rxHelper.add(observer);

        Log2.debug(logTag, "downloadObject: starting download of bucketName: "
                + bucketName + ", objectKey: " + objectKey + " to filePath: " + filePath);
    }

    /**
     * Returns the observer for a transfer with these parameters, reusing a saved one when
     * possible. The store key is built from endpoint, bucket, object key, file path and type, so a
     * change in any of them starts a new transfer. Example: a saved id of 7 whose resumed state is
     * IN_PROGRESS gets the new listener and is returned. If its state is COMPLETED, FAILED or
     * CANCELED, or the saved id is -1, the entry is removed and a new transfer is started and
     * saved under its own id.
     */
    private static TransferObserver getOrCreateTransferObserver(TransferUtility transferUtility,
                                                                TransferType transferType,
                                                                String s3Endpoint,
                                                                String bucketName,
                                                                String objectKey,
                                                                String filePath,
                                                                TransferListener listener) {

        TransferObserver observer;
        S3TransferInfoStore s3TransferInfoStore = S3TransferInfoStore.getInstance();

        S3TransferInfo s3TransferInfo = s3TransferInfoStore.get(
                S3TransferInfo.getKey(s3Endpoint, bucketName, objectKey, filePath, transferType));

        // An entry whose id is null is treated like no entry: nothing is removed, and the code
        // falls through to starting a new transfer.
        if (s3TransferInfo != null && s3TransferInfo.s3TransferUtilityId != null) {
            if (s3TransferInfo.s3TransferUtilityId == -1) {
                Log2.severe(logTag, "s3TransferUtilityId -1 in saved transferInfo. " +
                        "s3Endpoint: " + s3Endpoint + ", bucketName: " + bucketName +
                        ", objectKey: " + objectKey + ", filePath: " + filePath);

                // We don't have a valid utility id. Delete and create new below.
                clearTransferInfo(s3Endpoint, bucketName, objectKey, filePath, transferType);
            } else {
                Log2.debug(logTag, "Resuming old transfer task. s3TransferInfo: "
                            + s3TransferInfo);
                // The state is read right after resuming because a saved id may belong to a
                // transfer that has already ended. resume is given no listener, unlike upload and
                // download, so the listener is attached only on the branch that keeps the resumed
                // observer.
                observer = transferUtility.resume(s3TransferInfo.s3TransferUtilityId);
                TransferState resumedState = observer.getState();
                Log2.debug(logTag, "resumed TransferState: " + resumedState);
                // Only these three states count as ended; any other state keeps the resumed
                // transfer.
                if (resumedState.equals(TransferState.COMPLETED) ||
                        resumedState.equals(TransferState.FAILED) ||
                        resumedState.equals(TransferState.CANCELED)) {
                    Log2.debug(logTag, "State is not resumeable. Skip.");
                    // Can't resume these states. Delete and create new below.
                    clearTransferInfo(s3Endpoint, bucketName, objectKey, filePath, transferType);
                } else {
                    // We can resume. We are done. Return resumed TransferObserver.
                    observer.setTransferListener(listener);
                    return observer;
                }
            }
        }

        // Start a new transfer task.
        observer = createTransferObserver(transferUtility, transferType, bucketName,
                objectKey, filePath, listener);
        // An id of -1 is logged and not saved, so the next call with the same parameters starts
        // another new transfer. The observer is still returned, with its listener attached.
        if (observer.getId() == -1) {
            Log2.severe(logTag, "s3 TransferObserver id -1. " +
                        "s3Endpoint: " + s3Endpoint + ", bucketName: " + bucketName +
                        ", objectKey: " + objectKey + ", filePath: " + filePath);
        } else {
            s3TransferInfo = new S3TransferInfo(s3Endpoint, bucketName, objectKey,
                    filePath, transferType);
            // This id is what a later call with the same parameters passes to
            // transferUtility.resume.
            s3TransferInfo.s3TransferUtilityId = observer.getId();
            s3TransferInfoStore.update(s3TransferInfo.getKey(), s3TransferInfo);
        }

        return observer;
    }

    private static TransferObserver createTransferObserver(TransferUtility transferUtility,
                                                           TransferType transferType,
                                                            String bucketName,
                                                           String objectKey,
                                                           String filePath,
                                                           TransferListener listener) {

        TransferObserver observer;
        // upload is given an empty ObjectMetadata, so this code sets no extra object metadata.
        if (transferType.equals(TransferType.UPLOAD)) {
            observer = transferUtility.upload(bucketName, objectKey, new File(filePath), new ObjectMetadata(), null, listener);
        } else {
            // Any type other than UPLOAD must be DOWNLOAD; junit's assertEquals throws
            // AssertionFailedError otherwise, before any transfer starts.
            Assert.assertEquals(transferType, TransferType.DOWNLOAD);
            observer = transferUtility.download(bucketName, objectKey, new File(filePath), listener);
        }

        return observer;
    }

    private static TransferListener createTransferListener(final String s3Endpoint,
                                                           final String bucketName,
                                                           final String objectKey,
                                                           final String filePath,
                                                           final TransferType transferType,
                                                           final Subscriber<? super S3TransferUpdate> subscriber) {
        // The id passed to each callback is only logged; every update is tagged with the bucket,
        // key and path captured here.
        return new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log2.debug(logTag, "onStateChanged: id: " + id +
                        ", state: " + state);

                // Once the subscriber has unsubscribed, state changes are dropped, and so is the
                // COMPLETED handling below.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(S3TransferUpdate.fromStateChange(bucketName, objectKey,
                            filePath, state));

                    // The subscriber first receives the COMPLETED state update, then the store
                    // entry is removed, then the stream completes. Removing the entry means a
                    // later call with the same parameters starts a new transfer instead of looking
                    // this one up.
                    if (state.equals(TransferState.COMPLETED)) {
                        clearStoredInfo();
                        subscriber.onCompleted();
                    }

                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log2.debug(logTag, "onProgressChanged: id: " + id +
                        ", bytesCurrent: " + bytesCurrent + ", bytesTotal: " + bytesTotal);

                // Progress goes out as raw byte counts with no percentage computed. For example,
                // 512 of 2048 bytes arrives as bytesCurrent 512 and bytesTotal 2048.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(S3TransferUpdate.fromProgress(bucketName, objectKey,
                            filePath, bytesCurrent, bytesTotal));
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log2.error(logTag, "onError: id: " + id +
                        ", error: " + ex.getMessage());
                // The entry is cleared before the error is forwarded, so a retry with the same
                // parameters starts a new transfer.
                clearStoredInfo();
                subscriber.onError(ex);
            }

            // Uses the same five values as the lookup, so it removes the entry this transfer was
            // saved or resumed under.
            private void clearStoredInfo() {
                clearTransferInfo(s3Endpoint, bucketName, objectKey, filePath, transferType);
            }
        };
    }

    /**
     * Removes the store entry keyed by these five values; the key is built the same way as in
     * getOrCreateTransferObserver.
     */
    private static void clearTransferInfo(String s3Endpoint,
                                          String bucketName,
                                          String objectKey,
                                          String filePath,
                                          TransferType transferType) {
        Log2.debug(logTag, "Clearing S3TransferInfoStore entry for objectKey: " + objectKey +
                ", filePath" + filePath);

        S3TransferInfoStore.getInstance().remove(
                S3TransferInfo.getKey(s3Endpoint, bucketName, objectKey, filePath, transferType));
    }

    /**
     * Builds a client with a default ClientConfiguration from the session credentials; callers set
     * the endpoint afterwards.
     */
    private static AmazonS3Client createS3Client(com.amazonaws.auth.BasicSessionCredentials credentials) {

        ClientConfiguration clientConfiguration = new ClientConfiguration();

        return new AmazonS3Client(credentials, clientConfiguration);
    }

    /**
     * One event in a transfer stream. A STATE_CHANGED update carries updatedState with both byte
     * counts null, and a PROGRESS_CHANGED update carries the byte counts with updatedState null.
     * Readers should branch on getUpdateType before reading either.
     */
    public static class S3TransferUpdate {
        public enum UpdateType {
            STATE_CHANGED,
            PROGRESS_CHANGED
        }

        /**
         * These fields have package access and no getters, so outside this package they are
         * visible only through toString.
         */
        String bucketName;
        String objectKey;
        String filePath;
        UpdateType updateType;
        // Present if UpdateType.STATE_CHANGED
        TransferState updatedState;
        // Present if UpdateType.PROGRESS_CHANGED
        Long bytesCurrent;
        Long bytesTotal;


        /**
         * Public, but the two factory methods below are what fill the fields consistently for each
         * update type.
         */
        public S3TransferUpdate(String bucketName, String objectKey, String filePath,
                                UpdateType updateType, TransferState updatedState,
                                Long bytesCurrent, Long bytesTotal) {
            this.bucketName = bucketName;
            this.objectKey = objectKey;
            this.filePath = filePath;
            this.updateType = updateType;
            this.updatedState = updatedState;
            this.bytesCurrent = bytesCurrent;
            this.bytesTotal = bytesTotal;
        }

        /**
         * Leaves both byte counts null.
         */
        public static S3TransferUpdate fromStateChange(String bucketName, String objectKey, String filePath,
                                                    TransferState updatedState) {
            return new S3TransferUpdate(bucketName, objectKey, filePath,
                    UpdateType.STATE_CHANGED, updatedState, null, null);
        }

        /**
         * Leaves updatedState null.
         */
        public static S3TransferUpdate fromProgress(String bucketName, String objectKey, String filePath,
                                                    Long bytesCurrent, Long bytesTotal) {
            return new S3TransferUpdate(bucketName, objectKey, filePath,
                    UpdateType.PROGRESS_CHANGED, null, bytesCurrent, bytesTotal);
        }

        public UpdateType getUpdateType() {
            return updateType;
        }

        public TransferState getUpdatedState() {
            return updatedState;
        }

        public Long getBytesTotal() {
            return bytesTotal;
        }

        public Long getBytesCurrent() {
            return bytesCurrent;
        }

        /**
         * Lists every field for logging; fields that are null print as "null".
         */
        @Override
        public String toString() {
            return "updateType: " + updateType +
                    ", updatedState: " + updatedState +
                    ", bytesCurrent: " + bytesCurrent +
                    ", bytesTotal: " + bytesTotal +
                    ", bucketName: " + bucketName +
                    ", objectKey: " + objectKey +
                    ", filePath: " + filePath;
        }
    }
}
