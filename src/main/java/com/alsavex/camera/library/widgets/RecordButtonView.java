/*
 * Turns touches into a press-and-release scale animation and tells the listener about each step
 * only after its animation finishes. A down touch grows the first child to 1.2x in 150 ms, then
 * posts onDown; an up or cancel shrinks it back to 1.0x in 100 ms, then posts onUp. Both animators
 * and the handler are shared, and each start cancels the opposite animation and clears the handler
 * before starting.
 */
package com.alsavex.camera.library.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.alsavex.common.library.Log2;
import com.alsavex.gallery.R;

public class RecordButtonView extends FrameLayout {
    private static final String TAG = RecordButtonView.class.getSimpleName();
    public interface OnInteractListener {
        public void onDown();
        public void onUp();
    }

    OnInteractListener listener;
    boolean pressed = false;
    boolean isActive = false;
    Animator downAnimator;
    Animator upAnimator;
    Handler handler = new Handler();

    public RecordButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The layout must be inflated before the animators are built, since both target getChildAt(0),
     * the inflated child.
     */
    private void initView() {
        inflate(getContext(), R.layout.view_camera_record_button, this);
        createDownAnimation();
        createUpAnimation();

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                // With no listener, touches are not consumed and no animation runs, so
                // setOnInteractListener must be called for the button to react at all.
                if (listener == null) {
                    return false;
                }
                int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startDownAnimation();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        startUpAnimation();
                        break;
                    // Moves and any other action return false; only down, up and cancel are
                    // consumed.
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    private void createDownAnimation() {
        // With a single target value the animation starts from the current scale, so a press
        // during a running release grows from wherever the shrink had reached.
        ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(getChildAt(0), "scaleX", 1.2f);
        ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(getChildAt(0), "scaleY", 1.2f);

        AnimatorSet set = new AnimatorSet();
        set.play(scaleAnimatorX).with(scaleAnimatorY);
        set.setDuration(150);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log2.debug(TAG, "down animation end");
                super.onAnimationEnd(animation);
                // The callback is posted rather than called directly, so a later
                // removeCallbacksAndMessages on the same handler can drop it before it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log2.debug(TAG, "down animation end posted");
                        listener.onDown();
                    }
                });
            }
        });
        downAnimator = set;
    }

    private void createUpAnimation() {
        ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(getChildAt(0), "scaleX", 1.0f);
        ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(getChildAt(0), "scaleY", 1.0f);

        AnimatorSet set = new AnimatorSet();
        set.play(scaleAnimatorX).with(scaleAnimatorY);
        set.setDuration(100);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Log2.debug(TAG, "up animation end");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log2.debug(TAG, "up animation end posted");
                        listener.onUp();
                    }
                });
            }
        });
        upAnimator = set;
    }

    void startDownAnimation() {
        // Cancelling an AnimatorSet still runs its onAnimationEnd, which posts the other callback;
        // clearing the handler only after the cancel removes that post.
        upAnimator.cancel();
        handler.removeCallbacksAndMessages(null);
        Log2.debug(TAG, "Down animation start");
        downAnimator.start();
    }

    void startUpAnimation() {
        // Example: a release 50 ms into the 150 ms grow cancels it, and the onDown posted by that
        // cancel is removed, so the listener gets onUp with no onDown before it.
        downAnimator.cancel();
        handler.removeCallbacksAndMessages(null);
        Log2.debug(TAG, "Up animation start");
        upAnimator.start();
    }
}
