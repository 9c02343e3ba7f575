/*
 * Extends the folder screen with a folder picker and the bottom bar. It finds its views by id in
 * the layout that super.onCreate has already set.
 */
package com.alsavex.gallery;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.common.library.widgets.BottomBarHelper;
import com.alsavex.common.library.widgets.Picker;
import com.alsavex.gallery.folders.FolderListView;
import com.alsavex.gallery.folders.FolderVideosActivity;
import com.alsavex.gallery.folders.FolderVideosView;
import com.roughike.bottombar.BottomBar;

/**
 * The gallery home: all the device's videos (played as in a folder), the folder list and the bottom bar.
 */
public class VideoListActivity extends FolderVideosActivity {

    private BottomBar bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.folder_videos_coordinator);
        FolderListView folderListView = new FolderListView(this);
        // Hidden until the toolbar's folders item opens it; its done listener hides it again.
        folderListView.setVisibility(View.GONE);
        folderListView.setOnDoneListener(() -> folderListView.setVisibility(View.GONE));
        // the home shows all the device's videos: their folders come from the list it loaded
        FolderVideosView folderVideosView = (FolderVideosView) findViewById(R.id.folder_videos_root_view);
        // The folders are read once, from the list as loaded by now; later reloads of the videos
        // do not update them.
        folderListView.addFolders(folderVideosView.getFolders());
        coordinator.addView(folderListView, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // the home is no folder: no way back, and the folder list in its place
        Toolbar toolbar = (Toolbar) findViewById(R.id.folder_videos_toolbar);
        // Clears any navigation icon, since the home has nothing to go back to.
        toolbar.setNavigationIcon(null);
        toolbar.getMenu().add(R.string.gallery_folders).setOnMenuItemClickListener(item -> {
            folderListView.setVisibility(View.VISIBLE);
            return true;
        });

        // Shy and with no pager: the bar lies over the list and no padding is added.
        bottomBar = BottomBarHelper.create(coordinator, null, savedInstanceState, Picker.PickerCallback.GALLERY, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A tab tap moves the highlight before another screen opens, so coming back here sets
        // Gallery again.
        BottomBarHelper.updateSelection(bottomBar, Picker.PickerCallback.GALLERY);
    }
}
