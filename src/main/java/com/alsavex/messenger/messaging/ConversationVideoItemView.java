/*
 * A message row that shows a video card, filling the hooks of BaseMessageItemView; context,
 * message, mediaFilePath, defaultRatio and the margin values are inherited from it. isMediaPresent
 * loads the VideoInfo for mediaFilePath and, when one exists, binds the card as a side effect
 * before returning true. bindMedia only hides the card, while bindVideo makes it visible again, so
 * the order in which these run decides whether it shows. recycle releases the card's player
 * resources.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.tags.VideoTagHolder;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.Message;

public class ConversationVideoItemView extends BaseMessageItemView {

    private static final String LOG_TAG = ConversationVideoItemView.class.getSimpleName();

    private VideoCardView videoCardView;

    public ConversationVideoItemView(Context context) {
        super(context);
    }

    public ConversationVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ConversationVideoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    void initLayout() {
        inflate(getContext(), R.layout.messaging_conversation_video_item_view, this);
        videoCardView = (VideoCardView) findViewById(R.id.messaging_confirmation_media_item_video);
        // Tags this card's analytics events with the "Messenger" suffix.
        videoCardView.setAnalyticsCategorySuffix("Messenger");
    }

    @Override
    View getTimestampAndStatusIndicatorLayout() {
        // Inflated with no parent and then placed inside the card, so the time and status sit
        // within the video card.
        View timeStampLayout = inflate(getContext(), R.layout.messaging_timestamp_and_status, null);
        videoCardView.addTimestampLayout(timeStampLayout);
        return timeStampLayout;
    }

    @Override
    boolean isMediaPresent() {
        // A null result returns false and leaves the card unbound.
        VideoInfo info = DataUtility.loadVideoInfo(mediaFilePath, true);
        if (info == null) {
            return false;
        } else {
            bindVideo(info);
            return true;
        }
    }

    @Override
    void bindMedia() {
        // Hides the card; only bindVideo sets it back to VISIBLE.
        videoCardView.setVisibility(View.GONE);
    }

    public boolean isPortrait(VideoInfo info) {
        // Strictly taller than wide: 720x1280 is portrait and gets oppositeMarginPx, while
        // 1280x720 or 1080x1080 is not and gets smallSpacingPx.
        return info.getHeight() > info.getWidth();
    }

    @Override
    public void recycle() {
        // Releases the card's video resources when the row is recycled.
        videoCardView.release();
    }

    public VideoCardView getVideoCardView() {
        return videoCardView;
    }

    private void bindVideo(VideoInfo video) {

        VideoCardView.VideoCardBinding binding = new VideoCardView.VideoCardBinding();
        binding.context = context;
        binding.data = new VideoCardView.Data(video);
        // Uses the inherited default ratio, not one computed from the video's width and height.
        binding.ratio = defaultRatio;
        // No autoplay and no callback, so playback starts only from the card's own controls.
        binding.autoPlay = false;
        binding.tagHolder = new VideoTagHolder(context, LayoutInflater.from(context), video.getDocid());
        binding.callback = null;
        videoCardView.setVisibility(View.VISIBLE);
        videoCardView.bind(binding);

        // The card's color follows direction: blue50 for outgoing and white for anything else.
        if (message.messageDirection == Message.MessageDirection.OUTGOING) {
            videoCardView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue50));
        } else {
            videoCardView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        // portrait videos get the wider margin
        setItemMargin(isPortrait(video) ? oppositeMarginPx : smallSpacingPx);

    }

}
