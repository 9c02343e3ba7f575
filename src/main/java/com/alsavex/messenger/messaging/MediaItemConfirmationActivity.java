/*
 * Shows one image or video for confirmation before it is sent and returns the outcome to the
 * caller. It returns RESULT_OK with the media path, which may be a cropped copy; RESULT_CANCELED
 * on bad input, on cancel or on error; and RESULT_FIRST_USER on back press. The path, MIME type
 * and display name arrive as intent extras. The view handles display and cropping and reports back
 * through its done and media-modified listeners, while lifecycle calls and activity results are
 * forwarded to it.
 */
package com.alsavex.messenger.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;

public class MediaItemConfirmationActivity extends AppCompatActivity {
    private final static String LOG_TAG = MediaItemConfirmationActivity.class.getSimpleName();

    private MediaItemConfirmationView mediaItemConfirmationView;
    private String mediaPath;
    private String mediaMimeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_media_item_confirmation);

        this.mediaPath = getIntent().getStringExtra("EXTRA_MEDIA_PATH_STRING");
        this.mediaMimeType = getIntent().getStringExtra("EXTRA_MEDIA_MIME_TYPE");
        String displayName = getIntent().getStringExtra("EXTRA_DISPLAY_NAME_STRING");
        mediaItemConfirmationView = (MediaItemConfirmationView) findViewById(R.id.media_item_confirmation_view);
        // Path and display name must be non-null and non-empty, while the MIME type is passed on
        // unchecked. Example: a missing display name ends the screen here with RESULT_CANCELED
        // before any binding.
        if (mediaPath == null || displayName == null || mediaPath.isEmpty() || displayName.isEmpty()) {
            Log2.error(LOG_TAG, "Invalid parameters. Include MEDIA_PATH and DISPLAY_NAME");
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        mediaItemConfirmationView.setParentActivity(this);
        // The done listener is set before bind because bind can call onError at once for an
        // unsupported type or an unreadable video.
        mediaItemConfirmationView.setOnDoneListener(new MediaItemConfirmationView.OnDoneListener() {
                                                        @Override
                                                        public void onDone() {
                                                            Intent data = new Intent();
                                                            data.putExtra("EXTRA_MEDIA_PATH_STRING", mediaPath);
                                                            setResult(RESULT_OK, data);
                                                            finish();
                                                        }

                                                        @Override
                                                        public void onError(String message) {
                                                            Toast.makeText(MediaItemConfirmationActivity.this, message, Toast.LENGTH_SHORT).show();
                                                            Intent data = new Intent();
                                                            setResult(RESULT_CANCELED, data);
                                                            finish();
                                                        }
                                                    }

        );
        mediaItemConfirmationView.bind(mediaPath, mediaMimeType, displayName);

        // Each crop replaces the stored path, so onDone returns the cropped file instead of the
        // original.
        mediaItemConfirmationView.setOnMediaModifiedListener(new MediaItemConfirmationView.OnMediaModifiedListener() {
            @Override
            public void onMediaModified(String mediaPath) {
                MediaItemConfirmationActivity.this.mediaPath = mediaPath;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER lets the caller tell a back press apart from the cancel button, which
        // reports RESULT_CANCELED.
        setResult(RESULT_FIRST_USER, new Intent());
        finish();
    }

    @Override
    protected void onPause() {
        Log2.info(LOG_TAG, "onPause");
        mediaItemConfirmationView.onHostPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log2.info(LOG_TAG, "onResume");
        super.onResume();
        mediaItemConfirmationView.onHostResume();
    }

    @Override
    protected void onDestroy() {
        Log2.info(LOG_TAG, "onDestroy");
        mediaItemConfirmationView.unbind();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);
        mediaItemConfirmationView.onActivityResult(requestCode, resultCode, result);
    }
}
