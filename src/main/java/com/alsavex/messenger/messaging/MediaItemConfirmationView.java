/*
 * Displays a media item chosen for sending, either as an image with a crop option or as a playing
 * video card, and reports the user's confirm or cancel to the host through OnDoneListener. The
 * host sets the done listener before bind and the parent activity before any crop. It forwards
 * onActivityResult so crop results arrive, calls onHostResume and onHostPause in pairs, and calls
 * unbind on destroy. A crop writes to a separate file in the app's Sent directory, and that path
 * is passed back through OnMediaModifiedListener.
 */
package com.alsavex.messenger.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.utils.ScreenMetrics;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.messenger.R;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaItemConfirmationView extends LinearLayout {
    private final static String LOG_TAG = MediaItemConfirmationView.class.getSimpleName();

    /**
     * Margins are converted to pixels once per view instance; the large one is applied to portrait
     * videos and the small one to all others.
     */
    public static float CARD_SCALE = 0.75f;
    private final int horizontalMarginLarge = ScreenMetrics.getInstance(Analytics.getAppContext()).dpToPx(32); // dp
    private final int horizontalMarginSmall = ScreenMetrics.getInstance(Analytics.getAppContext()).dpToPx(0); // dp

    private Context context;
    private Toolbar toolbar;
    private View imageContainer;
    private ImageView imageView;
    private VideoCardView videoCardView;
    private Activity parentActivity;

    private String mediaPath;
    /**
     * Path of the crop output, fixed on the first crop and reused by later ones. It stays null
     * until a crop is started, and its file is deleted on cancel.
     */
    private String croppedPath;

    private OnDoneListener doneListener;
    private OnMediaModifiedListener mediaModifiedListener;

    public MediaItemConfirmationView(Context context) {
        super(context);
        initViews();
    }

    public MediaItemConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MediaItemConfirmationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        context = getContext();
        setOrientation(LinearLayout.VERTICAL);

        inflate(getContext(),  R.layout.messaging_conversation_media_item_confirmation_view, this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        videoCardView = (VideoCardView) findViewById(R.id.messaging_confirmation_media_item_video);
        imageContainer = findViewById(R.id.messaging_conversation_media_item_confirmation_image_container);

        ImageView confirmButton = (ImageView) findViewById(R.id.confirm);
        confirmButton.setColorFilter(Color.WHITE);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        ImageView cancelButton = (ImageView) findViewById(R.id.cancel);
        cancelButton.setColorFilter(Color.WHITE);
        cancelButton.setOnClickListener(this::onCancelClicked);

    }

    /**
     * Calls the done listener directly, so setOnDoneListener must come before any click.
     */
    final void onConfirmClicked(View v) {
        doneListener.onDone();
    }

    final void onCancelClicked(View v) {
        // Removes the crop output before reporting, so a discarded crop leaves no file behind.
        if (croppedPath != null) new File(croppedPath).delete();
        doneListener.onError("Not sent");
    }

    public void bind(String mediaPath, String mimeType, String displayName) {
        Log2.debug(LOG_TAG, "bind");

        this.mediaPath = mediaPath;

        // The top-level type is resolved from the path together with the given MIME type. Only
        // IMAGE and VIDEO are shown; any other result is reported as an error through the done
        // listener straight away.
        MimeTypeUtils.TopLevelMimeType mimeTypeEnum = MimeTypeUtils.resolveTopLevel(mediaPath, mimeType);
        if (mimeTypeEnum == MimeTypeUtils.TopLevelMimeType.IMAGE) {
            // Images
            toolbar.setTitle("Send image to " + displayName);
            imageContainer.setVisibility(View.VISIBLE);
            videoCardView.setVisibility(View.GONE);
            imageView = (ImageView) findViewById(R.id.messaging_conversation_media_item_confirmation_image);
            loadImage(this.mediaPath);

            findViewById(R.id.messaging_conversation_media_item_confirmation_image_crop).setOnClickListener(this::startCropFromClick);

        } else if (mimeTypeEnum == MimeTypeUtils.TopLevelMimeType.VIDEO) {
            // Videos
            toolbar.setTitle("Send video to " + displayName);
            imageContainer.setVisibility(View.GONE);
            videoCardView.setVisibility(View.VISIBLE);

            // A video whose info cannot be loaded is reported as an error instead of being shown.
            VideoInfo videoInfo = DataUtility.loadVideoInfo(this.mediaPath, true);
            if (videoInfo == null) {
                Log2.error(LOG_TAG, "videoInfo is null");
                doneListener.onError("An error occured");
            } else {

                // Show video
                bindVideo(videoInfo);

                // Example: a 720x1280 video is portrait and gets 32dp margins on both sides, while
                // a 1280x720 or a square 720x720 video counts as landscape and gets none.
                boolean portrait = isPortrait(videoInfo);
                int marginLeft = portrait ? horizontalMarginLarge : horizontalMarginSmall;

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoCardView.getLayoutParams();
                layoutParams.setMargins(marginLeft, 0, marginLeft, 0);
                videoCardView.setLayoutParams(layoutParams);
            }
        } else {
            Log2.error(LOG_TAG, "Unsupported format for file: " + mediaPath);
            doneListener.onError("Only videos and images are supported");
        }
    }

    final void startCropFromClick(View v) {
        startCrop();
    }

    public void unbind() {
        Log2.debug(LOG_TAG, "unbind");
        videoCardView.release();
    }

    public void setOnDoneListener(OnDoneListener doneListener) {
        this.doneListener = doneListener;
    }

    public void setOnMediaModifiedListener(OnMediaModifiedListener listener) {
        this.mediaModifiedListener = listener;
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, result);
        }
    }

    /**
     * NO_CACHE skips Picasso's memory cache, so loading the reused crop path after a second crop
     * shows the new content rather than the earlier bitmap.
     */
    private void loadImage(String path) {
        Picasso.with(context)
                .load(new File(path))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(imageView);
    }

    /**
     * Shows the card at CARD_SCALE with no actions, caption or click handlers, and starts playback
     * as soon as it is bound.
     */
    private void bindVideo(VideoInfo videoInfo) {
        VideoCardView.VideoCardBinding videoCardBinding = new VideoCardView.VideoCardBinding();
        videoCardBinding.context = context;
        videoCardBinding.data = new VideoCardView.Data(videoInfo);
        videoCardBinding.scale = CARD_SCALE;
        videoCardBinding.showActions = false;
        videoCardBinding.showCaption = false;
        videoCardBinding.onClickListener = null;
        videoCardBinding.onLongClickListener = null;

        videoCardView.setVisibility(View.VISIBLE);
        videoCardView.bind(videoCardBinding);
        videoCardView.startPlayback();
        videoCardView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
    }

    private boolean isPortrait(VideoInfo videoInfo) {
        return videoInfo.getHeight() > videoInfo.getWidth();
    }

    /**
     * From Crop.REQUEST_CROP
     */
    private void handleCropResult(int resultCode, Intent result) {
        Log2.debug(LOG_TAG, "handleCroppedImage");
        if (resultCode == Activity.RESULT_OK) {
            Log2.debug(LOG_TAG, "Crop path" + croppedPath);
            loadImage(croppedPath);
            mediaModifiedListener.onMediaModified(croppedPath);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Throwable e = Crop.getError(result);
            Log2.exception(LOG_TAG, "Error in cropImage", e);
        }
    }

    /**
     * Builds the destination path for the cropped image in the "Sent" directory.
     */
    private void ensureCroppedPath() {
        String sentDirectory = FileUtils.getInstance(null).getAppExternalDirectory("Sent");

        if (croppedPath == null) {
            String sentFileName = mediaPath.substring(mediaPath.lastIndexOf('/') + 1) + "_cropped.jpg";
            croppedPath = FileUtils.joinPath(sentDirectory, sentFileName);
        }
    }

    private void startCrop() {
        ensureCroppedPath();

        // The crop screen is started from the parent activity, so its result reaches that
        // activity's onActivityResult, which must pass it back here.
        Crop.of(Uri.fromFile(new File(mediaPath)), Uri.fromFile(new File(croppedPath))).start(parentActivity);
    }

    public void onHostResume() {
        Log2.debug(LOG_TAG, "onResume");
        // Registration and unregistration must stay paired, because greenrobot EventBus throws if
        // the same subscriber is registered twice.
        EventBus.getDefault().register(this);
        videoCardView.startPlayback();
    }

    public void onHostPause() {
        Log2.debug(LOG_TAG, "onPause");
        videoCardView.stopPlayback();
        EventBus.getDefault().unregister(this);
    }

    // This method will be called when a VideoCardEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPayloads.VideoCardEvent payload) {
        videoCardView.startPlayback();
    }

    public interface OnDoneListener {
        void onDone();

        void onError(String errorMessage);
    }

    public interface OnMediaModifiedListener {
        void onMediaModified(String mediaPath);
    }
}
