/*
 * Reads one stored boolean through the shared Prefs instance, keyed by a single preference name;
 * nothing here writes it, so callers get their own default until it is stored.
 */
package com.alsavex.common.library.video;

import android.content.Context;

import com.alsavex.common.library.Prefs;

/**
 * The user's playback settings.
 */
public class VideoPlaybackSettings {
    private static final String PREFS_VOLUME_KEY = "pref_key_video_volume_key";

    /**
     * Whether volume-up during inline playback is taken by the app (stop the video, show the volume
     * control); defaultValue until the user chooses. context may be null.
     */
    public static boolean shouldHandleVolumeKey(Context context, boolean defaultValue) {
        return Prefs.getInstance(context).getBoolean(PREFS_VOLUME_KEY, defaultValue);
    }
}
