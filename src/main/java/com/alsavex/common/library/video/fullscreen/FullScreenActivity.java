/*
 * Builds a VideoView in code and plays the paths of the received FullScreenData in order. The data
 * object holds all the state: index picks the file, and durationMs holds the position in
 * milliseconds, saved on pause or back and sought to on resume. Completion and errors both advance
 * through playNext, and every way out goes through exit, which returns the updated data.
 */
package com.alsavex.common.library.video.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alsavex.common.library.Log2;

/**
 * Plays the videos of a FullScreenData one after another, full screen, from its index and position. On leaving
 * it returns RESULT_OK with the result type and the data updated to where the viewer stopped.
 */
public class FullScreenActivity extends Activity {
    private static final String TAG = FullScreenActivity.class.getSimpleName();
    public static final String FULL_SCREEN_DATA_TAG = "FS_FULL_SCREEN_DATA_TAG";
    public static final String RESULT_TYPE_KEY = "RESULT_TYPE_KEY";
    public static final String RESULT_TYPE_NORMAL_EXIT = "FS_RESULT_TYPE_NORMAL_EXIT";
    public static final String RESULT_FULL_SCREEN_DATA_KEY = "FS_RESULT_FULL_SCREEN_DATA_KEY";

    private FullScreenData data;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = getIntent().getParcelableExtra(FULL_SCREEN_DATA_TAG);
        // With no files there is nothing to show; finishing inside onCreate means onResume never
        // runs, so it never meets a null VideoView.
        if (data == null || data.filePaths == null || data.filePaths.isEmpty()) {
            Log2.error(TAG, "Nothing to play");
            finish();
            return;
        }
        // An index outside the list restarts from the first file at 0 ms instead of failing in
        // get.
        if (data.index < 0 || data.index >= data.filePaths.size()) {
            data.index = 0;
            data.durationMs = 0;
        }
        FrameLayout root = new FrameLayout(this);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(mp -> playNext());
        // Returning true marks the error handled, so the broken file is logged and skipped and the
        // queue goes on.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Log2.error(TAG, "Cannot play " + data.filePaths.get(data.index) + ": " + what + "/" + extra);
            playNext();
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the file on every resume, since onPause stopped playback; the seek returns to
        // the saved position.
        videoView.setVideoPath(data.filePaths.get(data.index));
        videoView.seekTo((int) data.durationMs);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved first so the next onResume seeks back to it.
        data.durationMs = videoView.getCurrentPosition();
        videoView.stopPlayback();
    }

    private void playNext() {
        // With three files, index 0 and 1 advance; at index 2 the queue is done and the activity
        // exits.
        if (data.index + 1 < data.filePaths.size()) {
            data.index++;
            data.durationMs = 0;
            videoView.setVideoPath(data.filePaths.get(data.index));
            videoView.start();
        } else {
            // Zeroed so the returned data points at the start of the last file.
            data.durationMs = 0;
            exit();
        }
    }

    @Override
    public void onBackPressed() {
        data.durationMs = videoView.getCurrentPosition();
        exit();
    }

    private void exit() {
        setResult(RESULT_OK, new Intent()
                .putExtra(RESULT_TYPE_KEY, RESULT_TYPE_NORMAL_EXIT)
                .putExtra(RESULT_FULL_SCREEN_DATA_KEY, data));
        finish();
    }
}
