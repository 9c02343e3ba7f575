package com.alsavex.messenger.rx;

import rx.functions.Func1;

/**
 * Binds one file path prefix, so each untyped upstream value becomes a download observable for
 * that same prefix.
 */
final class DownloadMediaMapper implements Func1 {
  private final DownloadMediaTask downloadTask;

  private final String filePathPrefix;

  private DownloadMediaMapper(final DownloadMediaTask downloadTask, final String filePathPrefix) {
    this.downloadTask = downloadTask;
    this.filePathPrefix = filePathPrefix;
  }

  public static Func1 create(final DownloadMediaTask downloadTask, final String filePathPrefix) {
    return new DownloadMediaMapper(downloadTask, filePathPrefix);
  }

  @Override public Object call(final Object inputValue) {
    return downloadTask.constructDownloadObservable(filePathPrefix, inputValue);
  }
}
