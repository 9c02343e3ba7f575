/*
 * Provides static helpers over videos. loadVideoInfo returns a video's record from VideoInfoStore,
 * probing the file and optionally saving the record the first time. The camera helpers test
 * whether a path lies under DCIM and use MediaStore to find when the newest such video was taken.
 * Both paths use Analytics.getContext(), so Analytics.init must have run first.
 */
package com.alsavex.common.library.database;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.utils.VideoUtils;
import com.alsavex.common.library.video.MediaUtils;

import java.io.File;
import java.util.List;

/**
 * Video records and camera media facts for the gallery and the messenger.
 */
public class DataUtility {
    private static final String TAG = "DataUtility";

    public enum DataType {
        VIDEO,
        TAG
    }

    /**
     * The record of a video file, or null when the file is absent. A file not yet known is probed;
     * with store set its record is saved, so VideoInfoStore.searchDocumentsFromPath finds it.
     */
    public static VideoInfo loadVideoInfo(String filePath, boolean store) {
        File file = new File(filePath);
        // A missing path or a directory gives null before any store lookup.
        if (!file.isFile()) {
            return null;
        }
        VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(Analytics.getContext());
        List<VideoInfo> known = videoInfoStore.searchDocumentsFromPath(filePath);
        if (!known.isEmpty()) {
            // When several records match the path, the first one returned is used.
            return known.get(0);
        }
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.filePath = filePath;
        // The video's id is its file name and modification time, the key its tags are stored under.
        videoInfo.docid = MediaUtils.getStandardizedMediaPath(filePath, MediaUtils.MediaCompareRule.FILE_NAME_AND_TIME);
        // The file's metadata is read into videoInfo before the record is stored or returned.
        VideoUtils.probeMetadata(videoInfo, new VideoUtils.MetadataStats());
        // Without store, the probed record is returned but not saved, so the next call probes the
        // file again.
        if (store) {
            videoInfoStore.update(videoInfo.docid, videoInfo);
        }
        return videoInfo;
    }

    /** True for media in the device camera's folder (DCIM). */
    public static boolean isCameraMedia(String path) {
        String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        // The trailing slash keeps a sibling folder such as DCIM2 from matching, and a null path
        // gives false.
        return path != null && path.startsWith(cameraDir + "/");
    }

    /** When the newest camera video was taken, in ms since the epoch; 0 when there is none. */
    public static long getLastCameraVideoTakenTime() {
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN};
        // Rows come newest first, so the first camera row holds the latest time; videos outside
        // DCIM are skipped.
        try (Cursor cursor = Analytics.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (isCameraMedia(cursor.getString(0))) {
                    return cursor.getLong(1);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and gives 0, the same result as having no camera video.
            Log2.error(TAG, "Cannot read camera videos", e);
        }
        return 0;
    }
}
