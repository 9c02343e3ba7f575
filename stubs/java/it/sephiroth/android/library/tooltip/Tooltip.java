// Stand-in for the it.sephiroth Tooltip library (not served): a small working replacement with only the members
// the app calls. A tooltip is a popup with the text beside its anchor; it closes on a touch (as the close policy
// says, once the activate delay has passed) or after the close delay, and tells its callback. The arrow, the
// overlay and the floating animation are accepted but not drawn.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    /**
     * Only three gravities here; the library's Gravity also has RIGHT and CENTER.
     */
    public enum Gravity { LEFT, TOP, BOTTOM }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        boolean inside, insideConsume, outside, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            inside = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outside = close;
            outsideConsume = consume;
            return this;
        }
    }

    public interface Callback {
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    public static final class Builder {
        final int id;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeDelay, activateDelay, showDelay;
        int maxWidth;
        boolean arrow, overlay;
        AnimationBuilder animation;
        Callback callback;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        CharSequence text;

        public Builder(int id) {
            this.id = id;
        }

        public Builder closePolicy(ClosePolicy policy, long closeDelay) {
            closePolicy = policy;
            this.closeDelay = closeDelay;
            return this;
        }

        public Builder activateDelay(long ms) {
            activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            showDelay = ms;
            return this;
        }

        public Builder maxWidth(int px) {
            maxWidth = px;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.animation = animation;
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static final class TooltipView {
        private final Builder b;
        private final TextView textView;
        private final PopupWindow popup;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long shownAt;

        TooltipView(Context context, Builder builder) {
            b = builder;
            textView = new TextView(context);
            textView.setText(b.text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(0xE0303030);
            textView.setPadding(24, 16, 24, 16);
            if (b.maxWidth > 0) textView.setMaxWidth(b.maxWidth);
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(this::onTouch);
        }

        public void show() {
            handler.postDelayed(this::showNow, b.showDelay);
        }

        private void showNow() {
            if (b.anchor == null || b.anchor.getWindowToken() == null) {
                if (b.callback != null) b.callback.onTooltipFailed(this);
                return;
            }
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = textView.getMeasuredWidth(), h = textView.getMeasuredHeight();
            // showAsDropDown puts the popup below the anchor at the anchor's left edge, so BOTTOM
            // uses no offset and TOP lifts it by both heights. The library centres the tooltip
            // along the chosen side instead. LEFT moves it one popup width to the left and up by
            // half of both heights, which centres it vertically: for an anchor of 100 px and a
            // popup of 40 px, y = -70, so the popup spans 30 to 70.
            int x = 0, y = 0;
            if (b.gravity == Gravity.LEFT) {
                x = -w;
                y = -(b.anchor.getHeight() + h) / 2;
            } else if (b.gravity == Gravity.TOP) {
                y = -(b.anchor.getHeight() + h);
            }
            popup.showAsDropDown(b.anchor, x, y);
            shownAt = SystemClock.uptimeMillis();
            if (b.callback != null) b.callback.onTooltipShown(this);
            if (b.closeDelay > 0) handler.postDelayed(() -> close(false, false), b.closeDelay);
        }

        private boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_OUTSIDE) return false;
            if (SystemClock.uptimeMillis() - shownAt < b.activateDelay) return false;
            boolean inside = event.getAction() == MotionEvent.ACTION_DOWN;
            if (inside ? b.closePolicy.inside : b.closePolicy.outside) close(true, inside);
            return inside ? b.closePolicy.insideConsume : b.closePolicy.outsideConsume;
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (!popup.isShowing()) return;
            handler.removeCallbacksAndMessages(null);
            popup.dismiss();
            if (b.callback != null) {
                b.callback.onTooltipClose(this, fromUser, containsTouch);
                b.callback.onTooltipHidden(this);
            }
        }
    }
}
