/*
 * Derives string keys from a media file: one from its name and modification time, and one from its
 * full path and a timestamp.
 */
package com.alsavex.common.library.video;

import java.io.File;

/**
 * Builds the keys under which a media file's upload, download and tags are stored; the writing and the reading
 * side both call these, so they always meet.
 */
public class MediaUtils {

    public enum MediaCompareRule {
        /** The same media is a file with the same name and last-modified time, wherever it lies. */
        FILE_NAME_AND_TIME
    }

    /**
     * Example: "/sdcard/DCIM/clip.mp4" last modified at 1500000000000 gives "clip.mp4:1500000000000".
     */
    public static String getStandardizedMediaPath(String path, MediaCompareRule rule) {
        File file = new File(path);
        // File.lastModified gives 0 for a missing file, so a "/x/clip.mp4" that does not exist
        // yields "clip.mp4:0".
        return file.getName() + ":" + file.lastModified();
    }

    /**
     * The key of one transfer of the file at path; timestamp tells transfers of the same path apart (0 when
     * only one is kept).
     */
    public static String getMediaPathKey(String path, long timestamp) {
        // Example: "/sdcard/a.mp4" with 0 gives "/sdcard/a.mp4:0".
        return path + ":" + timestamp;
    }
}
