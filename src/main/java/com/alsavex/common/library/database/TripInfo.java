/*
 * Data for one trip as TripInfoStore keeps it under tripId.
 */
package com.alsavex.common.library.database;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip: videos recorded while it runs are shared with its followers.
 */
public class TripInfo {
    public String tripId;
    public String caption;
    /**
     * Starts null, unlike videoFilePaths, which starts as an empty list; TripInfoStore.isValid
     * needs both set and this one non-empty.
     */
    public List<String> followerCommunicationIdList;
    public List<String> videoFilePaths = new ArrayList<>();

    public TripInfo() {
    }

    public TripInfo(String tripId) {
        this.tripId = tripId;
    }
}
