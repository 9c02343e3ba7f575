/*
 * Activity that shows the videos of one folder through a FolderVideosView, taking the folder name
 * and tag search string from intent extras such as those FolderListView sets. While resumed, it is
 * registered on the event bus and forwards full-screen requests, tag clicks and search cancels to
 * the view. Full-screen playback runs in FullScreenActivity, and its normal-exit result is handed
 * back to the view.
 */
package com.alsavex.gallery.folders;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.gallery.R;
import com.alsavex.gallery.search.events.SearchCancelEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FolderVideosActivity extends AppCompatActivity {

    private FolderVideosView folderVideosView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_videos_activity);

        folderVideosView = (FolderVideosView) findViewById(R.id.folder_videos_root_view);
        folderVideosView.setOnDoneListener(() -> onDoneClicked());

        // getStringExtra returns null for any extra that was not put.
        String folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        String folderTagSearchStr = getIntent().getStringExtra(EXTRA_FOLDER_TAG_SEARCH_STR);
        folderVideosView.showFolder(folderName, folderTagSearchStr);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so events posted while another screen is
        // in front do not reach this one.
        EventBus.getDefault().register(this);
        folderVideosView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        folderVideosView.pause();
    }

    @Subscribe
    public void onFullScreenRequestedEvent(EventPayloads.VideoDurationEvent event) {
        playVideo(event.getVideo(), event.getDurationMs());
    }

    public void playVideo(@NonNull VideoInfo video, long videoDurationMs) {

        // The view packs the video and its duration into parcelable data for the player.
        FullScreenData data = folderVideosView.createFullScreenData(video, videoDurationMs);

        Intent intent = new Intent(this, FullScreenActivity.class);
        intent.putExtra("FS_FULL_SCREEN_DATA_TAG", data);
        startActivityForResult(intent, PLAY_VIDEO_RESULT_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log2.info(TAG,"onActivityResult " + requestCode + ":" + resultCode);

        // Only request code 10 with RESULT_OK is read; a cancelled player leaves the view as it
        // was.
        if ((requestCode == PLAY_VIDEO_RESULT_REQUEST_CODE) && (resultCode == RESULT_OK)) {

            Bundle resultInfo = data.getExtras();
            String resultType = resultInfo.getString("RESULT_TYPE_KEY");

            // Only FS_RESULT_TYPE_NORMAL_EXIT is acted on; other result types are ignored.
            switch (resultType) {
                case "FS_RESULT_TYPE_NORMAL_EXIT":
                    FullScreenData fullScreenData = resultInfo.getParcelable
                            ("FS_RESULT_FULL_SCREEN_DATA_KEY");
                    folderVideosView.onFullScreenResult(fullScreenData);
                    break;
            }

        }

    }

    @Subscribe
    public void onTagClickEvent(EventPayloads.TagEvent tagEvent) {
        folderVideosView.onTagClicked(tagEvent.getTag());
    }

    @Subscribe
    public void onSearchCancel(SearchCancelEvent event) {
        folderVideosView.cancelSearch();
    }

    private void onDoneClicked() {
        // Closes the screen when the view reports that it is done.
        finish();
    }

    public static final String EXTRA_FOLDER_NAME = "EXTRA_FOLDER_NAME";
    public static final String EXTRA_FOLDER_TAG_SEARCH_STR = "EXTRA_FOLDER_TAG_SEARCH_STR";

    private static final String TAG = "FolderVideosActivity";

    private static final int PLAY_VIDEO_RESULT_REQUEST_CODE = 10;

}
