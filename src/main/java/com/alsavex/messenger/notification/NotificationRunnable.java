/*
 * Wraps the manager's showVideoNotification in a Runnable so that RecentImagesTask can post it to
 * the manager's main-thread Handler.
 */
package com.alsavex.messenger.notification;

final class NotificationRunnable implements Runnable {
  private final VideoNotificationManager manager;


  private NotificationRunnable(VideoNotificationManager manager) {
    this.manager = manager;
  }

  public static Runnable create(VideoNotificationManager manager) {
    return new NotificationRunnable(manager);
  }

  @Override
  public void run() {
    manager.showVideoNotification();
  }
}
