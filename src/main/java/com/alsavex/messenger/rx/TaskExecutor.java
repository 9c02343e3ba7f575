/*
 * Runs persisted tasks inside an Android service. submitTask stores a task's TaskInfo under a
 * fresh token and starts the service with that id; onStartCommand reloads the TaskInfo, rebuilds
 * the task with Task.createTask and starts it. The static runningTasks map, guarded by
 * synchronizing on itself, keeps one live task per id, and each task's listener removes it when it
 * ends. The stored record is deleted on completion or on a NonResumableException, so retryTasks
 * can resubmit anything else left incomplete.
 */
package com.alsavex.messenger.rx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.utils.TokenGenerator;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.data.TaskInfoStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class TaskExecutor extends Service {

    private static final String TAG = TaskExecutor.class.getSimpleName();
    /**
     * Shared by the static submit and remove methods and by the service instance; every access
     * holds its lock.
     */
    private static final Map<String, Task> runningTasks = new HashMap<>();

    private TaskInfoStore taskStore;

    /**
     * The TaskInfo is stored before the service is started because startTask loads it by id and
     * returns without running anything if it is absent.
     */
    public static void submitTask(Task task) {
        String taskId = TokenGenerator.generateToken();
        TaskInfo taskInfo = task.createTaskInfo();
        taskInfo.id = taskId;
        TaskInfoStore.getInstance(Analytics.getAppContext()).update(taskId, taskInfo);
        submitTask(taskId);
    }

    private static void submitTask(String taskId) {
        Log2.debug(TAG, "submitTask " + taskId);
        synchronized(runningTasks) {
            // Only an early skip: the id can still be registered between this check and startTask,
            // which is why startTask checks again under the lock.
            if (runningTasks.containsKey(taskId)) {
                Log2.info(TAG, "Task already running " + taskId);
                return;
            }
        }

        Context context = Analytics.getAppContext();
        Intent taskService = new Intent(context, TaskExecutor.class);
        taskService.putExtra("TASK_ID", taskId);
        context.startService(taskService);
    }

    private static void removeTask(String taskId) {
        Log2.debug(TAG, "removeTask " + taskId);
        synchronized(runningTasks) {
            if (!runningTasks.containsKey(taskId)) {
                Log2.error(TAG, "Task not in running tasks list " + taskId);
                return;
            }

            runningTasks.remove(taskId);
        }
    }

    /**
     * Resubmits every id the store reports as incomplete; ids still in runningTasks are skipped by
     * submitTask.
     */
    public static void retryTasks(Context context) {
        Log2.debug(TAG, "retryTasks");
        final TaskInfoStore taskInfoStore = TaskInfoStore.getInstance(context.getApplicationContext());
        final List<String> taskIds = taskInfoStore.getIncompleteTasks();
        Log2.info(TAG, "Num incomplete tasks " + taskIds.size());
        for (String taskId : taskIds) {
            submitTask(taskId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taskStore = TaskInfoStore.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.debug(TAG, "onStartCommand. intent: " + intent);
        if (intent == null) {
            Log2.error(TAG, "Intent is null");
        } else {
            final String taskId = intent.getStringExtra("TASK_ID");
            Assert.assertNotNull(taskId);
            startTask(taskId);
        }
        // START_STICKY lets the system restart the service, and such a restart can deliver a null
        // intent, which the branch above only logs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log2.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    private void startTask(final String taskId) {
        Log2.debug(TAG, "startTask. taskId: " + taskId);
        TaskInfo taskInfo = TaskInfoStore.getInstance(this).get(taskId);
        if (taskInfo == null) {
            Log2.info(TAG, String.format("Task %s not present in store.", taskId));
            return;
        }

        final Task task;
        synchronized (runningTasks) {
            if (runningTasks.containsKey(taskId)) {
                Log2.info(TAG, "startTask. Task already running " + taskId);
                return;
            }

            // The task is created and registered inside the lock so two intents with the same id
            // can't both start it; start itself runs outside the lock.
            task = Task.createTask(taskInfo);
            task.setListener(createListener(taskId));
            runningTasks.put(taskId, task);
        }

        task.start(taskId);
    }

    private Task.TaskListener createListener(final String taskId) {
        return new Task.TaskListener() {
            @Override
            public void onComplete() {
                Log2.debug(TAG, "Task completed. Id: " + taskId);
                taskStore.remove(taskId);
                removeTask(taskId);
            }

            @Override
            public void onError(Throwable e) {
                Log2.error(TAG, "Task error. Id: " + taskId + ", e: " + e.getMessage());
                // Any other error keeps the stored record, so a later retryTasks call resubmits
                // the task from its saved stage.
                if (e instanceof Task.NonResumableException) {
                    Log2.error(TAG, "Non resumable exception for taskId: " + taskId + ". Removing from taskInfoStore");
                    taskStore.remove(taskId);
                }

                removeTask(taskId);
            }
        };
    }
}
