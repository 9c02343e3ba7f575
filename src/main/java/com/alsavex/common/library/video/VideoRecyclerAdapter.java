/*
 * Base adapter that VideoRecyclerLayout queries: isVideoItem says which positions may play, and
 * holders that implement VideoCardHolder expose the card the layout measures, starts and stops.
 */
package com.alsavex.common.library.video;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter of a VideoRecyclerLayout's list: it says which rows are videos, and their holders give their card.
 */
public abstract class VideoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface VideoCardHolder {
        VideoCardView getVideoCardView();
    }

    public abstract boolean isVideoItem(int position);

    /**
     * A card that leaves the screen frees its player.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Rows whose holder lacks VideoCardHolder have no player to release.
        if (holder instanceof VideoCardHolder) {
            ((VideoCardHolder) holder).getVideoCardView().release();
        }
    }
}
