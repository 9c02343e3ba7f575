/*
 * Downloads the media attached to one stored message and keeps the message and transfer records in
 * step with the download. Both constructors reach initForMessage, which reads the message, builds
 * a file path prefix and prepares one source and one subscriber; createSource and
 * createSubscriber2 hand these back. The source first checks the Wi-Fi-only preference and then
 * switches to the backend download stream. The subscriber routes each backend update to a handler
 * that moves the message from DOWNLOADING to DOWNLOADED, records the file path and transfer
 * progress, and rolls the status back on error. The only persisted stage is STAGE_1, which holds
 * the message id.
 */
package com.alsavex.messenger.rx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MediaDirectory;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.utils.NetworkUtils;
import com.alsavex.common.library.video.MediaUtils;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.data.TransferMediaInfo;
import com.alsavex.messenger.data.TransferMediaInfoStore;
import com.alsavex.messenger.messaging.ChatBroadcaster;
import com.alsavex.messenger.messaging.DownloadMediaPreferences;
import com.alsavex.messenger.social.TransferType;
import com.alsavex.messenger.utils.S3Utils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Collections;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;

/**
 * Task to download media corresponding to a {@link com.alsavex.messenger.data.Message}.
 *
 * Resumable task. The states for the task are encoded into the {@link com.alsavex.messenger.data.TaskInfo}. The
 * persisted states are:
 * {Stage_1, messageId} : Media download attempt started.
 */
public class DownloadMediaTask extends ReplayObservableTask<Object> {
    private static final String TAG = DownloadMediaTask.class.getSimpleName();
    /**
     * Media document id taken from the message's media content; it is read when the download
     * stream is built and is stored in the transfer record.
     */
    String mediaDocId;
    private String messageId;

    /**
     * Assigned by the field initializer, so it is already set when either constructor body calls
     * initForMessage.
     */
    private Context context = Analytics.getAppContext();
    private MessageStore messageStore;
    private TransferMediaInfoStore transferMediaInfoStore;

    /**
     * Passed to the backend download call; a new one is made each time initForMessage runs.
     */
    private ObjectCollector request;
    private Observable<Object> observable;
    private Subscriber<Object> subscriber;
    /**
     * Set to STAGE_1 by initForMessage and copied into the TaskInfo by createTaskInfo.
     */
    private TaskInfo.Stage stage;


    /**
     * Initialize for new task.
     *
     * @param messageId id of the message whose media is downloaded
     */
    public DownloadMediaTask(String messageId) {
        transferMediaInfoStore = TransferMediaInfoStore.getInstance(context);
        initForMessage(messageId);
    }

    /**
     * Initialize for resuming from a checkpoint.
     *
     * @param taskInfo {@link TaskInfo} for resuming.
     */
    public DownloadMediaTask(TaskInfo taskInfo) {
        transferMediaInfoStore = TransferMediaInfoStore.getInstance(context);
        // The junit assertions throw AssertionFailedError for a null TaskInfo or one of another
        // type, before any state is read.
        Assert.assertNotNull(taskInfo);
        Assert.assertEquals(Task.TaskType.DOWNLOAD_MEDIA, taskInfo.type);

        try {
            Log2.info(TAG, taskInfo.toString());
            // The persisted state is a JSON object; any failure while reading or parsing it below
            // is caught and only logged.
            JsonNode stateJsonNode = JsonUtils.getMapper().readTree(taskInfo.serializedState);
            String messageId;
            // STAGE_1 is the only stage this task writes, so it is the only one restored; it
            // rebuilds everything from the message id, just as a new task does.
            switch (taskInfo.stage) {
                case STAGE_1:
                    messageId = JsonUtils.getMapper().treeToValue(stateJsonNode.path("messageId"), String.class);
                    initForMessage(messageId);
                    break;
            }
        } catch (Exception e) {
            Log2.exception(TAG, "Couldn't parse task. TaskInfo : " + taskInfo, e);
        }
    }

    @Override
    protected Task.TaskType getTaskType() {
        return Task.TaskType.DOWNLOAD_MEDIA;
    }

    @Override
    protected TaskInfo createTaskInfo() {
        // Example: for message id "m9" the state is a JSON object whose messageId is "m9", which
        // the resume constructor reads back.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.type = getTaskType();
        taskInfo.stage = stage;
        if (stage == TaskInfo.Stage.STAGE_1) {
            taskInfo.serializedState = serializeState(new String[]{"messageId"}, new Object[]{messageId});
        }
        return taskInfo;
    }

    /**
     * Returns the source built once by initForMessage rather than a new one per call.
     */
    @Override
    Observable<Object> createSource() {
        return observable;
    }

    @Override
    Subscriber<Object> createSubscriber2() {
        return subscriber;
    }

    /**
     * Loads the message from MessageStore, so the message must already be stored and its body must
     * decode to normal media content, or the lookup and the cast below fail.
     */
    private void initForMessage(String messageId) {
        stage = TaskInfo.Stage.STAGE_1;
        this.messageId = messageId;
        request = new ObjectCollector();

        messageStore = MessageStore.getInstance(context);
        Message message = messageStore.get(messageId);
        MessageBody.NormalMediaContent content = (MessageBody.NormalMediaContent) MessageBody.toContent(message.messageBody);

        // The prefix is built from the conversation id and the message id; the backend call
        // completes the file path and reports it back through a FilePathConstructedUpdate.
        String filePathPrefix = buildFilePathPrefix(message.conversationCommunicationId, messageId);
        Log2.debug(TAG, "messageId: " + messageId + ", filePathPrefix: " + filePathPrefix);

        mediaDocId = content.mediaDocid;

        observable = createDownloadObservable(filePathPrefix);
        subscriber = createDownloadSubscriber(messageId);
    }

    /**
     * Example: with video directory "/media/Videos", conversation "c1" and message "m9", the
     * prefix is "/media/Videos/video_c1-m9".
     */
    private String buildFilePathPrefix(String senderCommunicationId, String messageId) {
        String downloadDirectory = MediaDirectory.getVideoDirectory();
        Log2.debug(TAG, "downloadDirectory: " + downloadDirectory);
        return downloadDirectory + "/video_" + senderCommunicationId + "-" + messageId;
    }

    /**
     * The gate emits one null item only when downloading is allowed, and flatMap swaps that item
     * for the backend stream, so a refused download errors before any network work starts.
     */
    private Observable<Object> createDownloadObservable(String filePathPrefix) {
        return Observable.create(this::checkWifiAndStart).flatMap(
            o -> constructDownloadObservable(filePathPrefix, o));
    }

    /**
     * Reads the preference on every subscription, so a setting changed between retries takes
     * effect.
     */
    final void checkWifiAndStart(Subscriber subscriber) {
        boolean downloadOnWifiOnly = DownloadMediaPreferences.getDownloadOnWifiOnly();
        if (downloadOnWifiOnly && !NetworkUtils.isWifiConnected(context)) {
            Log2.debug(TAG, "Aborting download as downloadOnWifiOnly and not connected to wifi");
            subscriber.onError(new DownloadOnWifiOnlyException());
        } else {
            Log2.debug(TAG, "Starting download. downloadOnWifiOnly: " + downloadOnWifiOnly);
            subscriber.onNext(null);
            subscriber.onCompleted();
        }
    }

    /**
     * The gate's item is ignored; the download is driven by request, mediaDocId and the prefix.
     */
    final Observable constructDownloadObservable(String filePathPrefix, Object o) {
        return BackendUtils.constructDownloadMediaObservable(request, mediaDocId, filePathPrefix);
    }

    /**
     * Subscriber for the download media response observable from backend.
     */
    private Subscriber<Object> createDownloadSubscriber(final String messageId) {
        // transferKey and filePath start null and are filled when the backend reports the
        // constructed file path; later handlers and both terminal callbacks read them.
        return new Subscriber<Object>() {
            String transferKey;
            String filePath;
            @Override
            public void onCompleted() {
                Log2.debug(TAG, "download media completed");
                // Drops the in-progress transfer record on success; the completed-state update has
                // already set the message status to DOWNLOADED.
                transferMediaInfoStore.remove(transferKey, TransferType.DOWNLOAD);
                saveSharedTags();
                notifyCompleted();
            }

            @Override
            public void onNext(Object o) {
                // Update types other than these three are ignored.
                if (o instanceof Api.GetObjectResponse) {

                    handleGetObjectResponse((Api.GetObjectResponse) o);

                } else if (o instanceof BackendUtils.FilePathConstructedUpdate) {

                    handleFilePathConstructed((BackendUtils.FilePathConstructedUpdate) o);

                } else if (o instanceof S3Utils.S3TransferUpdate) {

                    handleS3TransferUpdate((S3Utils.S3TransferUpdate) o);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log2.error(TAG, "download media onError. e: " + e.getMessage());

                Message message = messageStore.get(messageId);
                Message.Status status = null;
                // Rolls back partial progress: STARTING_DOWNLOAD or DOWNLOADING becomes
                // STARTING_DOWNLOAD, DOWNLOADED is kept, and any other status maps to null and is
                // left alone. Example: an error while DOWNLOADING stores STARTING_DOWNLOAD.
                switch (message.messageStatus) {
                    case STARTING_DOWNLOAD:
                    case DOWNLOADING:
                        status = Message.Status.STARTING_DOWNLOAD;
                        break;
                    case DOWNLOADED:
                        status = Message.Status.DOWNLOADED;
                        break;
                }

                // Writes only when the status actually changes, so a message already at DOWNLOADED
                // or STARTING_DOWNLOAD causes no store update.
                if (status != null && !status.equals(message.messageStatus)) {
                    messageStore.updateMessageStatus(messageId, status);
                }

                // transferKey is still null here if the error came before a file path was
                // reported.
                transferMediaInfoStore.remove(transferKey, TransferType.DOWNLOAD);
                notifyError(e);
            }

            private void saveSharedTags() {
                Message message = messageStore.get(messageId);
                String tagFrom = message.conversationCommunicationId;
                // Tags the downloaded file, standardized by file name and time, as shared from the
                // message's conversation.
                String tagVideo = MediaUtils.getStandardizedMediaPath(filePath, MediaUtils.MediaCompareRule.FILE_NAME_AND_TIME);
                TagsStore.getsInstance(Analytics.getAppContext()).addSharedFromTags(tagVideo, Collections.singleton(tagFrom));
            }

            private void handleGetObjectResponse(Api.GetObjectResponse response) {
                Log2.debug(TAG, "handleGetObjectResponse. docid: " + response.docid);
                // The GetObjectResponse marks the start of the transfer, so the message moves to
                // DOWNLOADING here.
                messageStore.updateMessageStatus(messageId, Message.Status.DOWNLOADING);
            }

            private void handleFilePathConstructed(BackendUtils.FilePathConstructedUpdate update) {
                filePath = update.getFilePath();
                Log2.debug(TAG, "handleFilePathConstructedUpdate. filePath: " + filePath);

                // The path is saved into the message's media content, which is also where the
                // completed handler looks if filePath was never set.
                messageStore.updateNormalMediaContentFilePath(messageId, filePath);
                // The key is derived from the path with 0 as its second argument; progress,
                // completion and removal all use it to find the transfer record.
                transferKey = MediaUtils.getMediaPathKey(filePath, 0L);

                TransferMediaInfo info = new TransferMediaInfo(transferKey, TransferType.DOWNLOAD, filePath, mediaDocId, TransferMediaInfo.Status.DOWNLOADING);
                transferMediaInfoStore.update(info.getKey(), info);
            }

            private void handleS3TransferUpdate(S3Utils.S3TransferUpdate update) {
                Log2.debug(TAG, "handleS3TransferUpdate. s3TransferUpdate: " + update);
                // Only a state change to COMPLETED finishes the download; other state changes are
                // ignored, and progress updates feed the event bus and the transfer record.
                if (update.getUpdateType().equals(S3Utils.S3TransferUpdate.UpdateType.STATE_CHANGED) &&
                        update.getUpdatedState().equals(TransferState.COMPLETED)) {
                    messageStore.updateMessageStatus(messageId, Message.Status.DOWNLOADED);
                    if (transferKey != null) {
                        transferMediaInfoStore.updateStatus(transferKey, TransferType.DOWNLOAD, TransferMediaInfo.Status.DOWNLOADED);
                    }
                    // Falls back to the path stored in the message body when no
                    // FilePathConstructedUpdate arrived.
                    if (filePath == null) {
                        Log2.error(TAG, "Didn't find file path on download completed for messageId: " + messageId);
                        Message m = messageStore.get(messageId);
                        MessageBody.NormalMediaContent content = (MessageBody.NormalMediaContent) MessageBody.toContent(m.messageBody);
                        filePath = content.mediaFilepath;
                    }
                    scanMediaFile(filePath);

                } else if (update.getUpdateType().equals(S3Utils.S3TransferUpdate.UpdateType.PROGRESS_CHANGED)) {
                    // Progress is broadcast even before a transfer key exists, but it is only
                    // persisted once there is one.
                    EventBus.getDefault().post(new ChatBroadcaster.TransferProgressEvent(update.getBytesCurrent(), update.getBytesTotal(), messageId));
                    if (transferKey != null) {
                        transferMediaInfoStore.updateTransferProgress(transferKey, TransferType.DOWNLOAD, update.getBytesCurrent(), update.getBytesTotal());
                    }
                }
            }

            private void scanMediaFile(String filePath) {
                // Asks the Android media scanner to index the finished file so other apps can see
                // it.
                Intent scanMediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri videoFileUri = Uri.fromFile(new File(filePath));
                scanMediaIntent.setData(videoFileUri);
                context.sendBroadcast(scanMediaIntent);
            }
        };
    }


    /**
     * Inner class raised by checkWifiAndStart when downloads are limited to Wi-Fi and Wi-Fi is not
     * connected.
     */
    public class DownloadOnWifiOnlyException extends Exception {
        DownloadOnWifiOnlyException() {
            super("Download allowed only when WiFi is connected.");
        }
    }
}
