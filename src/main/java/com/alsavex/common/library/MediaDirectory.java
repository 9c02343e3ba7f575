/*
 * Builds the videos folder under the app's external directory; label MyApp gives
 * MyApp/Media/MyApp-Videos, or null on failure.
 */
package com.alsavex.common.library;

import android.content.Context;

public class MediaDirectory {
    public static String getVideoDirectory() {
        Context context = Analytics.getContext();
        String mediaDir = "Media/" + context.getString(context.getApplicationInfo().labelRes) + "-Videos";
        return FileUtils.getInstance(context).getAppExternalDirectory(mediaDir);
    }
}
