/*
 * Adapts DownloadMediaTask.checkWifiAndStart to an Observable.OnSubscribe: each subscription casts
 * the raw argument to a Subscriber and hands it to the task.
 */
package com.alsavex.messenger.rx;

import rx.Observable;
import rx.Subscriber;

final class DownloadMediaOnSubscribe implements Observable.OnSubscribe {
  private final DownloadMediaTask downloadTask;

  private DownloadMediaOnSubscribe(final DownloadMediaTask downloadTask) {
    this.downloadTask = downloadTask;
  }

  public static Observable.OnSubscribe create(final DownloadMediaTask downloadTask) {
    return new DownloadMediaOnSubscribe(downloadTask);
  }

  @Override public void call(Object o) {
    downloadTask.checkWifiAndStart((Subscriber) o);
  }
}
