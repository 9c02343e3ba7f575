package com.alsavex.messenger.rx;

import rx.functions.Func1;

/**
 * Binds one media id, so each untyped upstream value becomes a download observable for that same
 * id.
 */
final class DownloadMediaMapper implements Func1 {
  private final DownloadMediaTask downloadTask;

  private final String mediaId;

  private DownloadMediaMapper(final DownloadMediaTask downloadTask, final String mediaId) {
    this.downloadTask = downloadTask;
    this.mediaId = mediaId;
  }

  public static Func1 create(final DownloadMediaTask downloadTask, final String mediaId) {
    return new DownloadMediaMapper(downloadTask, mediaId);
  }

  @Override public Object call(final Object inputValue) {
    return downloadTask.constructDownloadObservable(mediaId, inputValue);
  }
}
