/*
 * Shows a blinking recording time as mm:ss. start() stamps startTimeMs and posts updateTimer,
 * which shows accumulatedMs plus the time since that stamp and reposts itself every 500 ms.
 * pause() folds the running span into accumulatedMs and starts blinking, and reset() zeroes it and
 * hides the view. getVideoLengthMs returns accumulatedMs, which includes the current span only
 * after pause().
 */
package com.alsavex.camera.library.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavex.gallery.R;

public class RecordingFeedbackView extends LinearLayout {
    private static final String TAG = RecordingFeedbackView.class.getSimpleName();

    Animator blinkAnimator;
    TextView timeText;
    Handler handler = new Handler();
    long startTimeMs = 0;
    long accumulatedMs = 0;

    public RecordingFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_camera_recording_feedback, this);
        timeText = (TextView) findViewById(R.id.time);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(500);
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Rounding turns the fade into a step, so alpha jumps between 0 and 1 halfway
                // through each 500 ms run and the reversed infinite repeats make the view blink
                // instead of fade.
                return Math.round(input);
            }
        });
        blinkAnimator = animator;
        setVisibility(INVISIBLE);
    }

    public void startFrom(long videoLengthMs) {
        accumulatedMs = videoLengthMs;
        blinkAnimator.start();
        videoLengthMs = videoLengthMs / 1000;
        // Example: 125000 ms becomes 125 s and shows 02:05; minutes are not wrapped into hours, so
        // 3700 s shows 61:40.
        String timeValue = String.format("%02d:%02d", videoLengthMs / 60, videoLengthMs % 60);
        timeText.setText(timeValue);
        setVisibility(VISIBLE);
    }

    public void start() {
        startTimeMs = SystemClock.elapsedRealtime();
        handler.post(updateTimer);
        // Stops the blink and forces full opacity so the time stays visible while the timer runs.
        blinkAnimator.end();
        setAlpha(1);
        setVisibility(VISIBLE);
    }

    public void pause() {
        handler.removeCallbacksAndMessages(null);
        // Example: accumulatedMs 10000, started at 50000 and paused at 53500 gives 13500.
        accumulatedMs = SystemClock.elapsedRealtime() - startTimeMs + accumulatedMs;
        blinkAnimator.start();
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        accumulatedMs = 0;
        blinkAnimator.end();
        setAlpha(1);
        setVisibility(INVISIBLE);
    }

    public long getVideoLengthMs() {
        return accumulatedMs;
    }

    Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            long millis = SystemClock.elapsedRealtime() - startTimeMs + accumulatedMs;
            millis = millis / 1000;
            String timeValue = String.format("%02d:%02d", millis / 60, millis % 60);
            timeText.setText(timeValue);
            handler.postDelayed(this, 500);
        }
    };
}
