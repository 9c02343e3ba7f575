/*
 * Shares a stored media message in three steps: it uploads the file, then grants the message's
 * conversation read access to the uploaded object, and then sends the message over XMPP. Either
 * constructor runs initForMessage, which loads the message and builds the whole chain up front;
 * createSource hands that chain to the base task. An upload task already registered for the same
 * standardized file path is reused, and execute registers the one in use after the base class
 * starts. The subscriber turns each emitted item into message-status updates, progress events and
 * notifications, and on error either marks the message failed or rolls its status back so a retry
 * starts from a consistent point.
 */
package com.alsavex.messenger.rx;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.video.MediaUtils;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.messaging.ChatBroadcaster;
import com.alsavex.messenger.messaging.Notifications.OutgoingMediaNotification;
import com.alsavex.messenger.utils.GPrefixUtils;
import com.alsavex.messenger.utils.S3Utils;
import com.alsavex.messenger.xmpp.SmackService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.observables.ConnectableObservable;

public class ShareMediaTask extends ReplayObservableTask<Object> {
    private static final String LOG_TAG = ShareMediaTask.class.getSimpleName();

    private static final Long TWO_DAYS_IN_MS = 2 * 24 * 60 * 60 * 1000L;

    private Context context;
    private MessageStore messageStore;
    private TaskRegistry taskCache;

    /**
     * Key for every read and update of the message in the store, and the only value persisted by
     * createTaskInfo.
     */
    private String messageId;

    /**
     * This is a composite stage unlike the other tasks. Uploads the media, then places the API
     * call to append read ACL and sends the message over XMPP. It will remain in STAGE_1 until
     * the complete cycle completes or errors out.
     */
    private TaskInfo.Stage stage;

    /**
     * Resolved from the file path and mime type in initForMessage. Only VIDEO gets progress
     * notifications, and the subscriber calls equals on it, so it must be set before the
     * subscriber runs.
     */
    private MimeTypeUtils.TopLevelMimeType mediaType;

    /**
     * Media upload task is common for videos/images.
     * An already registered task uploading the same media is reused.
     */
    private UploadMediaTask uploadTask;
    /**
     * Standardized media path of the file, used as the registry key under which the upload task is
     * looked up and later registered.
     */
    private String localDocid;

    /**
     * Upload items followed by the read-ACL response. It stays null if restoring from TaskInfo
     * fails or the stage is not STAGE_1.
     */
    private Observable<Object> uploadObservable;

    public ShareMediaTask(String messageId) {
        this.context = Analytics.getAppContext();
        this.messageStore = MessageStore.getInstance(context);
        this.taskCache = TaskRegistry.getInstance();
        initForMessage(messageId);
    }

    /**
     * Rebuilds a task from persisted TaskInfo; parse or lookup failures are only logged, which
     * leaves the task without a source.
     */
    public ShareMediaTask(TaskInfo taskInfo) {
        this.context = Analytics.getAppContext();
        this.messageStore = MessageStore.getInstance(context);
        this.taskCache = TaskRegistry.getInstance();

        // These JUnit asserts throw at runtime when taskInfo is null or belongs to another task
        // type.
        Assert.assertNotNull(taskInfo);
        Assert.assertEquals(Task.TaskType.SHARE_MEDIA, taskInfo.type);

        try {
            Log2.info(LOG_TAG, taskInfo.toString());

            JsonNode rootNode = JsonUtils.getMapper().readTree(taskInfo.serializedState);
            // Only STAGE_1 is restored, matching the only stage initForMessage sets.
            switch (taskInfo.stage) {
                case STAGE_1: {
                    String messageId = JsonUtils.getMapper().treeToValue(rootNode.path("messageId"), String.class);
                    initForMessage(messageId);
                    break;
                }
            }
        } catch (Exception e) {
            Log2.exception(LOG_TAG, "Couldn't parse task. TaskInfo : " + taskInfo, e);
        }
    }

    /**
     * Persists just the messageId, because everything else is rebuilt from the message store when
     * the restoring constructor calls initForMessage.
     */
    @Override
    protected TaskInfo createTaskInfo() {
        TaskInfo taskInfo = new TaskInfo();

        taskInfo.type = getTaskType();
        taskInfo.stage = stage;
        if (stage == TaskInfo.Stage.STAGE_1) {
            taskInfo.serializedState = serializeState(new String[]{"messageId"}, new Object[]{messageId});
        }

        return taskInfo;
    }

    @Override
    protected Task.TaskType getTaskType() {
        return Task.TaskType.SHARE_MEDIA;
    }

    /**
     * The message must exist and be NORMAL_MEDIA_VER_1; a missing message fails when its body is
     * read, and another type fails the assert. Sets the stage, the media type and the full
     * observable chain.
     */
    private void initForMessage(String messageId) {
        stage = TaskInfo.Stage.STAGE_1;
        this.messageId = messageId;

        Message message = messageStore.get(messageId);
        Assert.assertEquals(MessageBody.MessageType.NORMAL_MEDIA_VER_1, message.messageBody.messageType);

        MessageBody.NormalMediaContent normalMediaContent = (MessageBody.NormalMediaContent) MessageBody.toContent(message.messageBody);
        String mediaFilepath = normalMediaContent.mediaFilepath;
        String mimetype = normalMediaContent.mimeType;
        String conversationCommunicationId = message.conversationCommunicationId;

        Log2.debug(LOG_TAG, "messageId: " + messageId + ", filePath: " + mediaFilepath);

        mediaType = MimeTypeUtils.resolveTopLevel(mediaFilepath, mimetype);
        uploadObservable = startUpload(mediaFilepath, mimetype, conversationCommunicationId);
    }

    private Observable<Object> startUpload(String filePath, String mimetype, String conversationCommunicationId) {

        // FILE_NAME_AND_TIME standardization makes two shares of the same file produce the same
        // localDocid, which is how a running upload gets shared.
        String localDocid = MediaUtils.getStandardizedMediaPath(filePath, MediaUtils.MediaCompareRule.FILE_NAME_AND_TIME);

        return createUploadObservable(localDocid, filePath, mimetype, conversationCommunicationId);
    }

    private Observable<Object> createUploadObservable(String localDocid, String filePath, String mimetype,
                                                      String conversationCommunicationId) {
        this.localDocid = localDocid;

        // The upload task found here is not registered by this method; registration waits until
        // execute, so building a task that never runs leaves the registry untouched.
        uploadTask = (UploadMediaTask) taskCache.get(this.localDocid);

        if (uploadTask == null) {
            Log2.debug(LOG_TAG, "Creating new upload task for localDocid: " + localDocid);

            uploadTask = new UploadMediaTask(localDocid, filePath, mimetype);
        } else {
            Log2.debug(LOG_TAG, "Reusing existing upload task for localDocid: " + localDocid);
        }

        // A single-member list, so only this message's conversation gets read access to the
        // uploaded object.
        return chainAppendReadAcl(uploadTask.getObservable(),
                Collections.singletonList(conversationCommunicationId));

    }

    /**
     * Concat subscribes to the ACL stage only after the upload stream completes, so the ACL
     * request always follows a finished upload. Its first() takes the upload stream's first item
     * from that later subscription. Downstream sees every upload item first and then the ACL
     * response.
     */
    private Observable<Object> chainAppendReadAcl(ConnectableObservable<Object> uploadObservable,
                                                  List<String> communicationIds) {

        Observable<Object> appendReadAclObservable = uploadObservable
                .first() /* consider only first */
                /* the first item carries the docid the read ACL is appended to */
                .map(ShareMediaTask::extractDocid)
                .<Object>flatMap(docid -> appendReadAcl(communicationIds, docid));

        return Observable.concat(uploadObservable, appendReadAclObservable);
    }

    /**
     * The first upload item must be an AddObjectResponse carrying the docid; anything else throws,
     * and the exception reaches the subscriber's onError.
     */
    static String extractDocid(Object object) {

        if (!(object instanceof Api.AddObjectResponse)) {
            String errorMessage = "First item of upload media observable not AddObjectResponse: " + object;
            Log2.error(LOG_TAG, errorMessage);
            throw new RuntimeException(errorMessage);
        }

        return ((Api.AddObjectResponse) object).docid;
    }

    static Observable appendReadAcl(List<String> members, String docid) {
        return BackendUtils.constructAppendReadACLObservable(docid, members);
    }

    @Override
    protected void execute() {
        super.execute();
        // Registering under localDocid lets a later share of the same file find and reuse this
        // upload. uploadTask is null only when initForMessage never ran.
        if (uploadTask != null)
            taskCache.register(localDocid, uploadTask);
    }

    @Override
    Observable<Object> createSource() {
        return uploadObservable;
    }

    @Override
    Subscriber<Object> createSubscriber2() {
        return new Subscriber<Object>() {
            @Override
            public void onStart() {
                super.onStart();
                // -1 is sent as the starting progress before any byte counts arrive;
                // notifyProgress ignores it unless the media is video.
                notifyProgress(-1);
            }

            @Override
            public void onCompleted() {
                Log2.debug(LOG_TAG, "sendMedia completed");
                cancelProgressNotification();
                notifyCompleted();
            }

            @Override
            public void onNext(Object object) {

                // Items of any other type are ignored.
                if (object instanceof Api.AddObjectResponse) {
                    handleAddObjectResponse((Api.AddObjectResponse) object);
                } else if (object instanceof S3Utils.S3TransferUpdate) {
                    handleS3TransferUpdate((S3Utils.S3TransferUpdate) object);
                } else if (object instanceof Api.AppendReadACLResponse) {
                    handleAppendReadACLResponse((Api.AppendReadACLResponse) object);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log2.error(LOG_TAG, "sendMedia onError. e: " + e.getMessage());

                Message message = messageStore.get(messageId);

                if (e instanceof Task.NonResumableException) {
                    Task.NonResumableException nonResumableException = (Task.NonResumableException) e;
                    String userFacingErrorMessage = nonResumableException.getUserMessage();
                    messageStore.setFailedStatus(messageId, userFacingErrorMessage);
                    OutgoingMediaNotification.showErrorNotification(message.conversationCommunicationId, mediaType, userFacingErrorMessage);
                    Log2.error(LOG_TAG, "Received NonResumableException. e: " + nonResumableException + ", userFacingErrorMessage: " + userFacingErrorMessage);
                } else {
                    // STARTING_UPLOAD and UPLOADING both roll back to STARTING_UPLOAD, so an
                    // interrupted upload is redone from the start. UPLOADED is kept, and any other
                    // status is left alone. For example, an error while UPLOADING writes
                    // STARTING_UPLOAD, while an error while STARTING_UPLOAD writes nothing because
                    // the status already matches.
                    Message.Status status = null;
                    switch (message.messageStatus) {
                        case STARTING_UPLOAD:
                        case UPLOADING: {
                            status = Message.Status.STARTING_UPLOAD;
                            break;
                        }
                        case UPLOADED: {
                            status = Message.Status.UPLOADED;
                            break;
                        }
                    }

                    if (status != null && !status.equals(message.messageStatus)) {
                        messageStore.updateMessageStatus(messageId, status);
                    }
                }

                cancelProgressNotification();
                notifyError(e);
            }

            // The docid is stored on the message before its status becomes UPLOADING, so the
            // message already knows its remote object while bytes are still moving.
            private void handleAddObjectResponse(Api.AddObjectResponse addObjectResponse) {
                Log2.debug(LOG_TAG, "handleAddObjectResponse. docid: " + addObjectResponse.docid);
                messageStore.updateNormalMediaContentDocid(messageId, addObjectResponse.docid);
                messageStore.updateMessageStatus(messageId, Message.Status.UPLOADING);
            }

            private void handleS3TransferUpdate(S3Utils.S3TransferUpdate s3TransferUpdate) {
                Log2.debug(LOG_TAG, "handleS3TransferUpdate. s3TransferUpdate: " + s3TransferUpdate);
                // Only a state change to COMPLETED marks the message UPLOADED; other state changes
                // are just logged.
                if (s3TransferUpdate.getUpdateType().equals(S3Utils.S3TransferUpdate.UpdateType.STATE_CHANGED) &&
                        s3TransferUpdate.getUpdatedState().equals(TransferState.COMPLETED)) {
                    messageStore.updateMessageStatus(messageId, Message.Status.UPLOADED);
                } else if (s3TransferUpdate.getUpdateType().equals(S3Utils.S3TransferUpdate.UpdateType.PROGRESS_CHANGED)) {
                    EventBus.getDefault().post(new ChatBroadcaster.TransferProgressEvent(s3TransferUpdate.getBytesCurrent(),
                            s3TransferUpdate.getBytesTotal(), messageId));
                    // The percentage comes from a float division before truncation: 2,500,000 of
                    // 10,000,000 bytes gives 0.25 × 100 = 25.
                    notifyProgress((int) (s3TransferUpdate.getBytesCurrent().floatValue() / s3TransferUpdate.getBytesTotal() * 100));
                }
            }

            // Runs only after the read ACL is granted, so recipients can fetch the media once the
            // message arrives. The status becomes SENDING and the message is dispatched as a group
            // message when the conversation id has the G prefix, otherwise as a direct message.
            private void handleAppendReadACLResponse(Api.AppendReadACLResponse appendReadACLResponse) {
                Log2.debug(LOG_TAG, "handleAppendReadACLResponse. appendReadACLResponse: " + appendReadACLResponse);

                messageStore.updateMessageStatus(messageId, Message.Status.SENDING);
                Message message = messageStore.get(messageId);
                String conversationId = message.conversationCommunicationId;

                if (GPrefixUtils.hasGPrefix(conversationId)) {
                    SmackService.sendGroupMessage(context, conversationId, messageId);
                } else {
                    SmackService.sendMessage(context, messageId);
                }
            }

            // Progress and its cancellation are shown only for video uploads; other media types
            // skip the notification entirely.
            private void notifyProgress(int progress) {
                if (mediaType.equals(MimeTypeUtils.TopLevelMimeType.VIDEO)) {
                    OutgoingMediaNotification.getsInstance().
                            sendMediaUploadProgressNotification(messageId, progress);
                }
            }

            private void cancelProgressNotification() {
                if (mediaType.equals(MimeTypeUtils.TopLevelMimeType.VIDEO)) {
                    OutgoingMediaNotification.getsInstance().
                            cancelMediaUploadProgressNotification(messageId);
                }
            }
        };
    }
}
