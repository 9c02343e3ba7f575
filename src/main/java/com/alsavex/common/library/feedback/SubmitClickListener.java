/*
 * Adapts a submit-button click by forwarding it, with the clicked view, to
 * FeedbackView.onSubmitClick.
 */
package com.alsavex.common.library.feedback;

import android.view.View;

final class SubmitClickListener implements View.OnClickListener {
    private final FeedbackView feedbackView;

    private SubmitClickListener(FeedbackView feedbackView) {
        this.feedbackView = feedbackView;
    }

    /**
     * The constructor is private, so this factory is the only way to obtain one.
     */
    public static View.OnClickListener create(FeedbackView feedbackView) {
        return new SubmitClickListener(feedbackView);
    }

    @Override
    public void onClick(View v) {
        feedbackView.onSubmitClick(v);
    }
}
