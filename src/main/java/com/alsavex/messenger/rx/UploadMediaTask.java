/*
 * Uploads a local media file as a replayable Rx task. createSource compresses the file into a
 * private directory, falls back to the original when compression fails, rejects empty or oversized
 * files and otherwise hands the file to the backend upload observable, deleting the transcoded
 * copy once the stream ends. The subscriber from createSubscriber2 mirrors backend and S3 events
 * into TransferMediaInfoStore, keyed by localDocId and UPLOAD, and removes that record when the
 * upload completes or fails. A task rebuilt from a TaskInfo is restored only from STAGE_1 state.
 */
package com.alsavex.messenger.rx;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.media.MediaCompressor;
import com.alsavex.messenger.R;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.data.TransferMediaInfo;
import com.alsavex.messenger.data.TransferMediaInfoStore;
import com.alsavex.messenger.social.TransferType;
import com.alsavex.messenger.utils.S3Utils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import junit.framework.Assert;

import rx.Observable;
import rx.Subscriber;

class UploadMediaTask extends ReplayObservableTask<Object> {
    private static final String TAG = UploadMediaTask.class.getSimpleName();
    /**
     * Field initialisers run before any constructor body, so init, the subscriber and the inner
     * exception classes can all use context and transferStore.
     */
    private Context context = Analytics.getAppContext();
    private TransferMediaInfoStore transferStore =
            TransferMediaInfoStore.getInstance(context);
    private TaskInfo.Stage stage;

    private String localDocId;
    private String mediaFilePath;
    private String mimeType;
    /**
     * Each init call makes a new collector, which uploadFile hands to the backend upload
     * observable.
     */
    private ObjectCollector uploader;

    public UploadMediaTask(String localDocId, String mediaFilePath, String mimeType) {
        Log2.debug(TAG, "UploadMediaTask: mediaFilePath: " + mediaFilePath);
        init(localDocId, mediaFilePath, mimeType);
    }

    /**
     * Only STAGE_1 is restored, reading the same keys createTaskInfo writes, including the
     * spelling "localDocid". A parse failure is logged and not rethrown.
     */
    public UploadMediaTask(TaskInfo taskInfo) {
        Assert.assertNotNull(taskInfo);
        Assert.assertEquals(Task.TaskType.UPLOAD_MEDIA, taskInfo.type);

        try {
            Log2.info(TAG, taskInfo.toString());
            final JsonNode node = JsonUtils.getMapper().readTree(taskInfo.serializedState);
            switch (taskInfo.stage) {
                case STAGE_1:
                    init(JsonUtils.getMapper().treeToValue(node.path("localDocid"), String.class),
                            JsonUtils.getMapper().treeToValue(node.path("mediaFilePath"), String.class),
                            JsonUtils.getMapper().treeToValue(node.path("mimeType"), String.class));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log2.logException(TAG, "Couldn't parse task. TaskInfo : " + taskInfo, e);
        }
    }

    @Override
    protected TaskInfo createTaskInfo() {
        TaskInfo taskInfo = new TaskInfo();

        taskInfo.type = getTaskType();
        taskInfo.stage = this.stage;

        // serializedState is filled only for STAGE_1, the single stage the TaskInfo constructor
        // restores.
        if (this.stage == TaskInfo.Stage.STAGE_1) {
            taskInfo.serializedState = serializeState(
                    new String[] {"localDocid", "mediaFilePath", "mimeType"},
                    new Object[] {this.localDocId, this.mediaFilePath, this.mimeType});
        }

        return taskInfo;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.UPLOAD_MEDIA;
    }

    @Override
    Observable<Object> createSource() {
        // The transcoded output keeps the original's file name but lives in the private
        // transcoded_videos directory.
        final String fileName = FileUtils.getFileName(mediaFilePath);
        final String transcodedFilePath = FileUtils.joinPath(getTranscodedVideosDirectory(), fileName);
        // The Boolean from compress picks the file in uploadFile, true meaning the transcoded
        // copy. onErrorReturn sits before flatMap, so only compression errors become false and
        // fall back to the original; upload errors still reach the subscriber. doAfterTerminate
        // deletes the transcoded file after either completion or error.
        return MediaCompressor.compress(mediaFilePath, mimeType, transcodedFilePath)
                .onErrorReturn(UploadMediaTask::onTranscodeFailed)
                .flatMap(transcoded -> uploadFile(transcodedFilePath, transcoded))
                .doAfterTerminate(() -> deleteTranscodedFile(transcodedFilePath));
    }

    // Falls back to uploading the original file when transcoding fails
    final private static Boolean onTranscodeFailed(Throwable throwable) {
        Log2.warn(TAG, "Transcoding failed. Continuing with upload of original video");
        return false;
    }

    /**
     * Inner rather than static because getUserMessage reads the task's context. Both classes
     * extend NonResumableException, which TaskExecutor's error listener treats as final by
     * deleting the stored task record instead of leaving it for retry.
     */
    public class TranscodingException extends NonResumableException {
        @Override
        public String getUserMessage() {
            return context.getString(R.string.messaging_error_could_not_transcode);
        }
    }

    public class CannotOpenFileException extends NonResumableException {
        @Override
        public String getUserMessage() {
            return context.getString(
                    R.string.messaging_error_could_not_open_file);
        }
    }

    private Observable uploadFile(String transcodedFilePath, Boolean transcoded) {
        final String uploadFilePath;
        final String uploadObjectKey;
        if (transcoded) {
            // Transcoded uploads get their own object key derived from the local doc id
            uploadFilePath = transcodedFilePath;
            // Gives the transcoded copy a key distinct from the original's: the decimal
            // String.hashCode of localDocId with "t" appended. The same doc id always yields the
            // same key, and a negative hash makes it start with a minus sign.
            uploadObjectKey = Integer.toString((localDocId + "t").hashCode());
        } else {
            uploadFilePath = mediaFilePath;
            uploadObjectKey = localDocId;
        }

        final Observable<Object> observable;
        // File.length returns 0 for a missing or unreadable path as well as for an empty file, so
        // all three cases fail with CannotOpenFileException.
        final long uploadFileSize = new File(uploadFilePath).length();
        Log2.debug(TAG, "uploadFileSize: " + uploadFileSize + " for uploadFilePath: " +
                uploadFilePath);
        if (uploadFileSize == 0) {
            CannotOpenFileException e = new CannotOpenFileException();
            Log2.logException(TAG, "Unable to open file: " + uploadFilePath, e);
            observable = Observable.error(e);
        }
        else if (uploadFileSize > 55000000L) {
            Log2.error(TAG, "Exceeded upload size limit. uploadFileSize: " + uploadFileSize);
            observable = Observable.error(new TranscodingException());
        } else {
            Log2.debug(TAG, "Uploading file: " + uploadFilePath + ", transcoded: " + transcoded);
            observable = BackendUtils.constructUploadMediaObservable(uploader, uploadFilePath,
                    uploadObjectKey);
        }

        return observable;
    }

    /**
     * Static so doAfterTerminate can call it with only the path; a missing file is ignored and a
     * failed delete is only logged.
     */
    private static void deleteTranscodedFile(String transcodedFilePath) {
        if (FileUtils.fileExists(transcodedFilePath)) {
            Log2.debug(TAG, "Delete transcoded file: " + transcodedFilePath);
            if (!new File(transcodedFilePath).delete()) {
                Log2.error(TAG, "Could not delete transcoded file: " + transcodedFilePath);
            }
        }
    }

    @Override
    Subscriber<Object> createSubscriber2() {
        return new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                // Both terminal events remove the UPLOAD transfer record before notifying, so no
                // entry is left behind for a finished upload either way.
                transferStore.remove(localDocId, TransferType.UPLOAD);
                notifyCompleted();
            }

            @Override
            public void onNext(Object o) {
                // Items of any other type are ignored.
                if (o instanceof Api.AddObjectResponse) {
                    handleAddObjectResponse((Api.AddObjectResponse)o);
                } else if (o instanceof S3Utils.S3TransferUpdate) {
                    handleS3TransferUpdate((S3Utils.S3TransferUpdate)o);
                }
            }

            @Override
            public void onError(Throwable e) {
                transferStore.remove(localDocId, TransferType.UPLOAD);
                notifyError(e);
            }

            private void handleAddObjectResponse(Api.AddObjectResponse response) {
                Log2.debug(TAG, "handleAddObjectResponse. docid: " + response.docid +
                        ", objectAlreadyUploaded: " + response.objectAlreadyUploaded);
                // Creates the transfer record in UPLOADING state with the backend's docid and the
                // original file path, even when the transcoded copy is what is being sent.
                final TransferMediaInfo transferMediaInfo = new TransferMediaInfo(localDocId,
                        TransferType.UPLOAD, mediaFilePath, response.docid,
                        TransferMediaInfo.Status.UPLOADING);
                transferStore.update(transferMediaInfo.getKey(), transferMediaInfo);
            }

            private void handleS3TransferUpdate(S3Utils.S3TransferUpdate s3TransferUpdate) {
                Log2.debug(TAG, "handleS3TransferUpdate. s3TransferUpdate: " + s3TransferUpdate);
                // Progress updates store current and total bytes; a state change matters only when
                // the new state is COMPLETED, which marks the record UPLOADED. All other updates
                // are ignored.
                if (s3TransferUpdate.getUpdateType().equals(S3Utils.S3TransferUpdate.UpdateType.PROGRESS_CHANGED)) {
                    transferStore.updateTransferProgress(localDocId, TransferType.UPLOAD,
                            s3TransferUpdate.getBytesCurrent(),
                            s3TransferUpdate.getBytesTotal());
                } else if (s3TransferUpdate.getUpdateType().equals(S3Utils.S3TransferUpdate.UpdateType.STATE_CHANGED) &&
                        s3TransferUpdate.getUpdatedState().equals(TransferState.COMPLETED)) {
                    transferStore.updateStatus(localDocId, TransferType.UPLOAD, TransferMediaInfo.Status.UPLOADED);
                }
            }
        };
    }

    /**
     * Both constructors end up here, so every task instance starts at STAGE_1 with a fresh
     * collector.
     */
    private void init(String localDocId, String mediaFilePath, String mimeType) {
        this.stage = TaskInfo.Stage.STAGE_1;
        this.localDocId = localDocId;
        this.mediaFilePath = mediaFilePath;
        this.mimeType = mimeType;
        this.uploader = new ObjectCollector();
    }

    /**
     * Resolves the app-private transcoded_videos directory through FileUtils; createSource joins
     * the output file name onto it.
     */
    public String getTranscodedVideosDirectory() {
        final FileUtils fileUtils = FileUtils.getInstance(context);
        return fileUtils.getPrivateDirectory("transcoded_videos", Context.MODE_PRIVATE);
    }
}
