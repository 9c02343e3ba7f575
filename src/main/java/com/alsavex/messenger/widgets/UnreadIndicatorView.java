/*
 * Styles a TextView as a centred white-on-accent badge that stays hidden until a positive count
 * arrives.
 */
package com.alsavex.messenger.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.alsavex.messenger.R;

/** A badge with the number of unread messages; hidden at 0. */
public class UnreadIndicatorView extends TextView {

    public UnreadIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(12, 2, 12, 2);
        setBackgroundResource(R.color.accentColor);
        setVisibility(GONE);
    }

    public void setUnreadCount(int count) {
        setText(String.valueOf(count));
        // Negative counts also hide the badge. The text is always set, so at 0 the view still
        // holds "0" while it is GONE.
        setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
