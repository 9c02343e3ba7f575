/*
 * Vertical layout that shows folders, each a tag with its video count, in a RecyclerView under a
 * toolbar. Every constructor runs init, which inflates the layout and builds the adapter and the
 * shared displayItems list. Callers then feed folders through addFolders, which wraps each
 * FolderInfo as a display item and refreshes the adapter. Tapping a row starts
 * FolderVideosActivity for that folder's tag, and the toolbar's back arrow is reported through
 * OnDoneListener.
 */
package com.alsavex.gallery.folders;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.gallery.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderListView extends LinearLayout {

    /**
     * Input record from callers: the folder's tag and how many videos it holds.
     */
    public static class FolderInfo {
        public FolderInfo(Tags.TypedTag folderTag, int numVideos) {
            this.folderTag = folderTag;
            this.numVideos = numVideos;
        }

        public Tags.TypedTag folderTag;
        public int numVideos;
    }

    /**
     * Row model read by the adapter. It is built only through fromFolderInfo, which copies the tag
     * and count and sets the type.
     */
    static class FolderListDisplayItem {

        private FolderListDisplayItem() {}

        public static FolderListDisplayItem fromFolderInfo(FolderInfo folderInfo) {
            FolderListDisplayItem item = new FolderListDisplayItem();
            item.type = ItemType.FOLDER_ITEM;
            item.tag = folderInfo.folderTag;
            item.numVideos = folderInfo.numVideos;
            return item;
        }

        /**
         * Ordinals serve as RecyclerView view types, so a new constant needs its own branch in
         * both onCreateViewHolder and onBindViewHolder.
         */
        public enum ItemType {
            FOLDER_ITEM } 

        public ItemType type;
        public Tags.TypedTag tag;
        public int numVideos;
    }

    public interface OnDoneListener {
        void onDone();
    }

    /**
     * Inner rather than static, so it reads the outer view's displayItems and context directly.
     */
    class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private FolderAdapter() {}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == FolderListDisplayItem.ItemType.FOLDER_ITEM.ordinal()) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.folder_item_view_row, parent, false);
                viewHolder = new FolderViewHolder(v);
            }

            // Stays null for any view type other than FOLDER_ITEM.
            return viewHolder;
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout rowLayout;
            public TextView nameText;
            public TextView countText;
            public ImageView iconView;


            public FolderViewHolder(View v) {
                super(v);
                rowLayout = (LinearLayout) v.findViewById(R.id.folder_item_row);
                nameText = (TextView)v.findViewById(R.id.folder_name);
                countText = (TextView)v.findViewById(R.id.num_videos);
                iconView = (ImageView)v.findViewById(R.id.folder_icon);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

            final int viewType = viewHolder.getItemViewType();
            final FolderListDisplayItem item = displayItems.get(position);

            if (viewType == FolderListDisplayItem.ItemType.FOLDER_ITEM.ordinal()) {

                FolderViewHolder holder = (FolderViewHolder)viewHolder;

                // Tints the row icon gray on each bind.
                ThemeTinter.tint(context, holder.iconView.getDrawable(), R.color.gray400);

                holder.nameText.setText(item.tag.tagTerm);
                // Locale.ENGLISH keeps ASCII digits in any device locale; a count of 12 shows as
                // "12 videos".
                holder.countText.setText(String.format(Locale.ENGLISH, "%d videos", item.numVideos));

                // Set on every bind so a recycled row opens the item now at its position, not the
                // one it showed before.
                holder.rowLayout.setOnClickListener(view -> onItemClick(item, view));
            }

        }

        /**
         * Sends tagTerm as the shown folder name and tagSearchStr as the query that
         * FolderVideosActivity searches with.
         */
        final void onItemClick(FolderListDisplayItem item, View view) {
            Log2.debug(TAG, "Clicked row with folder search str: " + item.tag);
            Analytics.getTracker().trackEvent("Folder", "OpenFolder");
            Intent intent = new Intent(context, FolderVideosActivity.class);
            intent.putExtra(FolderVideosActivity.EXTRA_FOLDER_NAME, item.tag.tagTerm);
            intent.putExtra(FolderVideosActivity.EXTRA_FOLDER_TAG_SEARCH_STR, item.tag.tagSearchStr);
            context.startActivity(intent);
        }


        @Override
        public int getItemViewType(int position) {
            return displayItems.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

    }

    private OnDoneListener doneListener;

    private static final String TAG = "FolderListView";
    private RecyclerView recyclerView;
    private FolderAdapter adapter;
    /**
     * Filled only by addFolders and never cleared, so folders passed in twice appear twice.
     */
    private List<FolderListDisplayItem> displayItems;
    private Toolbar toolbar;
    /**
     * Set in init from getContext(); the adapter uses it for tinting and for starting activities.
     */
    Context context;

    public FolderListView(Context context) {
        super(context);
        init();
    }

    public FolderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FolderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        context = getContext();
        // Inflates folder_list_view into this layout, so the finds below can reach the recycler
        // and toolbar it contains.
        inflate(getContext(), R.layout.folder_list_view, this);
        setOrientation(LinearLayout.VERTICAL);

        // recycler
        recyclerView = (RecyclerView) findViewById(R.id.folder_list_recycler_view);
        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);

        // folder list container
        displayItems = new ArrayList<>();

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.folder_list_view_toolbar);
        setupToolbar();
    }

    private void setupToolbar() {

        toolbar.setTitle("Folders");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(view -> onDoneClicked(view));

    }

    private void onDoneClicked(View view) {

        // With no listener set, tapping the back arrow does nothing.
        if (doneListener != null)
            doneListener.onDone();

    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setToolBarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        doneListener = listener;
    }

    public void addFolders(List<FolderInfo> folders) {

        for (FolderInfo folderInfo : folders) {
            displayItems.add(FolderListDisplayItem.fromFolderInfo(folderInfo));
        }
        // One full refresh after the whole batch is appended; an empty list still triggers it.
        adapter.notifyDataSetChanged();

    }

}
