/*
 * Reads and writes the download-on-Wi-Fi-only setting in the shared Prefs store, using the context
 * from Analytics.
 */
package com.alsavex.messenger.messaging;

import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.Analytics;

public class DownloadMediaPreferences
{
  private static final String PREFS_KEY_DOWNLOAD_ON_WIFI_ONLY = "DownloadMedia.PREFS_KEY_DOWNLOAD_ON_WIFI_ONLY";

  public static boolean getDownloadOnWifiOnly()
  {
    // The default is false, so downloads are not limited to Wi-Fi until the setting has been
    // stored.
    return Prefs.getInstance(Analytics.getContext()).getBoolean(PREFS_KEY_DOWNLOAD_ON_WIFI_ONLY, false);
  }

  public static void setDownloadOnWifiOnly(boolean value)
  {
    Prefs.getInstance(Analytics.getContext()).putBoolean(PREFS_KEY_DOWNLOAD_ON_WIFI_ONLY, value);
  }
}
