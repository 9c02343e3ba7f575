/*
 * Lays out and drives one inline video player. bind attaches a VideoCardBinding that sets the
 * caption, tag chips and click handling, triggers a new measure sized from the video, and may
 * start playback. Playback waits on two asynchronous events that can arrive in either order: the
 * TextureView's surface becoming available and the MediaPlayer finishing prepareAsync. wantPlaying
 * carries the wish to play across both, and release ends the player whenever the card is rebound,
 * hits an error or leaves its window.
 */
package com.alsavex.common.library.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.R;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.tags.VideoTagHolder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * A card that plays one video inline with the platform MediaPlayer, with its caption, tags and a full-screen
 * action. Asking for full screen posts EventPayloads.VideoDurationEvent with the position reached; the card
 * posts EventPayloads.VideoCardEvent once its surface is ready to show frames.
 */
public class VideoCardView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoCardView.class.getSimpleName();

    public interface Callback {
        /**
         * Called with true each time playback starts or resumes, and with false only when a video
         * that is actually playing is paused.
         */
        void onPlaybackChanged(VideoCardView card, boolean playing);
    }

    public static class Data {
        public final VideoInfo video;

        public Data(VideoInfo video) {
            this.video = video;
        }
    }

    public static class VideoCardBinding {
        public Context context;
        public Data data;
        /** The lowest height-to-width ratio of the card; a wider video is letterboxed. */
        public float ratio;
        /** The largest share of the screen height the card takes. */
        public float scale = 1f;
        /** Starts playing as soon as it is bound. */
        public boolean autoPlay = true;
        /**
         * Shows or hides the full-screen button.
         */
        public boolean showActions = true;
        public boolean showCaption = true;
        /**
         * Fills the tags row on each bind; without it the row stays empty.
         */
        public VideoTagHolder tagHolder;
        public Callback callback;
        /** Taps toggle playback unless a listener is given. */
        public View.OnClickListener onClickListener;
        /**
         * Passed to setOnLongClickListener as it is, so null removes any long-press listener.
         */
        public View.OnLongClickListener onLongClickListener;
    }

    private final TextureView textureView;
    private final TextView caption;
    private final TextView fullScreenButton;
    private final LinearLayout tagsRow;
    /**
     * Optional overlay added through addTimestampLayout, kept so the next call can remove it.
     */
    private View timestampLayout;
    private VideoCardBinding binding;
    /**
     * Null until startPlayback creates it, and null again after release.
     */
    private MediaPlayer player;
    /**
     * Wraps the TextureView's SurfaceTexture while it exists; null before it is available and
     * after it is destroyed.
     */
    private Surface surface;
    /**
     * Set by the prepared callback; the player is started, paused or asked for its position only
     * while this is true.
     */
    private boolean prepared;
    /**
     * What the user last asked for. It outlives asynchronous preparation, so a start requested
     * during prepare takes effect when prepare ends, and a stop cancels it.
     */
    private boolean wantPlaying;
    private String analyticsCategory = "Video";

    public VideoCardView(Context context) {
        this(context, null);
    }

    public VideoCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Children added later draw above earlier ones: the video sits underneath, the caption and
        // tags at the bottom-start, and the full-screen button at the top-end.
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        caption = new TextView(context);
        caption.setTextColor(Color.WHITE);
        caption.setShadowLayer(4, 0, 0, Color.BLACK);
        tagsRow = new LinearLayout(context);
        bottom.addView(caption);
        bottom.addView(tagsRow);
        addView(bottom, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        fullScreenButton = new TextView(context);
        fullScreenButton.setText(R.string.video_full_screen);
        fullScreenButton.setTextColor(Color.WHITE);
        fullScreenButton.setBackgroundColor(0x99000000);
        fullScreenButton.setPadding(16, 8, 16, 8);
        fullScreenButton.setOnClickListener(v -> requestFullScreen());
        addView(fullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setAnalyticsCategorySuffix(String suffix) {
        // Analytics events then go under "Video" plus the suffix; for example, "Feed" gives
        // "VideoFeed".
        analyticsCategory = "Video" + suffix;
    }

    public void addTimestampLayout(View layout) {
        // Only one timestamp overlay is kept, so a second call replaces the first.
        if (timestampLayout != null) {
            removeView(timestampLayout);
        }
        timestampLayout = layout;
        addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public void bind(VideoCardBinding binding) {
        // Frees the previous video's player first, so a recycled card never keeps playing the old
        // file.
        release();
        this.binding = binding;
        VideoInfo video = binding.data.video;
        // Without a title the caption falls back to the file name, such as "clip.mp4" for
        // "/sdcard/DCIM/clip.mp4".
        caption.setText(video.title != null ? video.title : new File(video.getFilePath()).getName());
        caption.setVisibility(binding.showCaption ? VISIBLE : GONE);
        fullScreenButton.setVisibility(binding.showActions ? VISIBLE : GONE);
        // Cleared because VideoTagHolder.bind only adds chips.
        tagsRow.removeAllViews();
        if (binding.tagHolder != null) {
            binding.tagHolder.bind(tagsRow);
        }
        setOnClickListener(binding.onClickListener != null ? binding.onClickListener : v -> togglePlayback());
        setOnLongClickListener(binding.onLongClickListener);
        // The measured size depends on the bound video, so a new layout pass is needed.
        requestLayout();
        if (binding.autoPlay) {
            startPlayback();
        }
    }

    /**
     * The card is as wide as it is allowed and as high as the video's ratio (at least binding.ratio) asks,
     * unless that passes binding.scale of the screen height; the picture keeps its own ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before any bind, the frame measures normally.
        if (binding == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        VideoInfo video = binding.data.video;
        // A zero or unknown size counts as square.
        float videoRatio = video.getWidth() > 0 && video.getHeight() > 0 ? (float) video.getHeight() / video.getWidth() : 1f;
        float ratio = Math.max(videoRatio, binding.ratio);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080, a 1920x1080 video (ratio 0.5625) and a binding.ratio of 0.75 give a
        // ratio of 0.75 and a card height of 810.
        int height = (int) (width * ratio);
        int maxHeight = (int) (binding.scale * getResources().getDisplayMetrics().heightPixels);
        // Over the cap, the height is clamped and the width shrunk to keep the ratio. A 1080x1920
        // video (ratio about 1.78) at width 1080 wants 1920, but with scale 0.5 on a 1920-pixel
        // screen the card becomes 960 high and 540 wide.
        if (height > maxHeight) {
            height = maxHeight;
            width = (int) (height / ratio);
        }
        // The texture keeps the video's own ratio and is centred in the card, so in the first
        // example it is 1080x607 with bands above and below.
        LayoutParams params = (LayoutParams) textureView.getLayoutParams();
        params.width = width;
        params.height = (int) (width * videoRatio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void startPlayback() {
        if (binding == null) {
            return;
        }
        // Set first so that a start requested while the player is still preparing takes effect in
        // the prepared callback.
        wantPlaying = true;
        // There are three cases. With no player yet, one is created and prepared asynchronously; a
        // prepared player is started at once; a player still preparing needs nothing more here.
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(binding.data.video.getFilePath());
            } catch (IOException e) {
                Log2.error(TAG, "Cannot play " + binding.data.video.getFilePath(), e);
                // release also clears wantPlaying through stopPlayback, leaving the card idle with
                // no player.
                release();
                return;
            }
            // Loops, so playback never reaches an end.
            player.setLooping(true);
            // The surface may already exist or may arrive later through onSurfaceTextureAvailable;
            // either way it gets attached.
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setOnPreparedListener(mp -> {
                prepared = true;
                // A stop requested during preparation left wantPlaying false, so the prepared
                // player waits.
                if (wantPlaying) {
                    play();
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                Log2.error(TAG, "Playback error " + what + "/" + extra + ": " + binding.data.video.getFilePath());
                release();
                // Returning true marks the error as handled, so the player does not go on to call
                // a completion listener.
                return true;
            });
            // Asynchronous, so binding does not block the UI thread while the file is opened.
            player.prepareAsync();
        } else if (prepared) {
            play();
        }
    }

    private void play() {
        player.start();
        // Logged on every start, resumes included.
        Analytics.getInstance().logEvent(analyticsCategory, "Play");
        if (binding.callback != null) {
            binding.callback.onPlaybackChanged(this, true);
        }
    }

    /**
     * Pauses where it is; the next start goes on from there.
     */
    public void stopPlayback() {
        // Cleared even when nothing is playing yet, which stops a pending prepare from starting
        // playback.
        wantPlaying = false;
        if (isPlaying()) {
            player.pause();
            if (binding.callback != null) {
                binding.callback.onPlaybackChanged(this, false);
            }
        }
    }

    public boolean isPlaying() {
        // The player is asked only once prepared; before that this returns false.
        return player != null && prepared && player.isPlaying();
    }

    public void release() {
        // Pausing first lets the callback hear of the stop before the player is freed.
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
            // Reset so the next player is again waited for before it is used.
            prepared = false;
        }
    }

    private void togglePlayback() {
        // Uses the wish rather than isPlaying, so a tap during preparation cancels the pending
        // start instead of starting it a second time.
        if (wantPlaying) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }

    private void requestFullScreen() {
        Analytics.getInstance().logEvent(analyticsCategory, "FullScreen");
        // 0 when there is no prepared player; playback is not paused by this request.
        long positionMs = player != null && prepared ? player.getCurrentPosition() : 0;
        EventBus.getDefault().post(new EventPayloads.VideoDurationEvent(binding.data.video, positionMs));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the player when the card leaves the window; a later startPlayback builds a new
        // one, which starts from the beginning.
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
        // Posted each time the texture becomes available, so listeners hear of it again after the
        // texture is recreated.
        EventBus.getDefault().post(new EventPayloads.VideoCardEvent(this));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            // The player is detached before the surface is released, so it never draws into a
            // released surface.
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
