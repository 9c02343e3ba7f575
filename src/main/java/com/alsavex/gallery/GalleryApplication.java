/*
 * Application base that keeps the values passed to its constructor and applies them in onCreate,
 * in this order: Analytics first, then the properties path, then the shared-preferences handle.
 * initialize registers on EventBus and starts InitManager's background run; nothing here calls it,
 * so a subclass decides when it runs.
 */
package com.alsavex.gallery;

import android.app.Application;
import android.preference.PreferenceManager;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.init.InitManager;
import com.alsavex.gallery.utils.Preferences;

import org.greenrobot.eventbus.EventBus;

/**
 * The gallery application: sets up the common core before anything else runs.
 */
public class GalleryApplication extends Application {
    /**
     * Set once by the constructor; the platform creates applications through a no-argument
     * constructor, so a subclass supplies these values.
     */
    private final boolean debug;
    private final String propertiesPath;
    private final int experimentsConfig;
    private final boolean analyticsEnabled;
    private final int notificationIcon;

    /**
     * @param launcherIcon the app's icon; the manifest shows it
     */
    public GalleryApplication(boolean debug, String propertiesPath, int experimentsConfig,
                              boolean analyticsEnabled, int launcherIcon, int notificationIcon) {
        this.debug = debug;
        this.propertiesPath = propertiesPath;
        this.experimentsConfig = experimentsConfig;
        this.analyticsEnabled = analyticsEnabled;
        this.notificationIcon = notificationIcon;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.init(this, debug, analyticsEnabled, experimentsConfig, notificationIcon);
        // Set before any PropertiesLoader.load, which reads it.
        PropertiesLoader.path = propertiesPath;
        Preferences.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Registers the application's event handlers and starts the upgrade scripts.
     */
    protected void initialize() {
        // EventBus refuses an object without @Subscribe methods; none are declared here, so the
        // subclass must declare them.
        EventBus.getDefault().register(this);
        InitManager.getInstance().runInBackground();
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }
}
