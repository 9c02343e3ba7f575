/*
 * Hosts a full-screen camera screen. It builds the camera view from the layout, forwards resume
 * and pause to it, and hands a recorded media path back to the caller as the activity result. A
 * null or empty path gives RESULT_CANCELED with an empty intent. Otherwise RESULT_OK carries the
 * path under EXTRA_RECORDED_MEDIA_PATH_STRING, and the activity finishes in both cases. A launch
 * from a notification is logged and tracked as an analytics event.
 */
package com.alsavex.camera.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.widgets.Picker;
import com.alsavex.gallery.R;

import org.greenrobot.eventbus.EventBus;

public class CameraActivity extends FullScreenActivity2
{
    private static final String TAG = CameraActivity.class.getSimpleName();
    private CameraView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log2.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        final CameraView.CameraViewHolder views = CameraView.createViewHolder(root, true);
        cameraView = new CameraView(views);
        // The launching intent's flag sets the view's done mode, and it is false when the extra is
        // absent.
        cameraView.setDoneMode(getIntent().getBooleanExtra("EXTRA_TAKE_VIDEO_FOR_EXTERNAL", false));

        cameraView.setListener(new CameraView.VideoSaveCallback()
        {
            @Override
            public void onVideoSaved(final String recordedMediaPath)
            {
                if (recordedMediaPath == null || recordedMediaPath.isEmpty())
                {
                    final Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    return;
                }

                final Intent intent = new Intent();
                intent.putExtra("EXTRA_RECORDED_MEDIA_PATH_STRING", recordedMediaPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            final int notificationId = bundle.getInt("EXTRA_NOTIFICATION_ID", -1);
            // -1 is the default for a missing extra, so only launches that carried a notification
            // id are logged and tracked. The tracked label joins id and tag, so id 7 with tag "x"
            // gives "7:x".
            if (notificationId != -1)
            {
                final String notificationTag = bundle.getString("EXTRA_NOTIFICATION_TAG", "");

                Log2.info(TAG, "Opened via notification. id: " + notificationId + ", tag: " + notificationTag);

                Analytics.getInstance().trackEvent("Notification", "cameraOpen", notificationId + ":" + notificationTag);
            }
        }
    }

    @Override
    protected void onResume()
    {
        Log2.debug(TAG, "onResume");
        super.onResume();
        // The view resumes after the superclass, which has already reapplied the full-screen
        // flags.
        cameraView.onResume();
    }

    @Override
    protected void onPause()
    {
        Log2.debug(TAG, "onPause");
        super.onPause();
        cameraView.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // The superclass back handling is not invoked here. The view is closed, and an event
        // naming the gallery picker callback is posted on the default EventBus only when this
        // activity is the task's root.
        cameraView.close();
        if (isTaskRoot())
        {
            EventBus.getDefault().post(new EventPayloads.ContextListenerEvent(this, Picker.PickerCallback.GALLERY));
        }
    }


}
