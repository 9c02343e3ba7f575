/*
 * Holds one static, publicly writable SharedPreferences reference, which is null until something
 * assigns it.
 */
package com.alsavex.gallery.utils;

import android.content.SharedPreferences;

/**
 * The gallery's preferences: the default SharedPreferences, set when the application starts.
 */
public class Preferences {
    public static SharedPreferences sharedPreferences;
}
