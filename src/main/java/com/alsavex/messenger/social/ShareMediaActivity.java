/*
 * Entry point for sharing media into the app. It reads the incoming intent's action, stream URIs
 * and MIME type, hands them to the share list view, and finishes when that view reports close.
 * Only ACTION_MAIN turns on the external share view; both send actions turn it off.
 */
package com.alsavex.messenger.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.messenger.R;

import java.util.Collections;
import java.util.List;

public class ShareMediaActivity extends AppCompatActivity {

    private static final String LOG_TAG = ShareMediaActivity.class.getSimpleName();

    private ShareListView shareListView;

    private List<Uri> shareUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_share_media_activity);

        shareListView =
               (ShareListView) findViewById(R.id.messaging_share_media_contact_list_view);

        Intent receivedIntent = getIntent();
        String action = receivedIntent.getAction();

        Log.v(LOG_TAG, "receivedIntent: " + receivedIntent);
        // An intent without an action names nothing to share.
        if (action == null) {
            finish();
            return;
        }
        // Any action other than these three leaves shareUris null, and the view still receives
        // that null together with the MIME type.
        switch (action) {
            case Intent.ACTION_MAIN:
                Log.d(LOG_TAG, "ACTION_MAIN");
                shareUris = Collections.singletonList((Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                shareListView.setShowExternalShareView(true);
                break;
            case Intent.ACTION_SEND:
                Log.d(LOG_TAG, "ACTION_SEND");
                shareUris = Collections.singletonList((Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                shareListView.setShowExternalShareView(false);
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                Log.d(LOG_TAG, "ACTION_SEND_MULTIPLE");
                // Without the list extra, shareUris stays null and sharing sends nothing.
                shareUris = receivedIntent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                shareListView.setShowExternalShareView(false);
                break;
        }

        String mimeType = receivedIntent.getType();
        // Maps the full MIME type of the intent to its top-level kind, which both names the
        // analytics event and is passed along with the URIs.
        MimeTypeUtils.TopLevelMimeType topLevelMimeType = MimeTypeUtils.fromMimeType(mimeType);

        Log.v(LOG_TAG, "mShareUris: " + shareUris + ", topLevelMimeType: " + topLevelMimeType);

        // The event name joins "Share" with the top-level kind, and the action string is used as
        // the label.
        Analytics.getInstance().trackEvent("Share" + topLevelMimeType.toString(), "Intent", action.toString());

        shareListView.setShareItems(shareUris, topLevelMimeType);
        // When the share list closes, this activity finishes through ShareMediaCloseListener.
        shareListView.setOnCloseListener(ShareMediaCloseListener.create(this));
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed");
        // Back first collapses an expanded search view. Only otherwise does it leave the activity.
        if(!shareListView.collapseSearchView()) {
            super.onBackPressed();
        }
    }
}
