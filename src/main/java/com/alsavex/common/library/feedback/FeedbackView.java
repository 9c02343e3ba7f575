/*
 * A feedback form with a toolbar holding a done item, a star rating, a comment field, an email
 * field and a submit button, all inflated from one layout. Every constructor runs initViews, so
 * the child views exist as soon as construction returns. The done item and the button both go
 * through small listener classes to submitFeedback. That method requires a rating or a comment,
 * hands the values to FeedbackUploader and then notifies the optional OnDoneListener.
 */
package com.alsavex.common.library.feedback;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.R;

public class FeedbackView extends LinearLayout {
    private Toolbar toolbar;
    private RatingBar ratingBar;
    private EditText commentInput;
    private EditText emailInput;
    private MenuItem doneMenuItem;
    private Button submitButton;
    private OnDoneListener onDoneListener;

    private Activity parentActivity;

    /**
     * Called once feedback has been handed off for upload, and never when the form is rejected as
     * empty.
     */
    public interface OnDoneListener {
        void onDone();
    }

    public FeedbackView(Context context) {
        super(context);
        initViews();
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setOnDoneListener(OnDoneListener listener) {
        this.onDoneListener = listener;
    }

    /**
     * The activity must not be null, because its window is used at once: the window switches to
     * panning rather than resizing when the keyboard opens.
     */
    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
        this.parentActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
    }

    public void setStarRating(int rating) {
        ratingBar.setRating(rating);
    }

    /**
     * Inflating with this view as root adds the layout's children directly into this LinearLayout,
     * which is why the findViewById calls below find them.
     */
    private void initViews() {
        inflate(getContext(), R.layout.feedback_view, this);
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);

        toolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        ratingBar = (RatingBar) findViewById(R.id.feedback_star_rating);
        commentInput = (EditText) findViewById(R.id.feedback_comment_input);
        emailInput = (EditText) findViewById(R.id.feedback_email_input);
        submitButton = (Button) findViewById(R.id.feedback_submit_button);

        setupToolbar();
        submitButton.setOnClickListener(SubmitClickListener.create(this));
    }

    void onSubmitClick(View view) {
        submitFeedback();
    }

    private void setupToolbar() {
        toolbar.setTitle("Send Feedback");
        toolbar.inflateMenu(R.menu.feedback_menu);
        doneMenuItem = toolbar.getMenu().findItem(R.id.feedback_done);
        doneMenuItem.setOnMenuItemClickListener(
                MenuItemClickListener.create(this));
    }

    /**
     * Returning true marks the menu click as consumed.
     */
    boolean onDoneMenuItemClick(MenuItem item) {
        submitFeedback();
        return true;
    }

    private void submitFeedback() {
        // The cast truncates the rating, so 3.5 stars becomes 3 and half a star becomes 0.
        int numStars = (int)ratingBar.getRating();
        String comments = commentInput.getText().toString();
        String email = emailInput.getText().toString();

        Log2.debug("FeedbackView", "onDone. rating: " + numStars +
                ", comments: " + comments +
                ", email: " + email);

        // A form is rejected only when it has neither a comment nor stars, and the email may be
        // empty. A 0.5-star rating with no comment counts as empty after truncation.
        if (comments.isEmpty() && numStars == 0) {
            Toast.makeText(getContext(),
                    "Please give rating or enter comment",
                    Toast.LENGTH_SHORT).show();
        } else {
            // The upload runs on its own thread, so the thank-you toast and onDone follow at once
            // without waiting for it.
            new FeedbackUploader().save(email, numStars, comments);
            Analytics.getInstance().logEvent("Feedback", "Given");
            Toast.makeText(getContext(), "Thank you for your valuable feedback.",
                    Toast.LENGTH_SHORT).show();

            // No listener is required; without one, the form only shows the toast.
            if (onDoneListener != null) {
                onDoneListener.onDone();
            }
        }
    }
}
