/*
 * Wraps one call to FeedbackUploader.uploadInfo, together with its string, so the call can be
 * handed to a thread or executor.
 */
package com.alsavex.common.library.feedback;

/**
 * Runs FeedbackUploader.uploadInfo on the upload thread.
 */
final class FeedbackUploadRunnable implements Runnable {
    private final FeedbackUploader uploader;
    private final String feedbackInfoStr;

    private FeedbackUploadRunnable(FeedbackUploader uploader, String feedbackInfoStr) {
        this.uploader = uploader;
        this.feedbackInfoStr = feedbackInfoStr;
    }

    /**
     * Static factory over the private constructor; the returned Runnable sends the same string
     * each time it runs.
     */
    public static Runnable create(FeedbackUploader uploader, String feedbackInfoStr) {
        return new FeedbackUploadRunnable(uploader, feedbackInfoStr);
    }

    @Override
    public void run() {
        uploader.uploadInfo(feedbackInfoStr);
    }
}
