/*
 * Maps task tags to in-memory callbacks. scheduleTask stores the callback and schedules the task;
 * onRunTask looks the callback up by tag and returns its result code.
 */
package com.alsavex.gallery.data;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's periodic tasks: each tag's callback is kept in memory, since the application
 * schedules them again on every process start.
 */
public class GcmTaskServiceImpl extends GcmTaskService {
    private static final String TAG = GcmTaskServiceImpl.class.getSimpleName();

    /**
     * Static and never saved, so it is empty in a new process until scheduleTask runs again;
     * access is synchronized because onRunTask runs on the service's background thread.
     */
    private static final Map<String, TaskCallback> callbacks = new HashMap<>();

    public interface TaskCallback {
        int run();
    }

    public static void scheduleTask(String tag, PeriodicTask.Builder builder, TaskCallback callback) {
        synchronized (callbacks) {
            // A second call with the same tag replaces the callback.
            callbacks.put(tag, callback);
        }
        GcmNetworkManager.getInstance(Analytics.getAppContext()).schedule(builder.build());
    }

    @Override
    public int onRunTask(TaskParams params) {
        TaskCallback callback;
        synchronized (callbacks) {
            callback = callbacks.get(params.getTag());
        }
        // A task that fires before its callback is registered reports failure instead of crashing.
        if (callback == null) {
            Log2.warn(TAG, "No callback for task " + params.getTag());
            return GcmNetworkManager.RESULT_FAILURE;
        }
        Log2.info(TAG, "Running task " + params.getTag());
        return callback.run();
    }
}
