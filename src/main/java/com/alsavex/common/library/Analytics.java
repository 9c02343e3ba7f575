/*
 * Keeps one process-wide instance, created by init, holding the application context, a debug flag
 * and experiment flags read from a raw properties resource. The static getters hand this context
 * and these flags to other code, and every event method reduces to a single debug log line built
 * by record. init must run before any static getter, because the getters use the instance without
 * a null check. Calling init again replaces the instance.
 */
package com.alsavex.common.library;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the application context, the app's flags and the experiment flags, and records analytics
 * events (to the log: no analytics service is bundled).
 */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * This is set only by init and stays null until then.
     */
    private static Analytics instance;

    private final Context context;
    private final boolean debug;
    private final Properties experiments = new Properties();

    public boolean enabled;
    public boolean ijkPlayerEnabled;
    public int smallIcon;

    private Analytics(Context context, boolean debug, boolean enabled, int experimentsConfig, int smallIcon) {
        this.context = context;
        this.debug = debug;
        this.enabled = enabled;
        this.smallIcon = smallIcon;
        // A missing or unreadable resource is logged and leaves experiments empty, so every flag
        // reads as off instead of construction failing.
        try (InputStream in = context.getResources().openRawResource(experimentsConfig)) {
            experiments.load(in);
        } catch (Exception e) {
            Log2.error(TAG, "Cannot read the experiments config", e);
        }
        // This flag is cached at construction, while the other experiment flags are looked up on
        // each call.
        ijkPlayerEnabled = isExperimentOn("ijk_player");
    }

    public static Analytics init(Context appContext, boolean debug, boolean enabled, int experimentsConfig, int smallIcon) {
        instance = new Analytics(appContext, debug, enabled, experimentsConfig, smallIcon);
        return instance;
    }

    public static Analytics getInstance() {
        return instance;
    }

    public static Analytics getTracker() {
        return instance;
    }

    public static Context getContext() {
        return instance.context;
    }

    public static Context getAppContext() {
        return instance.context;
    }

    public static boolean isDebug() {
        return instance.debug;
    }

    public static boolean isDebugMode() {
        return instance.isExperimentOn("debug_mode");
    }

    public static boolean isKeepHistoryEnabled() {
        return instance.isExperimentOn("keep_history");
    }

    public static boolean isPublicGroupsEnabled() {
        return instance.isExperimentOn("public_groups");
    }

    private boolean isExperimentOn(String name) {
        // A missing key gives null, which parseBoolean turns into false; only the text true, in
        // any letter case, switches a flag on.
        return Boolean.parseBoolean(experiments.getProperty(name));
    }

    public void trackEvent(String category, String action) {
        record(category, action, null);
    }

    public void trackEvent(String category, String action, String label) {
        record(category, action, label);
    }

    public void trackEvent(String category, String action, long value) {
        record(category, action, String.valueOf(value));
    }

    public void trackEvent(String category, String action, Map<String, String> attributes, Map<String, Long> metrics) {
        // Both maps are rendered with their toString, so a null map appears as the word null.
        record(category, action, attributes + " " + metrics);
    }

    public void trackLabeledEvent(String category, String action, String label) {
        record(category, action, label);
    }

    public void trackScreen(String category, String screen) {
        record(category, "screen", screen);
    }

    public void sendEvent(String category, String action, String label, long value) {
        // The label and value are joined with a space; a null label prints as null here, unlike
        // record's own null handling.
        record(category, action, label + " " + value);
    }

    public void logEvent(String category, String action) {
        record(category, action, null);
    }

    public void logEvent(String category, String action, String label) {
        record(category, action, label);
    }

    public void logEvent(String category, String action, long value) {
        record(category, action, String.valueOf(value));
    }

    private void record(String category, String action, String label) {
        // This builds category/action and adds /label when a label is given; for example,
        // ("video","play","hd") logs video/play/hd.
        Log2.debug(TAG, category + "/" + action + (label == null ? "" : "/" + label));
    }
}
