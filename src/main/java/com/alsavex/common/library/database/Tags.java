/*
 * Plain data holder for one video's tags, which TagsStore reads and writes whole.
 */
package com.alsavex.common.library.database;

import java.util.HashSet;
import java.util.Set;

/**
 * The tags of one video, stored in TagsStore under the video's docid: the conversations it was
 * shared to and the ones it came from.
 */
public class Tags {
    /** A tag as the gallery shows it: its text and the string that searches for its videos. */
    public static class TypedTag {
        /**
         * VideoTagHolder fills tagTerm with a conversation's display name and tagSearchStr with
         * its communication id.
         */
        public String tagTerm;
        public String tagSearchStr;
    }

    public String videoDocid;
    /**
     * These are sets, so adding an id that is already present changes nothing.
     */
    public Set<String> sharedTo = new HashSet<>();
    public Set<String> sharedFrom = new HashSet<>();

    public Tags() {
    }

    public Tags(String videoDocid) {
        this.videoDocid = videoDocid;
    }
}
