/*
 * A single static create call builds the BottomBar and attaches it at the bottom of a
 * CoordinatorLayout. Tab positions map to PickerCallback by ordinal in both directions, so the tab
 * string array and the enum must list the screens in the same order. Tab changes leave only
 * through EventBus, and updateSelection only moves the highlight.
 */
package com.alsavex.common.library.widgets;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.view.Gravity;

import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.R;
import com.roughike.bottombar.BottomBar;

import org.greenrobot.eventbus.EventBus;

/**
 * The bar of the three top-level screens (Gallery, Camera, Messaging). Pressing another tab posts
 * EventPayloads.ContextListenerEvent with the host activity and that tab; the application opens the screen.
 */
public class BottomBarHelper {

    /**
     * Adds the bar to the bottom of the coordinator with the given tab selected. Unless shy, the pager's content
     * is padded to end above the bar; a shy bar lies over the content.
     */
    public static BottomBar create(CoordinatorLayout coordinatorLayout, ViewPager viewPager, Bundle savedInstanceState,
                                   Picker.PickerCallback selectedTab, boolean shy) {
        final BottomBar bottomBar = new BottomBar(coordinatorLayout.getContext());
        bottomBar.setItems(coordinatorLayout.getContext().getResources().getStringArray(R.array.bottom_bar_tabs));
        // The ordinal is the tab position: CAMERA (ordinal 1) selects the second tab.
        bottomBar.selectTabAtPosition(selectedTab.ordinal());
        bottomBar.setOnTabSelectListener(position -> EventBus.getDefault().post(new EventPayloads.ContextListenerEvent(
                coordinatorLayout.getContext(), Picker.PickerCallback.values()[position])));
        int height = coordinatorLayout.getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.BOTTOM;
        coordinatorLayout.addView(bottomBar, params);
        // Only the bottom padding changes, set to the bar height, so the pager's content ends
        // above the bar.
        if (!shy && viewPager != null) {
            viewPager.setPadding(viewPager.getPaddingLeft(), viewPager.getPaddingTop(), viewPager.getPaddingRight(), height);
        }
        return bottomBar;
    }

    /**
     * Highlights the tab without posting anything.
     */
    public static void updateSelection(BottomBar bottomBar, Picker.PickerCallback selectedTab) {
        bottomBar.selectTabAtPosition(selectedTab.ordinal());
    }
}
