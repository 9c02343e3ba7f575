// Stand-in for Google Play services' GCM network manager (play-services-gcm), which is not served.
// schedule() runs a periodic task's service onRunTask at its period, from the main looper, so that
// Robolectric's clock drives it. A task already scheduled under the same tag is kept.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> scheduled = new HashSet<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        if (!scheduled.add(task.tag)) {
            return;
        }
        // Every task is cast to PeriodicTask here, so any other Task throws ClassCastException,
        // while the real manager also accepts one-off tasks.
        final long periodMs = ((PeriodicTask) task).periodSeconds * 1000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    task.service.newInstance().onRunTask(new TaskParams(task.tag));
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                handler.postDelayed(this, periodMs);
            }
        }, periodMs);
    }
}
