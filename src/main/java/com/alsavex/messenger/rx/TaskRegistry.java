/*
 * Singleton in-memory registry that runs ReplayObservableTask instances under caller-chosen ids
 * and lets callers look them up while they run. register rejects an id already present, installs a
 * listener that drops the entry on completion or error, and only then executes the task.
 */
package com.alsavex.messenger.rx;

import com.alsavex.common.library.Log2;

import java.util.HashMap;
import java.util.Map;

public class TaskRegistry {
    private static final String TAG = TaskRegistry.class.getSimpleName();

    private static TaskRegistry instance;

    public static TaskRegistry getInstance() {
        if (instance == null) {
            instance = new TaskRegistry();
        }
        return instance;
    }

    private Map<String, ReplayObservableTask> tasks = new HashMap<>();

    private TaskRegistry() {
    }

    public boolean register(String taskId, ReplayObservableTask task) {
        if (tasks.containsKey(taskId)) {
            return false;
        }

        task.setListener(createCompletionListener(taskId));
        tasks.put(taskId, task);
        task.execute();
        return true;
    }

    /**
     * Returns null when the id was never registered or its task has already completed or failed.
     */
    public ReplayObservableTask get(String taskId) {
        return tasks.get(taskId);
    }

    private Task.TaskListener createCompletionListener(final String taskId) {
        return new Task.TaskListener() {
            @Override
            public void onComplete() {
                Log2.debug(TAG, "Task completed. Id: " + taskId);
                tasks.remove(taskId);
            }

            @Override
            public void onError(Throwable e) {
                Log2.error(TAG, "Task error. Id: " + taskId + ", e: " + e.getMessage());
                tasks.remove(taskId);
            }
        };
    }
}
