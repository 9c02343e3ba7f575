/*
 * Carries the full-screen playlist across an Intent as a Parcelable; writeToParcel and the private
 * Parcel constructor must keep the same field order: docids, filePaths, index, durationMs.
 */
package com.alsavex.common.library.video.fullscreen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * What the full-screen player plays: the files (with their docids where known), the one to start with and the
 * position in it; the player hands it back with where the viewer stopped.
 */
public class FullScreenData implements Parcelable {
    public List<String> docids;
    /**
     * As FolderVideosView builds them, docids and filePaths run in parallel: entry i of each
     * describes the same video.
     */
    public List<String> filePaths;
    public int index;
    /**
     * A position in milliseconds within the file at index, not a length: FullScreenActivity seeks
     * to it and writes the stop point back.
     */
    public long durationMs;

    public FullScreenData(List<String> docids, List<String> filePaths, int index, long durationMs) {
        this.docids = docids;
        this.filePaths = filePaths;
        this.index = index;
        this.durationMs = durationMs;
    }

    private FullScreenData(Parcel in) {
        this(in.createStringArrayList(), in.createStringArrayList(), in.readInt(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(docids);
        out.writeStringList(filePaths);
        out.writeInt(index);
        out.writeLong(durationMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR so the platform can rebuild the object.
     */
    public static final Creator<FullScreenData> CREATOR = new Creator<FullScreenData>() {
        @Override
        public FullScreenData createFromParcel(Parcel in) {
            return new FullScreenData(in);
        }

        @Override
        public FullScreenData[] newArray(int size) {
            return new FullScreenData[size];
        }
    };
}
