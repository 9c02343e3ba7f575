/*
 * Persisted record of a task, holding its id, task type, progress stage and a serialized state
 * string; toString prints all four fields.
 */
package com.alsavex.messenger.data;

import com.alsavex.messenger.rx.Task;

public class TaskInfo  {

    /**
     * STAGE_COMPLETE marks a finished task; TaskInfoStore treats every other value, and null, as
     * incomplete.
     */
    public enum Stage{
        STAGE_COMPLETE,
        STAGE_1,
        STAGE_2,
        STAGE_3,
        STAGE_4,
        STAGE_5,
        STAGE_6,
        STAGE_7
    }

    public String id;
    public Task.TaskType type;
    public Stage stage;
    public String serializedState;

    @Override
    public String toString() {
        return "TaskInfo{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", stage=" + stage +
                ", serializedState='" + serializedState + '\'' +
                '}';
    }
}
