/*
 * Counts recent camera images off the main thread, then decides on the main thread whether to
 * prompt for a video. It re-checks the one-week gap since the last prompt and requires at least
 * one recent image. When both hold, it records the prompt time and posts the notification.
 */
package com.alsavex.messenger.notification;

import android.os.AsyncTask;

import com.alsavex.common.library.Log2;

class RecentImagesTask extends AsyncTask<String, Void, Integer> {
  final VideoNotificationManager manager;
  RecentImagesTask(VideoNotificationManager manager) {
    this.manager = manager;
  }
  @Override
  protected Integer doInBackground(String... params) {
    return VideoNotificationManager.countRecentCameraImages();
  }

  @Override
  protected void onPostExecute(Integer numRecentImages) {
    super.onPostExecute(numRecentImages);
    long currentTime = System.currentTimeMillis();
    // The gap is checked again here because another prompt may have been recorded while the count
    // ran.
    if (currentTime - manager.getLastPromptTime() < VideoNotificationManager.NOTIFICATION_SHOWN_DELAY_THRESHOLD) {
      Log2.d(
          VideoNotificationManager.logTag,
          "Notification race");
    } else {
      if (numRecentImages >= VideoNotificationManager.MIN_RECENT_PHOTOS_THRESHOLD) {
        Log2.d(
            VideoNotificationManager.logTag,
            "Crosses min recent images threshold. numRecentImages: "
                + numRecentImages);
        // The time is recorded before posting, so a second task finishing right after sees the new
        // time and stops.
        manager.setLastPromptTime(System.currentTimeMillis());
        manager.mainHandler.postDelayed(NotificationRunnable.create(manager), 0);
      } else {
        Log2.d(
            VideoNotificationManager.logTag,
            "Can't show notification. Not enough recent images: "
                + numRecentImages);
      }
    }
  }
}
