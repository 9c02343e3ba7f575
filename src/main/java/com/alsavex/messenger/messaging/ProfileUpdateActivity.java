/*
 * Hosts a ProfileUpdateView that does the editing, finishes with RESULT_OK when the view reports
 * it is done, and forwards every activity result to the view so that results of screens it starts
 * reach it.
 */
package com.alsavex.messenger.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;
import com.alsavex.messenger.social.ProfileUpdateView;

public class ProfileUpdateActivity extends AppCompatActivity {

    private final static String LOG_TAG = ProfileUpdateActivity.class.getSimpleName();

    private ProfileUpdateView profileUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_profile_update);
        profileUpdateView = (ProfileUpdateView) findViewById(R.id.profile_update_view);
        profileUpdateView.setParentActivity(this);
        // The view's done callback is the only path to RESULT_OK; a back press sets no result
        // here.
        profileUpdateView.setOnDoneListener(this::finishWithSuccess);
    }

    final void finishWithSuccess() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        profileUpdateView.handleActivityResult(requestCode, resultCode, result);
    }

}
