/*
 * Plain data for one video; VideoCardView reads its size to lay out the card and its path to play
 * it.
 */
package com.alsavex.common.library.database;

/**
 * A video file known to the gallery, stored in VideoInfoStore under its docid. Width and height are
 * already swapped for the rotation.
 */
public class VideoInfo {
    public String docid;
    public String filePath;
    public int width;
    public int height;
    /**
     * rotate and duration are stored as given, and nothing in this class interprets them.
     */
    public int rotate;
    public int duration;
    public String title;

    public VideoInfo() {
    }

    public String getDocid() {
        return docid;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
