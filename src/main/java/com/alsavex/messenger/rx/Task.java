package com.alsavex.messenger.rx;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.data.TaskInfoStore;
import com.fasterxml.jackson.databind.node.ObjectNode;

import rx.Subscriber;

/**
 * Abstract {@link Task} class. The {@link TaskInfo} corresponding to the task is serialized as a string.
 * This string (called serializedState) is persisted into the database for checkpointing.
 */
public abstract class Task {
    public static final String TAG = Task.class.getSimpleName();

    private TaskInfoStore taskInfoStore;
    private TaskType taskType;
    private String taskId;
    private TaskListener listener;

    /**
     * Creates the {@link Task} from the {@link TaskInfo}.
     *
     * @param taskInfo an instance of {@link TaskInfo}, possibly from a checkpoint.
     * @return {@link Task} an instance of the {@link Task} fully initialized for resuming.
     */
    public static Task createTask(TaskInfo taskInfo) {
        // Subclass constructors catch their own parse errors, so a returned task may not be fully
        // initialised.
        Task task;
        switch (taskInfo.type) {
            case CREATE_GROUP:
                task = new CreateGroupTask(taskInfo);
                break;
            case UPLOAD_MEDIA:
                task = new UploadMediaTask(taskInfo);
                break;
            case SHARE_MEDIA:
                task = new ShareMediaTask(taskInfo);
                break;
            case DOWNLOAD_MEDIA:
                task = new DownloadMediaTask(taskInfo);
                break;
            case JOIN_GROUP:
                task = new JoinGroupTask(taskInfo);
                break;
            case ADD_TO_GROUP:
                task = new AddToGroupTask(taskInfo);
                break;
            default:
                Log2.error(TAG, "Unknown task type for taskInfo: " + taskInfo);
                // An unknown type returns null, and callers must handle that.
                task = null;
        }

        return task;
    }

    /**
     * Enum defining all supported Task types. Each Task type has an implementation subclassing Task.
     */
    public enum TaskType {
        /**
         * Each value needs a case in createTask; otherwise resuming returns null.
         */
        CREATE_GROUP,
        JOIN_GROUP,
        UPLOAD_MEDIA,
        SHARE_MEDIA,
        DOWNLOAD_MEDIA,
        ADD_TO_GROUP
    }

    public Task() {
        // This is called from the superclass constructor before subclass fields are initialised.
        // Implementations must return a constant without touching instance state.
        taskType = getTaskType();
        taskInfoStore = TaskInfoStore.getInstance(Analytics.getAppContext());
    }

    /**
     * Returns the type of this task.
     */
    protected abstract TaskType getTaskType();

    /**
     * Create a {@link TaskInfo} which represents the state of the task. The object is
     * persisted under the taskId given to {@link #start(String)}.
     */
    protected abstract TaskInfo createTaskInfo();

    /**
     * Called from {@link #start(String)} after the taskId is set.
     */
    protected abstract void execute();

    /**
     * Starts the task.
     * @param taskId id under which the task state is persisted.
     */
    public void start(String taskId) {
        // The id is set before execute, so any saveState during execution stores the state under
        // it.
        setTaskId(taskId);
        execute();
    }

    /**
     * Called from the tasks to persist their state upon checkpointing.
     */
    protected void saveState() {
        TaskInfo taskInfo = createTaskInfo();
        // taskId is null until start() is called, so saveState is only meaningful after that.
        taskInfo.id = taskId;
        taskInfoStore.update(taskId, taskInfo);
    }


    private void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setListener(TaskListener taskListener) {
        listener = taskListener;
    }

    protected void notifyCompleted() {
        // Without a listener, completion is silently dropped.
        if (listener != null) {
            listener.onComplete();
        }
    }

    protected void notifyError(Throwable e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    protected <T> Subscriber<T> createSubscriber() {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
                notifyCompleted();
            }

            @Override
            public void onError(Throwable e) {
                Log2.exception(TAG, "Error in task " + taskId + " type " + taskType, e);
                notifyError(e);
            }

            @Override
            public void onNext(T t) {
                // Emitted items are only logged; completion and errors are what reach the
                // listener.
                Log2.info(TAG, String.format("Item emitted by task: %s type: %s item: %s", taskId, taskType, t));
            }
        };
    }

    /**
     * keys and values are parallel arrays: values must be at least as long as keys, and any extra
     * values are ignored. For example, {"messageId"} with {"m7"} gives {"messageId":"m7"}. A write
     * failure returns null.
     */
    protected String serializeState(String[] keys, Object[] values) {
        ObjectNode jsonNode = JsonUtils.getMapper().createObjectNode();
        for (int i=0; i<keys.length; ++i) {
            jsonNode.putPOJO(keys[i], JsonUtils.getMapper().valueToTree(values[i]));
        }

        String serializedState = null;
        try {
            serializedState = JsonUtils.getMapper().writeValueAsString(jsonNode);
        } catch (Exception e) {
            Log2.error(TAG, "Error serializing state " + e);
        }
        return serializedState;
    }

    /**
     * Interface to be notified on completion and errors of a long running Task.
     */
    interface TaskListener {
        void onComplete();
        void onError(Throwable t);
    }

    /**
     * An exception that should be shown to the user and not attempted
     * to resume.
     */
    public static class NonResumableException extends RuntimeException {
        /**
         * The default is null; subclasses override it to give the user-facing text.
         */
        public String getUserMessage() {
            return null;
        }
    }
}
