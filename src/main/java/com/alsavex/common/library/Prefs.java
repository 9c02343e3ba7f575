/*
 * Wraps the default SharedPreferences, and getInstance builds a fresh wrapper on every call. Each
 * put writes through a new editor with apply, and each get returns the stored value or the given
 * default. A null context falls back to Analytics' context, so in that case Analytics.init must
 * have run first.
 */
package com.alsavex.common.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences. A null context means the application context.
 */
public class Prefs {
    private final SharedPreferences prefs;

    private Prefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Prefs getInstance(Context context) {
        // A non-null context is narrowed to its application context, so an Activity passed here is
        // not held.
        return new Prefs(context == null ? Analytics.getAppContext() : context.getApplicationContext());
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            // After a removal, getString returns the caller's default for this key.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value and a failed disk write is not reported.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
