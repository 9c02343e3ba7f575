// Stand-in for roughike's BottomBar (not served): a small working replacement with only the members the app
// calls. A row of text tabs; pressing a tab other than the selected one selects it and tells the listener,
// selectTabAtPosition only highlights.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBar extends LinearLayout {
    public interface OnTabSelectListener {
        /**
         * Receives the tab's index, where roughike's listener receives the tab's id.
         */
        void onTabSelected(int position);
    }

    private OnTabSelectListener listener;
    private int current = -1;

    public BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    public void setItems(CharSequence... titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(v -> {
                if (position != current) {
                    selectTabAtPosition(position);
                    if (listener != null) listener.onTabSelected(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        selectTabAtPosition(current);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        // Only stores the listener; roughike's BottomBar also calls it once at once for the
        // already selected tab.
        this.listener = listener;
    }

    public void selectTabAtPosition(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? 0xFF1565C0 : 0xFF616161);
        }
    }
}
