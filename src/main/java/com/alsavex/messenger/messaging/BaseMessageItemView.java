/*
 * Renders one media message as a chat bubble: subclasses supply the layout, the timestamp/status
 * sub-layout, a media-presence check and media binding, while this class wires the shared views.
 * Each constructor runs initViews, then bind(Message) fills the views from a message and decides,
 * through updateErrorNotifier, whether the media is shown or a notifier text explains why not. The
 * message, media path and mediaBound flag set during bind are later read by handleProgressEvent
 * and handleStatusEvent, which both ignore events whose messageId differs from the bound message.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.common.library.utils.DateUtils;
import com.alsavex.common.library.utils.NetworkUtils;
import com.alsavex.common.library.utils.ScreenMetrics;
import com.alsavex.common.library.video.MediaUtils;
import com.alsavex.messenger.R;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.data.TransferMediaInfo;
import com.alsavex.messenger.data.TransferMediaInfoStore;
import com.alsavex.messenger.social.TransferType;
import com.alsavex.messenger.widgets.MessageStatusIndicatorView;

import junit.framework.Assert;

public abstract class BaseMessageItemView extends FrameLayout {

    protected static final String TAG = BaseMessageItemView.class.getSimpleName();

    protected static float defaultRatio = 0.5f;

    /**
     * Gap kept on the side opposite the bubble's alignment, 96dp converted to pixels once per view
     * and applied by setItemMargin from bind.
     */
    protected final int oppositeMarginPx = ScreenMetrics.getInstance(Analytics.getContext()).dpToPx(96);
    protected final int smallSpacingPx = ScreenMetrics.getInstance(Analytics.getContext()).dpToPx(8);
    protected View mediaContainer;
    protected Message message;
    private View timestampAndStatusLayout;

    protected TextView senderNameView;
    protected TextView timestampView;
    protected MessageStatusIndicatorView statusIndicator;
    protected ProgressBar progressBar;
    protected TextView errorNotifierView;

    protected String mediaFilePath;
    protected String conversationId;
    protected Context context;
    /**
     * Set in bind to TAG plus the message id, e.g. "BaseMessageItemView:42", so log lines can be
     * told apart per message; null until the first bind.
     */
    private String logTag;
    /**
     * True once updateErrorNotifier found the media present and the message not a pending incoming
     * download; while false, status events re-run updateErrorNotifier.
     */
    private boolean mediaBound;
    private View topPaddingBar;

    public BaseMessageItemView(Context context) {
        super(context);
        initViews();
    }

    public BaseMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseMessageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    abstract void initLayout();

    abstract boolean isMediaPresent();

    abstract void bindMedia();

    abstract View getTimestampAndStatusIndicatorLayout();

    /**
     * initLayout must come first so the findViewById calls find children; timestampView and
     * statusIndicator are looked up only inside the sub-layout the subclass returns, so that view
     * must be non-null and hold both ids.
     */
    protected void initViews() {
        context = getContext();

        initLayout();

        timestampAndStatusLayout = getTimestampAndStatusIndicatorLayout();

        mediaContainer = findViewById(
                R.id.messaging_conversation_media_item_view_container);
        topPaddingBar = findViewById(R.id.top_padding_bar);
        senderNameView = (TextView) findViewById(R.id.sender_name);
        timestampView = (TextView) timestampAndStatusLayout
                .findViewById(R.id.messaging_conversation_item_view_timestamp);
        statusIndicator = (MessageStatusIndicatorView) timestampAndStatusLayout
                .findViewById(R.id.messaging_conversation_item_view_status);
        progressBar = (ProgressBar) findViewById(
                R.id.messaging_conversation_media_item_progress);
        errorNotifierView = (TextView)findViewById(
                R.id.messaging_error_notifier);
    }

    /**
     * Order matters: message is stored before updateBubbleBackground and setItemMargin read its
     * direction, and MessageViewBinder must set the sender name's visibility before the top
     * padding bar is chosen from it. The body must decode to NormalMediaContent, or the cast
     * throws ClassCastException.
     */
    public void bind(Message message) {
        logTag = BaseMessageItemView.TAG + ":" + message.getId();
        this.message = message;
        updateBubbleBackground();

        final MessageBody.NormalMediaContent content =
                (MessageBody.NormalMediaContent) MessageBody.toContent(message.messageBody);
        mediaFilePath = content.mediaFilepath;
        conversationId = message.conversationCommunicationId;
        timestampView.setText(DateUtils.formatTime(this.message.getDisplayTimestamp()));
        MessageViewBinder.bindMessage(message, content, statusIndicator, senderNameView);
        // Add some space at top if message doesn't have a sender name
        if (senderNameView.getVisibility() == View.VISIBLE) {
            topPaddingBar.setVisibility(View.GONE);
        } else {
            topPaddingBar.setVisibility(View.VISIBLE);
        }
        updateProgressBar(message);
        setItemMargin(oppositeMarginPx);
        updateErrorNotifier();
    }

    /**
     * Later checks override earlier ones: a failed outgoing message shows its failureMessage only
     * while its media is present, otherwise the deleted-media text replaces it; an incoming
     * message not yet DOWNLOADED gets a download-state text. bindMedia runs whenever mediaBound
     * ends false, and a null text hides the notifier.
     */
    private void updateErrorNotifier() {
        String errorNotifierMessage = null;

        // If message was failed to send/upload, display that message.
        if (message.messageStatus.equals(Message.Status.FAILED)) {
            // Only outgoing messages may be FAILED; an incoming one makes junit's Assert throw
            // AssertionFailedError here.
            Assert.assertTrue(message.messageDirection.equals(Message.MessageDirection.OUTGOING));
            errorNotifierMessage = message.failureMessage;
        }

        if (message.messageDirection.equals(Message.MessageDirection.INCOMING) &&
                !(message.messageStatus.equals(Message.Status.DOWNLOADED))) {
            mediaBound = false;
            errorNotifierMessage = getDownloadingNotifierMessage();
        } else if(!isMediaPresent()) {
            mediaBound = false;
            errorNotifierMessage = context.getString(R.string.messaging_media_deleted);
        } else {
            mediaBound = true;
        }

        if (!mediaBound) {
            bindMedia();
        }

        if (errorNotifierMessage == null) {
            errorNotifierView.setVisibility(View.GONE);
        } else {
            errorNotifierView.setText(errorNotifierMessage);
            errorNotifierView.setVisibility(View.VISIBLE);
        }

        Log2.d(logTag, "bindMediaIfNeeded. filePath: " + mediaFilePath + ", mMediaBound: "
                + mediaBound + ", errorNotifierMessage: " + errorNotifierMessage);
    }

    public void recycle() {

    }

    /**
     * Incoming bubbles sit left with the gap on the right, outgoing ones right with the gap on the
     * left; the other margin is zeroed so a re-bound view keeps no margin left over from a message
     * of the other direction.
     */
    protected void setItemMargin(int marginWidth) {
        FrameLayout.LayoutParams params =
                (LayoutParams) mediaContainer.getLayoutParams();
        if (message.messageDirection == Message.MessageDirection.INCOMING) {
            params.gravity = Gravity.LEFT;
            params.leftMargin = 0;
            params.rightMargin = marginWidth;
        } else {
            params.leftMargin = marginWidth;
            params.rightMargin = 0;
            params.gravity = Gravity.RIGHT;
        }
        mediaContainer.setLayoutParams(params);
    }

    /**
     * STARTING states show an indeterminate bar; UPLOADING and DOWNLOADING show the stored
     * percentage, or stay indeterminate when getProgressPercent returns -1; every other state
     * hides the bar.
     */
    protected void updateProgressBar(Message message) {
        Log2.d(logTag, "initProgressBar. messageStatus: " + message.messageStatus);
        switch (message.messageStatus) {
            case STARTING_UPLOAD:
            case STARTING_DOWNLOAD:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                break;

            case UPLOADING:
                progressBar.setVisibility(View.VISIBLE);
                int percent = getProgressPercent(TransferType.UPLOAD);
                if (percent >= 0) {
                    updateProgress(percent);
                } else {
                    progressBar.setIndeterminate(true);
                }
                break;
            case DOWNLOADING:
                progressBar.setVisibility(View.VISIBLE);
                percent = getProgressPercent(TransferType.DOWNLOAD);
                if (percent >= 0) {
                    updateProgress(percent);
                } else {
                    progressBar.setIndeterminate(true);
                }
                break;

            case UPLOADED:
            case DOWNLOADED:
            case FAILED:
                progressBar.setVisibility(View.GONE);
                break;

            default:
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the stored transfer record under a key derived from mediaFilePath: uploads use the
     * standardized path by file name and time, downloads the path key with 0L. Returns -1 when
     * there is no record, either byte count is null, or the total is not positive; otherwise the
     * truncated percentage, e.g. 300 of 1200 bytes gives 25 and 999 of 1000 gives 99.
     */
    protected int getProgressPercent(TransferType type) {
        String key;
        if (type.equals(TransferType.UPLOAD)) {
            key = MediaUtils.getStandardizedMediaPath(mediaFilePath,
                    MediaUtils.MediaCompareRule.FILE_NAME_AND_TIME);
        } else {
            key = MediaUtils.getMediaPathKey(mediaFilePath, 0L);
        }
        TransferMediaInfo info =
                TransferMediaInfoStore.getInstance(context).get(key, type);
        if (info == null) {
            return -1;
        }
        Long bytesCurrent = info.transferBytesCurrent;
        Long bytesTotal = info.transferBytesTotal;
        if (info == null || bytesCurrent == null || bytesTotal == null) {
            return -1;
        }
        Log2.d(logTag, "getProgressPercent. File: " + mediaFilePath +
                ", bytesCurrent: " + bytesCurrent + ", bytesTotal: " + bytesTotal);
        if (bytesTotal <= 0) {
            return -1;
        }
        return (int) (((float) bytesCurrent / bytesTotal) * 100);
    }

    /**
     * The drawable is set first so getBackground returns it for tinting: white for incoming,
     * blue50 for outgoing.
     */
    protected void updateBubbleBackground() {
        if (message.messageDirection == Message.MessageDirection.INCOMING) {
            mediaContainer.setBackgroundResource(
                    R.drawable.messaging_bubble_conversation_incoming);
            ThemeTinter.tint(context, mediaContainer.getBackground(), R.color.white);
        } else {
            mediaContainer.setBackgroundResource(
                    R.drawable.messaging_bubble_conversation_outgoing);
            ThemeTinter.tint(context, mediaContainer.getBackground(), R.color.blue50);
        }
    }

    /**
     * The event's percent is used as computed in its constructor.
     */
    public void handleProgressEvent(ChatBroadcaster.TransferProgressEvent event) {
        if (message.getId().equals(event.messageId)) {
            updateProgress(event.percent);
        }
    }

    /**
     * Switches the bar to determinate; at exactly 100 it hides, below that it is shown again. For
     * an incoming message not yet DOWNLOADED only the notifier text is refreshed, judged by the
     * status from the last bind or status event, and its visibility is left alone.
     */
    protected void updateProgress(int progressPercent) {
        Log2.d(logTag, "updateProgress. progressPercent: " + progressPercent);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progressPercent);
        if (progressPercent == 100) {
            progressBar.setVisibility(View.GONE);
        } else if (progressBar.getVisibility() != View.VISIBLE){
            progressBar.setVisibility(View.VISIBLE);
        }
        if (message.messageDirection.equals(Message.MessageDirection.INCOMING) &&
                !(message.messageStatus.equals(Message.Status.DOWNLOADED))) {
            errorNotifierView.setText(getDownloadingNotifierMessage());
        }
    }

    /**
     * Offline gives the waiting-for-internet text; online with the Wi-Fi-only preference off, or
     * on Wi-Fi, gives the downloading text; only online, Wi-Fi-only on and not on Wi-Fi gives
     * waiting-for-Wi-Fi.
     */
    private String getDownloadingNotifierMessage() {
        if (!NetworkUtils.isConnected(context)) {
            return context.getString(R.string.messaging_media_download_waiting_for_internet);
        } else if (!DownloadMediaPreferences.getDownloadOnWifiOnly() ||
                NetworkUtils.isWifiConnected(context)) {
            return context.getString(R.string.messaging_media_downloading);
        } else {
            return context.getString(R.string.messaging_media_download_waiting_for_wifi);
        }
    }

   /**
    * Reloads the message from MessageStore so the indicator shows its current status. Once
    * mediaBound is true the notifier is left as is; otherwise updateErrorNotifier re-checks it and
    * may bind the media.
    */
   public void handleStatusEvent(ChatBroadcaster.MessageStatusEvent event) {
        if (message.getId().equals(event.messageId)) {
            // Refresh the message
            message = MessageStore.getInstance(context).get(event.messageId);
            statusIndicator.setStatus(message.messageStatus);
            if (!mediaBound) {
                updateErrorNotifier();
            }
        }
    }
}
