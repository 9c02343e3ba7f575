/*
 * Adds members to a group on the backend, then records them in the local group store and sends a
 * join-group control message in that group's conversation. init builds an Rx chain that sends the
 * request, checkpoints the response as STAGE_2, drops unsuccessful responses and applies a
 * successful one locally. The TaskInfo constructor rebuilds the task from stored JSON: STAGE_1
 * repeats the whole chain, while STAGE_2 goes through initFromResponse and replays only the local
 * steps. The chain held in observable runs only once execute subscribes to it.
 */
package com.alsavex.messenger.rx;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.messaging.Conversation;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import junit.framework.Assert;

import rx.Observable;

public class AddToGroupTask extends Task {
    private static final String TAG = AddToGroupTask.class.getSimpleName();
    private Context context;
    private GroupInfoStore groupInfoStore;
    /**
     * Chain that execute subscribes to; set by init, by initFromResponse, or to an error
     * observable when stored state can't be parsed.
     */
    private Observable observable;

    /**
     * serializedState and stage are what createTaskInfo copies into a TaskInfo; they move from
     * STAGE_1 holding the request arguments to STAGE_2 holding the backend response.
     */
    private String serializedState;
    private TaskInfo.Stage stage;

    public AddToGroupTask(String groupCommunicationId, List<String> memberCommunicationIds) {
        init(groupCommunicationId, memberCommunicationIds);
    }

    /**
     * The keys must match those serialized in init and checkpointStage2. "members" is read back as
     * a raw List. If parsing fails, the failure is logged and the task ends with it when it runs.
     */
    public AddToGroupTask(TaskInfo taskInfo) {
        Assert.assertNotNull(taskInfo);
        Assert.assertEquals(TaskType.ADD_TO_GROUP, taskInfo.type);

        try {
            Log2.info(TAG, taskInfo.toString());
            final JsonNode node = JsonUtils.getMapper().readTree(taskInfo.serializedState);
            switch (taskInfo.stage) {
                case STAGE_1:
                    init(JsonUtils.getMapper().treeToValue(node.path("groupCommunicationId"), String.class),
                            JsonUtils.getMapper().treeToValue(node.path("members"), List.class));
                    break;
                case STAGE_2:
                    initFromResponse(JsonUtils.getMapper().treeToValue(node.path("response"),
                            Api.AddGroupMembersResponse.class));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log2.logException(TAG, "Couldn't parse task. TaskInfo : " + taskInfo, e);
            // The task then ends with this error when it runs.
            observable = Observable.error(e);
        }
    }

    /**
     * Called at the start of both init paths, so context and groupInfoStore are set before any
     * chain step reads them.
     */
    private void initStores() {
        this.context = Analytics.getAppContext();
        this.groupInfoStore = GroupInfoStore.getInstance(context);
    }

    @Override
    protected TaskInfo createTaskInfo() {
        TaskInfo taskInfo = new TaskInfo();

        taskInfo.type = getTaskType();
        taskInfo.stage = stage;
        taskInfo.serializedState = serializedState;

        return taskInfo;
    }

    @Override
    protected void execute() {
        // Subscribing is what sends the request; without it none of the map and filter steps run.
        observable.subscribe(createSubscriber());
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADD_TO_GROUP;
    }

    private void init(String groupCommunicationId, List<String> memberCommunicationIds) {
        initStores();

        stage = TaskInfo.Stage.STAGE_1;
        serializedState = serializeState(
                new String[] {"groupCommunicationId", "members"},
                new Object[] {groupCommunicationId, memberCommunicationIds});
        // The checkpoint runs before the success filter, so even a failed response is saved as
        // STAGE_2 and a resumed task won't resend the request. A failed response is filtered out
        // and the chain completes without emitting anything.
        observable = addMembersRequest(groupCommunicationId, memberCommunicationIds)
                .map(item -> checkpointStage2(item))
                .filter(item -> isSuccessfulResponse(item))
                .map(item -> addToDbAndNotifyMembers(item));
    }

    // Resumes from a stored backend response without repeating the request
    private void initFromResponse(Api.AddGroupMembersResponse addGroupMembersResponse) {
        initStores();

        observable = Observable.just(addGroupMembersResponse)
                .filter(item -> isSuccessfulResponse(item))
                .map(item -> addToDbAndNotifyMembers(item));
    }

    private Observable<Api.AddGroupMembersResponse> addMembersRequest(String
            groupCommunicationId, List<String> memberCommunicationIds) {
        Api.GroupFullInfo info = new Api.GroupFullInfo();
        info.memberCommunicationIds = memberCommunicationIds;
        info.communicationId = groupCommunicationId;
        return BackendUtils.constructAddGroupMembersObservable(info);
    }

    /**
     * Replaces the stored arguments with the response under the "response" key that the STAGE_2
     * branch of the TaskInfo constructor reads, sets the stage before saveState is called, and
     * passes the response on unchanged.
     */
    final Api.AddGroupMembersResponse checkpointStage2(Api.AddGroupMembersResponse response) {
        Log2.info(TAG, "checkpointStage2");
        stage = TaskInfo.Stage.STAGE_2;
        serializedState = serializeState(new String[]{"response"}, new Object[]{response});
        saveState();
        return response;
    }

    final boolean isSuccessfulResponse(Api.AddGroupMembersResponse response) {
        Log2.info(TAG, "isSuccessfulAddGroupMembersResponse " + response.success);
        if (!response.success) {
            Log2.error(TAG, "AddGroupMembers request on backend failure. response: " + response);
        }
        return response.success;
    }

    /**
     * Merges the member ids returned by the backend into the locally stored group, writes it back
     * under the same id, sends a ControlJoinGroupContent message in that group's conversation and
     * emits the group id. The group must already be in the store, since its result is dereferenced
     * directly.
     */
    final String addToDbAndNotifyMembers(Api.AddGroupMembersResponse response) {
        Log2.info(TAG, "addToDBAndNotifyMembers");
        GroupInfo groupInfo = GroupInfoStore.getInstance(context)
                .get(response.groupFullInfo.communicationId);
        groupInfo.members.addAll(response.groupFullInfo.memberCommunicationIds);
        groupInfoStore.update(groupInfo.communicationId, groupInfo);
        MessageBody.ControlJoinGroupContent content = new MessageBody.ControlJoinGroupContent();
        Conversation.getInstance(groupInfo.communicationId).sendMessage(content);
        return groupInfo.communicationId;
    }
}
