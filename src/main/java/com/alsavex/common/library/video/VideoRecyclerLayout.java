/*
 * Picks one video card in an attached RecyclerView and plays it. attachRecyclerView must run
 * first; until then updatePlayback returns at once. A scroll or a card's ready event reruns
 * updatePlayback, which measures each visible card's on-screen share and replaces currentCard.
 * currentCard and currentPosition are the only playback state, and stopPlayback and the query
 * methods read them.
 */
package com.alsavex.common.library.video;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alsavex.common.library.EventPayloads;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of screens whose list holds video cards. With auto-play on, the most visible card plays and the others
 * stay still; scrolling hands playback on. While resumed the layout is registered on EventBus, so subclasses
 * get their @Subscribe handlers called.
 */
public class VideoRecyclerLayout extends FrameLayout {
    protected RecyclerView recyclerView;
    protected VideoRecyclerAdapter adapter;
    protected LinearLayoutManager layoutManager;

    /**
     * Off by default, so nothing plays until setEnableAutoPlay(true).
     */
    private boolean autoPlay;
    private boolean onlyLeanbackForVisibleViews;
    /**
     * The card last chosen by updatePlayback and its adapter position; they become null and -1
     * when no card qualifies.
     */
    private VideoCardView currentCard;
    private int currentPosition = RecyclerView.NO_POSITION;

    public VideoRecyclerLayout(Context context) {
        super(context);
    }

    public VideoRecyclerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRecyclerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachRecyclerView(RecyclerView recyclerView, VideoRecyclerAdapter adapter, LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Called for every scroll step, so the choice follows the list as it moves.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                updatePlayback();
            }
        });
    }

    /**
     * When true, only a card at least half on screen plays by itself; otherwise the most visible one does,
     * however little of it shows.
     */
    public void setOnlyLeanbackForVisibleViews(boolean onlyVisible) {
        onlyLeanbackForVisibleViews = onlyVisible;
    }

    public void setEnableAutoPlay(boolean enable) {
        autoPlay = enable;
    }

    public void onResume() {
        // The check keeps a second onResume from making EventBus throw for a double registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onPause() {
        stopPlayback();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Plays the most visible video card when auto-play is on, and stops the one playing before.
     */
    public void updatePlayback() {
        // Without a layout manager attachRecyclerView has not run, and recyclerView and adapter
        // are null as well.
        if (!autoPlay || layoutManager == null) {
            return;
        }
        VideoCardView best = null;
        int bestPosition = RecyclerView.NO_POSITION;
        float bestShare = 0f;
        // Float.MIN_VALUE is the smallest positive float, so without the half-visible rule any
        // card showing some pixels can win.
        float minShare = onlyLeanbackForVisibleViews ? 0.5f : Float.MIN_VALUE;
        Rect rect = new Rect();
        int last = layoutManager.findLastVisibleItemPosition();
        // Both positions are -1 (NO_POSITION) when nothing is laid out; the i >= 0 test then skips
        // the loop.
        for (int i = layoutManager.findFirstVisibleItemPosition(); i >= 0 && i <= last; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            // A position on screen may still have no holder (null) while layout is pending; such
            // rows are skipped like non-video rows.
            if (!adapter.isVideoItem(i) || !(holder instanceof VideoRecyclerAdapter.VideoCardHolder)) {
                continue;
            }
            VideoCardView card = ((VideoRecyclerAdapter.VideoCardHolder) holder).getVideoCardView();
            // Zero height would divide by zero; getGlobalVisibleRect returns false when no part of
            // the card is on screen.
            if (card.getHeight() > 0 && card.getGlobalVisibleRect(rect)) {
                // A 400 px card with 300 px visible gives 0.75; with the half rule on, 150 px
                // visible (0.375) cannot win.
                float share = rect.height() / (float) card.getHeight();
                // Strictly greater: on a tie the card higher in the list keeps the choice.
                if (share >= minShare && share > bestShare) {
                    best = card;
                    bestPosition = i;
                    bestShare = share;
                }
            }
        }
        if (best != currentCard && currentCard != null) {
            currentCard.stopPlayback();
        }
        currentCard = best;
        currentPosition = bestPosition;
        if (best != null) {
            // Runs on every pass, also for the card that already plays.
            best.startPlayback();
        }
    }

    /**
     * A card on this list became ready to show frames: the choice of card is made again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoCardEvent(EventPayloads.VideoCardEvent event) {
        // The bus is shared by every resumed layout; findContainingItemView returns null for a
        // card that is not inside this list.
        if (recyclerView != null && recyclerView.findContainingItemView(event.card) != null) {
            updatePlayback();
        }
    }

    public void stopPlayback() {
        if (currentCard != null) {
            currentCard.stopPlayback();
        }
    }

    public void stopVideo() {
        stopPlayback();
    }

    public boolean isVideoPlaying() {
        // Depends on the card's own state, so a card stopped by onPause reads as not playing
        // although currentCard still points at it.
        return currentCard != null && currentCard.isPlaying();
    }

    /**
     * The adapter position of the card that is playing, or -1.
     */
    public int getCurrentPlayingVideoPosition() {
        return isVideoPlaying() ? currentPosition : RecyclerView.NO_POSITION;
    }

    /**
     * Shows the system's media volume control.
     */
    public void showVolumeControls() {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_SAME with FLAG_SHOW_UI brings up the music-stream volume panel without changing
        // the level.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
}
