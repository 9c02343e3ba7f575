/*
 * Decides when to prompt the user to record a video and shows that prompt as a high-priority
 * notification opening CameraActivity. maybeShowNotification checks two gaps: at least a week
 * since the last prompt and at least twelve hours since the last camera video. It then starts a
 * RecentImagesTask, which counts camera images added in the last two minutes. If there is at least
 * one, the task stores the prompt time in Prefs and posts showVideoNotification to the main
 * thread. The last prompt time in Prefs is the state both checks share.
 */
package com.alsavex.messenger.notification;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.alsavex.camera.library.CameraActivity;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.notification.NotificationUtils;
import com.alsavex.messenger.R;

public class VideoNotificationManager {
  final static String logTag = VideoNotificationManager.class.getSimpleName();

  /**
   * A lazily created single instance, whose handler is bound to the main looper whichever thread
   * first asks for it.
   */
  private static VideoNotificationManager instance;
  public static VideoNotificationManager getInstance() {
    if (instance == null) {
      instance = new VideoNotificationManager();
    }
    return instance;
  }
  private VideoNotificationManager() {}

  Handler mainHandler = new Handler(Looper.getMainLooper());

  private static final long MILLIS_PER_SECOND = 1000;
  private static final long SECONDS_PER_MINUTE = 60;

  /**
   * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week between prompts.
   */
  static final long NOTIFICATION_SHOWN_DELAY_THRESHOLD = 7 * 24 * SECONDS_PER_MINUTE * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
  /**
   * 12 × 60 × 60 × 1000 = 43,200,000 ms, twelve hours since the last camera video.
   */
  private static final long MIN_LAST_VIDEO_DELAY_THRESHOLD = 12 * SECONDS_PER_MINUTE * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
  static final int MIN_RECENT_PHOTOS_THRESHOLD = 1;

  /**
   * Returns 0 when no prompt was ever recorded, so on a real clock the first weekly check passes.
   */
  final long getLastPromptTime() {
    return Prefs.getInstance(null).getLong(
        "PROMPT_FOR_VIDEO_NOTIFICATION_LAST_SHOWN_TIME", 0L);
  }

  final void setLastPromptTime(long timestamp) {
    Prefs.getInstance(null).putLong(
        "PROMPT_FOR_VIDEO_NOTIFICATION_LAST_SHOWN_TIME", timestamp);
  }

  public synchronized void maybeShowNotification() {
    long currentTime = System.currentTimeMillis();
    long lastShownTime = getLastPromptTime();
    // Example: a prompt recorded 8 days ago gives a gap of 691,200,000 ms, above the threshold, so
    // the video check runs next.
    if (currentTime - lastShownTime > NOTIFICATION_SHOWN_DELAY_THRESHOLD) {
      Log2.d(logTag, "Crosses notification delay threshold. currentTime: " + currentTime + ", lastShownTime: " + lastShownTime + ", threshold: 1");
      long lastCameraVideoTakenTime = DataUtility.getLastCameraVideoTakenTime();
      if (currentTime - lastCameraVideoTakenTime > MIN_LAST_VIDEO_DELAY_THRESHOLD) {
        Log2.d(logTag, "Crosses last video taken delay threshold. currentTime: " + currentTime + ", lastCameraVideoTakenTime: " + lastCameraVideoTakenTime + ", threshold: " + MIN_LAST_VIDEO_DELAY_THRESHOLD);
        // Counting queries the media store, so it runs on the task's background thread rather than
        // under this lock.
        new RecentImagesTask(this).execute();
      } else {
        Log2.d(logTag, "Can't show notification. Not enough time since last video taken." +
            "currentTime: " + currentTime + ", lastCameraVideoTakenTime: " + lastCameraVideoTakenTime + ", threshold: " + MIN_LAST_VIDEO_DELAY_THRESHOLD);
      }
    } else {
      Log2.d(logTag, "Can't show notification. Not enough time spent since last notification. currentTime: "
          + currentTime + ", lastShownTime: " + lastShownTime);
    }
  }

  final void showVideoNotification() {
    Context context = Analytics.getContext();
    NotificationUtils.showNotification(context,
                                      "",
                                      6,
                                      context.getString(R.string.messaging_prompt_for_video_notification_message),
                                      NotificationUtils.createContentIntent(context, "", 5, CameraActivity.class),
                                      NotificationCompat.PRIORITY_HIGH);
  }

  // Counts camera images added to the media store within the last two minutes.
  static synchronized int countRecentCameraImages() {
    Log2.d(logTag, "scanRecentCameraImagesFromMediaStore start");
    Context context = Analytics.getContext();
    int numRecentImages = 0;

    long gmt = System.currentTimeMillis();
    // date_added is kept in seconds, so the cut-off is built in seconds: at 10,000,000 ms it is
    // 10,000 − 120 = 9,880.
    long gmtSecondsAgo = (gmt / MILLIS_PER_SECOND) - SECONDS_PER_MINUTE * 2;
    String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
    String selection = "date_added >= ? ";
    String[] selectionArgs = { Long.toString(gmtSecondsAgo) };
    String order = MediaStore.Images.Media.DATE_ADDED + " DESC";
    Cursor cursor;

    try {
      cursor = context.getContentResolver().
          query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, order);
    } catch (Exception e) {
      Log2.error(logTag, "Error while running query.", e);
      return 0;
    }

    if (cursor == null) {
      Log2.d(logTag, "cursor null");
      return 0;
    }
    else {
      // A row counts only if DataUtility judges its file path to be camera media; other rows are
      // logged and skipped.
      if (cursor.moveToFirst()) {
        do {
          int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          String imagePath = cursor.getString(dataIndex);
          if (DataUtility.isCameraMedia(imagePath)) {
            ++numRecentImages;
            Log2.d(logTag, "Found recent camera image: " + imagePath);
          } else {
            Log2.d(logTag, "Ignore recent non-camera image: " + imagePath);
          }
        } while (cursor.moveToNext());
      }
      // Closed on the normal path once all rows are read. A query exception or a null cursor
      // returns 0, which is below the one-image minimum.
      cursor.close();
      Log2.d(logTag, "Found " + numRecentImages + " images added in the last " +
          SECONDS_PER_MINUTE * 2 + " seconds");
    }
    return numRecentImages;
  }
}
