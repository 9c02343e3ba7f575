/*
 * Shows a focus marker over the camera view. showFocus makes it visible in white and drops any
 * pending hide. showSuccess or showError then tints it green or red and hides it after 2000 ms
 * through the handler, while hide() makes it invisible at once.
 */
package com.alsavex.camera.library.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsavex.gallery.R;

public class FocusIndicatorView extends FrameLayout {
    public ImageView focusImage;
    /**
     * Created on the thread that builds the view and holds the delayed hides posted by
     * scheduleHide. showFocus clears them, so a new focus attempt is not hidden by the previous
     * result's timer.
     */
    Handler handler = new Handler();

    public FocusIndicatorView(Context context) {
        super(context);
        initView();
    }

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void showFocus() {
        focusImage.setVisibility(View.VISIBLE);
        focusImage.setColorFilter(Color.WHITE);
        handler.removeCallbacksAndMessages(null);
    }

    public void showSuccess() {
        focusImage.setColorFilter(Color.GREEN);
        scheduleHide();
    }

    public void showError() {
        focusImage.setColorFilter(Color.RED);
        scheduleHide();
    }

    private void scheduleHide() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusImage.setVisibility(INVISIBLE);
            }
        }, 2000);
    }

    public void hide() {
        focusImage.setVisibility(INVISIBLE);
    }

    private void initView() {
        inflate(getContext(), R.layout.view_camera_focus_indicator, this);
        focusImage = (ImageView) findViewById(R.id.focus_view);
        focusImage.setVisibility(INVISIBLE);
    }
}
