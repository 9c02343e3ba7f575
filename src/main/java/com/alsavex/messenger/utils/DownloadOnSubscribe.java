/*
 * Adapts a single S3 download to RxJava. Each instance keeps the parameters of one download of
 * bucketName/objectKey into filePath. Each time a subscriber subscribes, it passes them with that
 * subscriber to S3Utils.invokeDownload, which starts or resumes the transfer and sends
 * S3TransferUpdate events to it. The constructor is private, so instances come only from create.
 */
package com.alsavex.messenger.utils;

import com.amazonaws.auth.BasicSessionCredentials;
import com.alsavex.messenger.rx.ObjectCollector;

import rx.Observable;
import rx.Subscriber;

/**
 * Implements the raw OnSubscribe type, so call receives a plain Object and casts it itself.
 */
final class DownloadOnSubscribe implements Observable.OnSubscribe {
    private final ObjectCollector rxHelper;
    private final BasicSessionCredentials credentials;
    private final String s3Endpoint;
    private final String bucketName;
    private final String objectKey;
    private final String filePath;

    private DownloadOnSubscribe(ObjectCollector rxHelper,
                               BasicSessionCredentials credentials,
                               String s3Endpoint,
                               String bucketName,
                               String objectKey,
                               String filePath) {
        this.rxHelper = rxHelper;
        this.credentials = credentials;
        this.s3Endpoint = s3Endpoint;
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.filePath = filePath;
    }

    public static Observable.OnSubscribe create(ObjectCollector rxHelper,
                                                BasicSessionCredentials credentials,
                                                String s3Endpoint,
                                                String bucketName,
                                                String objectKey,
                                                String filePath) {
        return new DownloadOnSubscribe(rxHelper, credentials, s3Endpoint, bucketName, objectKey, filePath);
    }

    @Override
    public void call(Object subscriberObj) {

        // Observable.create hands each new Subscriber to call, and the Observable built in S3Utils
        // emits S3TransferUpdate, so this unchecked cast matches. Every subscription runs this
        // again and does its own store lookup or transfer start.
        @SuppressWarnings("unchecked")
        Subscriber<? super S3Utils.S3TransferUpdate> s =
                (Subscriber<? super S3Utils.S3TransferUpdate>) subscriberObj;

        S3Utils.invokeDownload(rxHelper, credentials, s3Endpoint, bucketName, objectKey, filePath, s);
    }
}
