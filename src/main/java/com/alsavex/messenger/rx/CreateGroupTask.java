/*
 * Creates a chat group as a two-stage task that can be rebuilt from a saved TaskInfo. A
 * placeholder group is stored locally, the backend request is sent, and on success the real group
 * replaces the placeholder and a join control message goes to it. Stage one saves the display
 * name, members and history flag; once the backend answers, checkpointStage2 swaps in the
 * placeholder id plus the raw response and calls saveState. The Func1 helpers in this package call
 * back into the package-private methods, which rely on the store fields that initStores sets, and
 * execute subscribes to whichever pipeline a constructor built.
 */
package com.alsavex.messenger.rx;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.utils.TokenGenerator;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.utils.GPrefixUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import junit.framework.Assert;
import org.greenrobot.eventbus.EventBus;

import rx.Observable;

public class CreateGroupTask extends Task {

    private static final String TAG = CreateGroupTask.class.getSimpleName();

    private String selfCommunicationId;
    private String selfPhoneNumber;
    private ConversationInfoStore conversationInfoStore;
    /**
     * Id of the placeholder group and conversation rows; addToDBAndNotifyMembers and notifyError
     * delete the rows under this id.
     */
    private String placeholderCommunicationId;
    /**
     * Checkpoint copied into TaskInfo by createTaskInfo, set in startCreateGroup and replaced in
     * checkpointStage2.
     */
    private TaskInfo.Stage stage;
    private String serializedState;
    private Context context;
    private GroupInfoStore groupInfoStore;
    /**
     * Pipeline that execute subscribes to, or an error observable when the saved state can't be
     * parsed.
     */
    private Observable observable;
    /**
     * Read by createGroupObservable; only the stage-one path sets it, since the stage-two pipeline
     * sends no request.
     */
    private boolean keepHistory;

    public CreateGroupTask(final String displayName, final List<String> memberCommunicationIds, final boolean keepHistory) {
        // The group lives under a placeholder id until the backend returns the real one.
        final String placeholderCommunicationId = TokenGenerator.generateNumericToken();
        // The G prefix is added only here; the TaskInfo path reads the id back from saved state
        // already prefixed.
        startCreateGroup(GPrefixUtils.addGPrefix(placeholderCommunicationId), displayName, memberCommunicationIds, keepHistory);
    }

    public CreateGroupTask(TaskInfo taskInfo) {
        // These checks sit outside the try, so a null or non-create-group TaskInfo fails at once
        // instead of becoming an error observable.
        Assert.assertNotNull(taskInfo);
        Assert.assertEquals(TaskType.CREATE_GROUP, taskInfo.type);
        try {
            Log2.info(TAG, taskInfo.toString());
            JsonNode json = JsonUtils.getMapper().readTree(taskInfo.serializedState);
            switch (taskInfo.stage) {
                case STAGE_1: {
                    final String placeholderCommunicationId = JsonUtils.getMapper().treeToValue(json.path("placeholderCommunicationId"), String.class);
                    String displayName = JsonUtils.getMapper().treeToValue(json.path("displayName"), String.class);
                    List<String> memberCommunicationIds = JsonUtils.getMapper().treeToValue(json.path("members"), List.class);
                    // Read as a Boolean so that a null value falls back to false below rather than
                    // failing on unboxing.
                    Boolean keepHistory = JsonUtils.getMapper().treeToValue(json.path("keepHistory"), Boolean.class);
                    startCreateGroup(
                            placeholderCommunicationId,
                            displayName,
                            memberCommunicationIds,
                            keepHistory == null ? false : keepHistory);
                    break;
                }
                case STAGE_2: {
                    // Resumes from the saved backend response, skipping the placeholder save and
                    // the request, which already happened.
                    resumeFromResponse(
                            JsonUtils.getMapper().treeToValue(json.path("placeholderCommunicationId"), String.class),
                            JsonUtils.getMapper().treeToValue(json.path("response"), Api.CreateGroupResponse.class));
                    break;
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "Couldn't parse task. TaskInfo : " + taskInfo, e);
            // The task then ends with this error when it runs.
            observable = Observable.error(e);
        }
    }

    /**
     * Both construction paths call this before building a pipeline, because the pipeline steps use
     * these stores, the self ids and the placeholder id.
     */
    private void initStores(String placeholderCommunicationId) {
        this.context = Analytics.getContext();
        groupInfoStore = GroupInfoStore.getInstance(context);
        conversationInfoStore = ConversationInfoStore.getInstance(context);
        selfCommunicationId = SelfInfoStore.getSelfCommunicationId(context);
        selfPhoneNumber = SelfInfoStore.getSelfPhoneNumber(context);
        this.placeholderCommunicationId = placeholderCommunicationId;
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
        // No subscribeOn or observeOn is applied here, so the local steps run wherever the
        // subscription and the backend observable deliver.
        observable.subscribe(createSubscriber());
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CREATE_GROUP;
    }

    private void startCreateGroup(final String placeholderCommunicationId, final String displayName, final List<String> members, final boolean keepHistory) {
        initStores(placeholderCommunicationId);
        stage = TaskInfo.Stage.STAGE_1;
        serializedState = serializeState(
                new String[] { "placeholderCommunicationId", "displayName", "members", "keepHistory" },
                new Object[] { placeholderCommunicationId, displayName, members, keepHistory });
        this.keepHistory = keepHistory;
        // Order matters: the placeholder is saved before the request so the group shows locally at
        // once, and the checkpoint runs before the success filter, so even a failed response is
        // saved as stage two; a failed one is then dropped and the stream completes with no value.
        this.observable = Observable
                .just(GroupInfo.createPlaceholderGroup(placeholderCommunicationId, displayName, selfCommunicationId, members, System.currentTimeMillis()))
                .map(SaveGroupInfoFunc.create(this))
                .flatMap(CreateGroupRequestFunc.create(this))
                .map(CheckpointStage2Func.create(this))
                .filter(IsSuccessfulResponseFilter.create(this))
                .map(AddToDbAndNotifyFunc.create(this));
    }

    private void resumeFromResponse(final String placeholderCommunicationId, final Api.CreateGroupResponse response) {
        initStores(placeholderCommunicationId);
        // A saved response with success false is filtered out, so the resumed task completes
        // without touching the stores or sending a message.
        observable = Observable.just(response)
                .filter(IsSuccessfulStage2ResponseFilter.create(this))
                .map(AddToDbAndNotifyStage2Func.create(this));
    }

    /**
     * Writes a group row and an empty conversation row under the placeholder id, then returns the
     * same object for the request step.
     */
    GroupInfo saveGroupLocally(final GroupInfo placeholderGroupInfo) {
        groupInfoStore.update(placeholderGroupInfo.communicationId, placeholderGroupInfo);
        conversationInfoStore.update(placeholderGroupInfo.communicationId, new ConversationInfo(placeholderGroupInfo.communicationId));
        return placeholderGroupInfo;
    }

    Observable<Api.CreateGroupResponse> createGroupObservable(final GroupInfo placeholderGroupInfo) {
        // keepHistory comes from the field, not from the GroupInfo.
        return BackendUtils.constructCreateGroupObservable(placeholderGroupInfo.displayName, placeholderGroupInfo.members, keepHistory);
    }

    Api.CreateGroupResponse checkpointStage2(final Api.CreateGroupResponse response) {
        Log2.info(TAG, "checkpointStage2");
        stage = TaskInfo.Stage.STAGE_2;
        // These two keys are exactly what the STAGE_2 constructor branch reads back.
        serializedState = serializeState(new String[] { "placeholderCommunicationId", "response" }, new Object[] { placeholderCommunicationId, response });
        saveState();
        return response;
    }

    /**
     * Shared by both filter helpers; false logs a warning and drops the response from the stream.
     */
    boolean isSuccessfulResponse(final Api.CreateGroupResponse response) {
        Log2.info(TAG, "isSuccessfulCreateGroupResponse " + response.success);
        if (!response.success) {
            Log2.warn(TAG, "Create group request on backend failure. response: " + response);
        }
        return response.success;
    }

    /**
     * The real group and conversation are written before the placeholder rows are removed, then a
     * ClearEvent is posted and a join message is sent through the Conversation for the new id; the
     * returned id is what the subscriber receives.
     */
    final String addToDBAndNotifyMembers(final Api.CreateGroupResponse response) {
        Log2.info(TAG, "addToDBAndNotifyMembers");
        // The timestamp is the local time of this call, not a backend value.
        final GroupInfo groupInfo = new GroupInfo(response.groupFullInfo.communicationId, response.groupFullInfo.displayName,
                response.groupFullInfo.ownerCommunicationId, response.groupFullInfo.memberCommunicationIds, System.currentTimeMillis());
        // Add the group locally.
        groupInfoStore.update(groupInfo.communicationId, groupInfo);
        ConversationInfoStore.getInstance(context).update(groupInfo.communicationId, new ConversationInfo(groupInfo.communicationId));
        // Remove the placeholder group.
        groupInfoStore.remove(placeholderCommunicationId);
        conversationInfoStore.remove(placeholderCommunicationId);
        // The chats list swaps the placeholder row for the group.
        EventBus.getDefault().post(new EventPayloads.ClearEvent());
        // Notify the group.
        MessageBody.ControlJoinGroupContent joinGroupMsgBody = new MessageBody.ControlJoinGroupContent();
        Conversation.getInstance(groupInfo.communicationId).sendMessage(joinGroupMsgBody);
        return groupInfo.communicationId;
    }

    @Override
    protected void notifyError(Throwable e) {
        // Only a NonResumableException deletes the placeholder rows; any other error leaves them
        // in place before the base class handles it.
        if (e instanceof NonResumableException) {
            groupInfoStore.remove(placeholderCommunicationId);
            conversationInfoStore.remove(placeholderCommunicationId);
        }
        super.notifyError(e);
    }
}
