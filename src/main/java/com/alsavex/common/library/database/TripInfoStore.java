/*
 * Stores TripInfo records by trip id and marks one of them as current by keeping its id in Prefs.
 * Trip mode counts as on only while that id points at a stored trip that passes isValid.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Prefs;

/**
 * Trips keyed by trip id; the id of the running trip is kept in the preferences.
 */
public class TripInfoStore extends DataStore<TripInfo> {
    private static final String CURRENT_TRIP_ID_KEY = "CURRENT_TRIP_ID";

    private static TripInfoStore sInstance;

    /** Returns null if the database could not be opened; a later call retries. */
    public static synchronized TripInfoStore getInstance() {
        if (sInstance == null) {
            sInstance = new TripInfoStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private TripInfoStore(Context context) {
        super(context, DatabaseType.TRIP_INFO_STORE, TripInfo.class);
    }

    @Override
    protected void createViews() {
    }

    /** A trip is usable once it has followers to share with and a list to add videos to. */
    public static boolean isValid(TripInfo trip) {
        // Example: a trip with followers ["a"] and an empty videoFilePaths list is valid, but one
        // with an empty follower list is not.
        return trip != null && trip.followerCommunicationIdList != null && !trip.followerCommunicationIdList.isEmpty()
                && trip.videoFilePaths != null;
    }

    /** The running trip, or null. */
    public TripInfo getCurrentTrip() {
        // With no id saved this returns null; with an id saved but no stored record, it returns
        // whatever get gives for that id.
        String tripId = Prefs.getInstance(mContext).getString(CURRENT_TRIP_ID_KEY, null);
        return tripId == null ? null : get(tripId);
    }

    public void updateCurrentTrip(TripInfo trip) {
        // The record is written before its id is saved, so if update throws, the saved id is left
        // unchanged.
        update(trip.tripId, trip);
        Prefs.getInstance(mContext).putString(CURRENT_TRIP_ID_KEY, trip.tripId);
    }

    /**
     * Clears only the saved id; the trip's record stays in the store.
     */
    public void endCurrentTrip() {
        Prefs.getInstance(mContext).putString(CURRENT_TRIP_ID_KEY, null);
    }

    public boolean isTripModeOn() {
        return isValid(getCurrentTrip());
    }
}
