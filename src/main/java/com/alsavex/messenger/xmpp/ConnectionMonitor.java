/*
 * Keeps at most one monitor per connection and runs every monitor's checks on one shared daemon
 * timer thread. setEnabled starts or cancels a fixed-delay task for this monitor. Each run reads
 * the connection through a weak reference and reports not-connected ahead of not-authenticated, so
 * a dropped connection produces only onNotConnected.
 */
package com.alsavex.messenger.xmpp;

import org.jivesoftware.smack.XMPPConnection;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Watches one connection: while enabled, checks once a minute that it is connected and logged in,
 * and tells the listener when it is not.
 */
public class ConnectionMonitor {

    public interface ConnectionProblemListener {
        void onNotConnected();
        void onNotAuthenticated();
    }

    private static final long CHECK_PERIOD_S = 60;
    /**
     * Uses weak keys so a connection can be garbage-collected. The monitor holds the connection
     * only weakly too, so the map's value does not keep its own key alive.
     */
    private static final Map<XMPPConnection, ConnectionMonitor> INSTANCES = new WeakHashMap<>();
    /**
     * Uses a daemon thread so the timer does not keep the process alive. All monitors share it, so
     * a slow listener delays the checks of every other monitor.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ConnectionMonitor");
        thread.setDaemon(true);
        return thread;
    });

    private final WeakReference<XMPPConnection> connection;
    /**
     * Marked volatile because callers set it on their own threads while the timer thread reads it.
     */
    private volatile ConnectionProblemListener listener;
    private ScheduledFuture<?> check;

    private ConnectionMonitor(XMPPConnection connection) {
        this.connection = new WeakReference<>(connection);
    }

    /**
     * Synchronized on the class, because WeakHashMap itself is not thread-safe.
     */
    public static synchronized ConnectionMonitor getInstanceFor(XMPPConnection connection) {
        ConnectionMonitor monitor = INSTANCES.get(connection);
        if (monitor == null) {
            monitor = new ConnectionMonitor(connection);
            INSTANCES.put(connection, monitor);
        }
        return monitor;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (enabled && check == null) {
            // The first check comes one full period, 60 s, after enabling. Enabling again while a
            // task exists adds no second task.
            check = TIMER.scheduleWithFixedDelay(this::check, CHECK_PERIOD_S, CHECK_PERIOD_S, TimeUnit.SECONDS);
        } else if (!enabled && check != null) {
            // Passes false, so a check that is already running is allowed to finish.
            check.cancel(false);
            check = null;
        }
    }

    public void setConnectionProblemListener(ConnectionProblemListener listener) {
        this.listener = listener;
    }

    private void check() {
        XMPPConnection watched = connection.get();
        if (watched == null) {
            // Once the connection has been collected, the monitor cancels its own task.
            setEnabled(false);
            return;
        }
        // Reads the listener once into a local, so a concurrent change to null cannot land between
        // the null check and the call.
        ConnectionProblemListener current = listener;
        if (current == null) {
            return;
        }
        if (!watched.isConnected()) {
            current.onNotConnected();
        } else if (!watched.isAuthenticated()) {
            current.onNotAuthenticated();
        }
    }
}
