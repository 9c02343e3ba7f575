/*
 * Joins a group and stores its details locally, in two resumable stages. prepare builds the
 * stage-one stream. When a join token is given, that stream first subscribes to the group, records
 * the conversation and sends join messages; it then fetches the group details, which
 * checkpointStage2 persists, and only successful responses go on to be written to GroupInfoStore.
 * Resuming at STAGE_2 skips the network and replays the stored response through the same filter
 * and store step. startTimestampMs is fixed when the task is created and carried through both
 * stages, so the stored group is dated by when the join began.
 */
package com.alsavex.messenger.rx;

import android.content.Context;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.messenger.R;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.messaging.Notifications.IncomingMessageNotification;
import com.alsavex.messenger.messaging.Notifications.OutgoingMediaNotification;
import com.fasterxml.jackson.databind.JsonNode;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;

/**
 * Task to join a group.
 *
 * Resumable task. The states for the task are encoded into the {@link TaskInfo}. The persisted states are:
 *  1) {Stage_1, groupCommunicationId, startTimestampMs, joinToken} : Joining the group and fetching
 *  its details.
 *  2) {Stage_2, response, startTimestampMs} : The GetGroupDetailsResponse is received and is
 *  stored for the group.
 */
public class JoinGroupTask extends Task {
    private static final String TAG = JoinGroupTask.class.getSimpleName();
    private Context context;
    private GroupInfoStore groupInfoStore;

    private String serializedState;
    private Observable observable;
    private TaskInfo.Stage stage;
    /**
     * Boxed Long so the resume paths can restore it from JSON; it is both persisted and used as
     * the group's last-updated time.
     */
    private Long startTimestampMs;

    /**
     * Initialize for new task to join a group without a join token.
     *
     * @param joinCommunicationId group communicationId to join.
     */
    public JoinGroupTask(String joinCommunicationId) {
        // initServices must run before prepare, because prepare serializes startTimestampMs.
        initServices();
        prepare(joinCommunicationId, null);
    }

    /**
     * Initialize for new task to join a group with a join token.
     *
     * @param joinCommunicationId group communicationId to join.
     * @param joinToken token used to subscribe to the group.
     */
    public JoinGroupTask(String joinCommunicationId, String joinToken) {
        initServices();
        prepare(joinCommunicationId, joinToken);
    }

    private void initServices() {
        context = Analytics.getAppContext();
        groupInfoStore = GroupInfoStore.getInstance(context);
        // Captured once for a new task; resumed tasks restore the original value instead.
        startTimestampMs = System.currentTimeMillis();
    }

    /**
     * Initialize for resuming from a checkpoint.
     *
     * @param taskInfo {@link TaskInfo} for resuming.
     */
    public JoinGroupTask(TaskInfo taskInfo) {
        context = Analytics.getAppContext();
        groupInfoStore = GroupInfoStore.getInstance(context);

        Assert.assertNotNull(taskInfo);
        Assert.assertEquals(Task.TaskType.JOIN_GROUP, taskInfo.type);

        try {
            Log2.info(TAG, taskInfo.toString());
            JsonNode stateJsonNode = JsonUtils.getMapper().readTree(taskInfo.serializedState);
            String groupCommunicationId, joinToken;
            Api.GetGroupDetailsResponse details;
            switch (taskInfo.stage) {
                case STAGE_1:
                    groupCommunicationId = JsonUtils.getMapper().treeToValue(stateJsonNode.path("groupCommunicationId"), String.class);
                    startTimestampMs = JsonUtils.getMapper().treeToValue(stateJsonNode.path("startTimestampMs"), Long.class);
                    // A token that cannot be read falls back to null, which makes prepare skip the
                    // subscribe call and fetch the details directly.
                    try {
                        joinToken = JsonUtils.getMapper().treeToValue(stateJsonNode.path("joinToken"), String.class);
                    } catch (Exception e) {
                        joinToken = null;
                    }
                    prepare(groupCommunicationId, joinToken);
                    break;
                case STAGE_2:
                    details = JsonUtils.getMapper().treeToValue(stateJsonNode.path("response"), Api.GetGroupDetailsResponse.class);
                    startTimestampMs = JsonUtils.getMapper().treeToValue(stateJsonNode.path("startTimestampMs"), Long.class);
                    // STAGE_2 already holds the details response, so only the success filter and
                    // the store step remain.
                    buildDetailsObservable(details);
                    break;
            }
        } catch (Exception e) {
            Log2.exception(TAG, "Couldn't parse task. TaskInfo : " + taskInfo, e);
            // The task then ends with this error when it runs.
            observable = Observable.error(e);
        }
    }

    @Override
    protected TaskInfo createTaskInfo() {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.type = getTaskType();
        taskInfo.stage = stage;
        // serializedState holds whatever the latest stage recorded: the stage-one fields after
        // prepare, or the details response after checkpointStage2.
        taskInfo.serializedState = serializedState;
        return taskInfo;
    }

    @Override
    protected void execute() {
        // The stream built in the constructor is subscribed here, so completion and errors reach
        // the listener through the base Task subscriber.
        observable.subscribe(createSubscriber());
    }

    @Override
    protected Task.TaskType getTaskType() {
        return Task.TaskType.JOIN_GROUP;
    }

    private void prepare(String joinCommunicationId, final String joinToken) {
        stage = TaskInfo.Stage.STAGE_1;
        // Recorded in the field for createTaskInfo; prepare itself does not call saveState.
        serializedState = serializeState(new String[] {"groupCommunicationId", "startTimestampMs", "joinToken"},
                new Object[] {joinCommunicationId, startTimestampMs, joinToken});
        Observable<String> subscribeResponseFilter;
        // With a token, the group is subscribed first and handleSubscribeResponse maps the result
        // back to the id; without one, the id goes straight to the details fetch.
        if (joinToken != null) {
            subscribeResponseFilter = BackendUtils.constructSubscribeToGroupObservable(
                joinCommunicationId, joinToken).map(
                    response -> handleSubscribeResponse(joinCommunicationId, response));
        } else {
            subscribeResponseFilter = Observable.just(joinCommunicationId);
        }
        // A details response with success false is checkpointed and then dropped by the filter, so
        // the stream completes without storing a group.
        observable = subscribeResponseFilter.flatMap(
                    BackendUtils::constructGetGroupDetailsObservable).map(
                    this::checkpointStage2).filter(
                    this::isSuccessfulResponse).map(
                    this::addToDbAndNotify);
    }

    /**
     * A failed subscribe shows a toast and throws SubscribeGroupException; thrown inside map, it
     * ends the stream through onError and no details are fetched.
     */
    final String handleSubscribeResponse(String joinCommunicationId, Api.SubscribeToGroupResponse response) {
        Log2.debug(TAG, "SubscribeToGroupResponse: success: " + response.success +
                ", errorMessage: " + response.errorMessage);
        if (!response.success) {
            NonResumableException e = new SubscribeGroupException();
            Toast.makeText(Analytics.getAppContext(), e.getUserMessage(), Toast.LENGTH_LONG).show();
            throw e;
        }

        // On success, a fresh ConversationInfo keyed by the group id is stored, then three
        // messages go to the group in order: the joined notice, the join control and the request
        // for older group messages.
        ConversationInfoStore conversationInfoStore = ConversationInfoStore.getInstance(context);
        ConversationInfo conversationInfo = new ConversationInfo(joinCommunicationId);
        conversationInfoStore.update(joinCommunicationId, conversationInfo);

        Conversation.getInstance(joinCommunicationId).sendMessage(new MessageBody.NormalJoinedGroupContent());
        Conversation.getInstance(joinCommunicationId).sendMessage(new MessageBody.ControlJoinGroupContent());
        Conversation.getInstance(joinCommunicationId).sendMessage(new MessageBody.ControlGetOldGroupMessagesContent());

        return joinCommunicationId;
    }

    private void buildDetailsObservable(Api.GetGroupDetailsResponse details) {
        observable = Observable.just(details).filter(
            this::isSuccessfulResponse).map(
            this::addToDbAndNotify);
    }

    /**
     * Runs before the success filter, so a failed response is also persisted as STAGE_2 and is
     * dropped again if the task resumes.
     */
    final Api.GetGroupDetailsResponse checkpointStage2(Api.GetGroupDetailsResponse response) {
        Log2.info(TAG, "checkpointStage2");
        stage = TaskInfo.Stage.STAGE_2;
        serializedState = serializeState(new String[] {"response", "startTimestampMs"},
                new Object[] {response, startTimestampMs});
        saveState();
        return response;
    }

    /**
     * Logs a failure but does not throw; callers use it as a filter.
     */
    final boolean isSuccessfulResponse(Api.GetGroupDetailsResponse response) {
            Log2.info(TAG, "isSuccessfulGetGroupDetailsResponse " + response.success);
            if (!response.success) {
                Log2.error(TAG, "Get group details request on backend failure");
            }
            return response.success;
    }

    final String addToDbAndNotify(Api.GetGroupDetailsResponse response) {
        Log2.info(TAG, "addToDBAndNotifyOnGroup");
            // add to db
            GroupInfo oldGroupInfo = groupInfoStore.get(response.info.communicationId);
            Log2.debug(TAG, "addToDbAndNotifyOnGroup. oldGroupInfo: " + oldGroupInfo);
            // The group is written when it is new or its stored time is older than this task's
            // start. Example: a stored time of 1000 with a start of 1500 writes the group with
            // timestamp 1500, while a stored time of 2000 skips the write.
            if (oldGroupInfo == null || oldGroupInfo.lastUpdatedTimestampMs < startTimestampMs) {
                Log2.debug(TAG, "addToDbAndNotifyOnGroup. Adding Group: " + response.info.communicationId + " to Db.");
                GroupInfo groupInfo = new GroupInfo(response.info.communicationId, response.info.displayName,
                        response.info.ownerCommunicationId, response.info.memberCommunicationIds,
                        startTimestampMs);
                groupInfoStore.update(groupInfo.communicationId, groupInfo);
                // Notifications and the clear event are refreshed only for a newly added group,
                // not when an existing one is updated.
                if (oldGroupInfo == null) {
                    IncomingMessageNotification.getsInstance().updateNotification(false);
                    OutgoingMediaNotification.getsInstance().updateMediaUploadProgressNotification();
                    EventBus.getDefault().post(new EventPayloads.ClearEvent());
                }
            } else {
                Log2.debug(TAG, "addToDbAndNotifyOnGroup. Group: " + response.info.communicationId +
                        " already added in Db. Skipping.");
            }
        // The group id is the stream's single item, which the base subscriber logs.
        return response.info.communicationId;
    }

    /**
     * Inner class so the user message can be read through the task's context.
     */
    public class SubscribeGroupException extends NonResumableException {
        @Override
        public String getUserMessage() {
            return JoinGroupTask.this.context.getString(
                R.string.messaging_error_subscribe_group_failure);
        }
    }
}
