/*
 * Loads a properties asset on each call to load; the static path must be set first, since a null
 * path makes load throw.
 */
package com.alsavex.common.library.widgets;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings asset that the application names (for example "assets/gallery.properties").
 */
public class PropertiesLoader {
    private static final String TAG = PropertiesLoader.class.getSimpleName();
    private static final String ASSETS_PREFIX = "assets/";

    public static String path;

    public static Properties load() {
        Properties properties = new Properties();
        // AssetManager paths are relative to the assets folder: "assets/gallery.properties"
        // becomes "gallery.properties".
        String asset = path.startsWith(ASSETS_PREFIX) ? path.substring(ASSETS_PREFIX.length()) : path;
        try (InputStream in = Analytics.getAppContext().getAssets().open(asset)) {
            properties.load(in);
        } catch (Exception e) {
            Log2.error(TAG, "Cannot read " + path, e);
        }
        return properties;
    }
}
