/*
 * Adapts a MediaItemConfirmationView to View.OnClickListener: create wraps the view, and each
 * click forwards the clicked View to onConfirmClicked.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class MediaConfirmationClickListener implements View.OnClickListener {

    private final MediaItemConfirmationView confirmationView;

    private MediaConfirmationClickListener(MediaItemConfirmationView confirmationView) {
        this.confirmationView = confirmationView;
    }

    public static View.OnClickListener create(MediaItemConfirmationView confirmationView) {
        return new MediaConfirmationClickListener(confirmationView);
    }

    @Override
    public void onClick(View v) {
        confirmationView.onConfirmClicked(v);
    }
}
