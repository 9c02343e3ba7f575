/*
 * Wraps a single LinearLayout row in a HorizontalScrollView, which allows only one direct child,
 * and rebuilds that row from a list of strings on each setTags call.
 */
package com.alsavex.messenger.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** A scrolling row of name chips; tapping a chip removes it and reports its index. */
public class HorizontalTagsView extends HorizontalScrollView {

    public interface OnTagRemovedListener {
        void onTagRemoved(int index);
    }

    private final LinearLayout row;
    private OnTagRemovedListener listener;

    public HorizontalTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setOnTagRemovedListener(OnTagRemovedListener listener) {
        this.listener = listener;
    }

    public void setTags(List<String> tags) {
        // Clears the row, so every call replaces all the chips.
        row.removeAllViews();
        for (String tag : tags) {
            TextView chip = new TextView(getContext());
            // Adds a space and the ✕ sign after the name, so each chip shows that it can be
            // removed.
            chip.setText(tag + " \u2715");
            chip.setPadding(16, 8, 16, 8);
            chip.setOnClickListener(v -> {
                // Reads the chip's index before removing it. This is its current position, not its
                // place in the original list: after tapping "a" in [a, b, c], tapping "c" reports
                // 1.
                int index = row.indexOfChild(v);
                row.removeView(v);
                if (listener != null) listener.onTagRemoved(index);
            });
            row.addView(chip);
        }
    }
}
