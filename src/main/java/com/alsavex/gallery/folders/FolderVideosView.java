/*
 * Loads every video from the media store and narrows the list twice: once by the folder search
 * string into folderVideos, then by an optional tag into shown, which the adapter reads.
 * showFolder and resume reload from the store; onTagClicked and cancelSearch only filter
 * folderVideos again. show is the only place where shown changes, and it stops playback first. The
 * embedded VideoRecyclerLayout runs auto-play, so the host must forward pause and resume.
 * createFullScreenData and onFullScreenResult tie the list to FullScreenActivity by position in
 * shown.
 */
package com.alsavex.gallery.folders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.tags.VideoTagHolder;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoRecyclerAdapter;
import com.alsavex.common.library.video.VideoRecyclerLayout;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.gallery.R;
import com.alsavex.gallery.search.events.SearchCancelEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's videos that match a search string (a folder's path, or a conversation they were shared
 * to or from), as a list of video cards; the most visible card plays. A tag narrows the list.
 */
public class FolderVideosView extends LinearLayout {

    public interface OnDoneListener {
        void onDone();
    }

    /**
     * Menu id of the clear-search item, so it can be removed before being added again and never
     * appears twice.
     */
    private static final int CLEAR_SEARCH_ITEM = 1;

    private final Toolbar toolbar;
    private final VideoRecyclerLayout recyclerLayout;
    private final RecyclerView recyclerView;
    /**
     * The rows on screen; show replaces its contents in place, so the adapter keeps the same list
     * object.
     */
    private final List<VideoInfo> shown = new ArrayList<>();
    /**
     * Videos that match folderSearchStr; searchTag narrows them further into shown.
     */
    private List<VideoInfo> folderVideos = new ArrayList<>();
    private String folderSearchStr;
    /**
     * Null when no tag search is active; resume applies it again.
     */
    private Tags.TypedTag searchTag;

    public FolderVideosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.folder_videos_view, this);
        toolbar = (Toolbar) findViewById(R.id.folder_videos_toolbar);
        recyclerLayout = (VideoRecyclerLayout) findViewById(R.id.folder_videos_recycler_layout);
        recyclerView = (RecyclerView) findViewById(R.id.folder_videos_recycler_view);
        recyclerLayout.attachRecyclerView(recyclerView, new VideoAdapter(), new LinearLayoutManager(context));
        // The cards are bound with autoPlay false, so the layout alone decides which one plays.
        recyclerLayout.setEnableAutoPlay(true);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        // The back arrow appears only once a listener is set.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(v -> listener.onDone());
    }

    /**
     * Shows the videos under the folder's search string; a null string shows them all.
     */
    public void showFolder(String folderName, String tagSearchStr) {
        // A null folder name falls back to the app's label as the title.
        toolbar.setTitle(folderName != null ? folderName : getContext().getString(getContext().getApplicationInfo().labelRes));
        folderSearchStr = tagSearchStr;
        // Queries the media store on the calling thread.
        folderVideos = filter(loadDeviceVideos(getContext()), tagSearchStr);
        // Also drops any tag search left from the previous folder.
        cancelSearch();
    }

    public void onTagClicked(Tags.TypedTag tag) {
        searchTag = tag;
        toolbar.setSubtitle(tag.tagTerm);
        // Removed first so repeated tag clicks leave a single clear item.
        toolbar.getMenu().removeItem(CLEAR_SEARCH_ITEM);
        toolbar.getMenu().add(Menu.NONE, CLEAR_SEARCH_ITEM, Menu.NONE, R.string.gallery_clear_search)
                .setOnMenuItemClickListener(item -> {
                    // Clearing is posted as a SearchCancelEvent rather than done here.
                    EventBus.getDefault().post(new SearchCancelEvent());
                    return true;
                });
        // The tag filters folderVideos, not the whole store, so both searches apply.
        show(filter(folderVideos, tag.tagSearchStr));
    }

    public void cancelSearch() {
        searchTag = null;
        toolbar.setSubtitle(null);
        toolbar.getMenu().removeItem(CLEAR_SEARCH_ITEM);
        show(folderVideos);
    }

    /**
     * Reads the media store's current videos and their tags again, keeping the folder and the tag search shown.
     */
    public void resume() {
        // Reloads so that videos added or deleted while away show up, then applies the tag search
        // again.
        folderVideos = filter(loadDeviceVideos(getContext()), folderSearchStr);
        show(searchTag == null ? folderVideos : filter(folderVideos, searchTag.tagSearchStr));
        recyclerLayout.onResume();
        // Run later on the UI thread, after this call, since the rows have only just been rebound.
        recyclerView.post(recyclerLayout::updatePlayback);
    }

    public void pause() {
        recyclerLayout.onPause();
    }

    /**
     * The videos shown, to play full screen from the given one.
     */
    public FullScreenData createFullScreenData(VideoInfo video, long durationMs) {
        List<String> docids = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        int index = 0;
        for (VideoInfo shownVideo : shown) {
            // Matched by docid: with shown = [a, b, c] and b given, index becomes 1; a video not
            // in shown leaves index 0.
            if (shownVideo.getDocid().equals(video.getDocid())) {
                index = docids.size();
            }
            docids.add(shownVideo.getDocid());
            filePaths.add(shownVideo.getFilePath());
        }
        return new FullScreenData(docids, filePaths, index, durationMs);
    }

    /**
     * Back from full screen, the list shows the video the viewer stopped at.
     */
    public void onFullScreenResult(FullScreenData data) {
        // The list may have changed since the player started, so an index past its end is ignored.
        if (data != null && data.index < shown.size()) {
            recyclerView.scrollToPosition(data.index);
        }
    }

    private void show(List<VideoInfo> videos) {
        // Positions are about to change, so the playing card is stopped before the rows are
        // replaced.
        recyclerLayout.stopPlayback();
        shown.clear();
        shown.addAll(videos);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private List<VideoInfo> filter(List<VideoInfo> videos, String searchStr) {
        // Null means no filtering and returns the same list object, not a copy.
        if (searchStr == null) {
            return videos;
        }
        TagsStore tagsStore = TagsStore.getsInstance(getContext());
        List<VideoInfo> matching = new ArrayList<>();
        for (VideoInfo video : videos) {
            // Without a TagsStore only the folder test can match.
            Tags tags = tagsStore == null ? null : tagsStore.get(video.getDocid());
            // The parent folder must equal the search string exactly, so "/sdcard/DCIM" does not
            // match a file in "/sdcard/DCIM/Camera"; otherwise the string must be listed in the
            // video's sharedTo or sharedFrom tags.
            if (searchStr.equals(new File(video.getFilePath()).getParent())
                    || tags != null && (tags.sharedTo.contains(searchStr) || tags.sharedFrom.contains(searchStr))) {
                matching.add(video);
            }
        }
        return matching;
    }

    /**
     * The device's videos, newest first, from the media store.
     */
    static List<VideoInfo> loadDeviceVideos(Context context) {
        List<VideoInfo> videos = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            // query may return null; the loop then leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                VideoInfo video = DataUtility.loadVideoInfo(cursor.getString(0), true);
                // Paths that DataUtility cannot load are skipped.
                if (video != null) {
                    videos.add(video);
                }
            }
        }
        return videos;
    }

    /**
     * The folders that hold the videos loaded last (all the device's videos when it was given no search
     * string), with their video counts.
     */
    public List<FolderListView.FolderInfo> getFolders() {
        // LinkedHashMap keeps first-seen order, so folders are listed in the order of their newest
        // video.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (VideoInfo video : folderVideos) {
            String folder = new File(video.getFilePath()).getParent();
            counts.put(folder, counts.containsKey(folder) ? counts.get(folder) + 1 : 1);
        }
        List<FolderListView.FolderInfo> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Tags.TypedTag tag = new Tags.TypedTag();
            // The label is the last path segment ("Camera"), and the search string is the full
            // folder path, which filter compares with each file's parent.
            tag.tagTerm = new File(entry.getKey()).getName();
            tag.tagSearchStr = entry.getKey();
            folders.add(new FolderListView.FolderInfo(tag, entry.getValue()));
        }
        return folders;
    }

    private class VideoAdapter extends VideoRecyclerAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            VideoCardView card = new VideoCardView(parent.getContext());
            card.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new CardHolder(card);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoInfo video = shown.get(position);
            VideoCardView.VideoCardBinding binding = new VideoCardView.VideoCardBinding();
            binding.context = getContext();
            binding.data = new VideoCardView.Data(video);
            binding.autoPlay = false;
            // A new tag holder is made on every bind, keyed by the video's docid.
            binding.tagHolder = new VideoTagHolder(getContext(), LayoutInflater.from(getContext()), video.getDocid());
            ((CardHolder) holder).card.bind(binding);
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        @Override
        public boolean isVideoItem(int position) {
            // Every row here is a video card.
            return true;
        }
    }

    /**
     * Gives VideoRecyclerLayout and the adapter's release step access to the row's card.
     */
    private static class CardHolder extends RecyclerView.ViewHolder implements VideoRecyclerAdapter.VideoCardHolder {
        final VideoCardView card;

        CardHolder(VideoCardView card) {
            super(card);
            this.card = card;
        }

        @Override
        public VideoCardView getVideoCardView() {
            return card;
        }
    }
}
