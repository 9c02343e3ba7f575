/*
 * Adapts a toolbar menu-item click by forwarding it to FeedbackView.onDoneMenuItemClick and
 * returning that result as the consumed flag.
 */
package com.alsavex.common.library.feedback;

import android.view.MenuItem;

final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    private final FeedbackView feedbackView;

    private MenuItemClickListener(FeedbackView feedbackView) {
        this.feedbackView = feedbackView;
    }

    /**
     * The constructor is private, so this factory, which returns only the interface type, is the
     * way to obtain one.
     */
    public static MenuItem.OnMenuItemClickListener create(FeedbackView feedbackView) {
        return new MenuItemClickListener(feedbackView);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return feedbackView.onDoneMenuItemClick(item);
    }
}
