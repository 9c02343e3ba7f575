// Stand-in for Google Play services' GCM network manager (play-services-gcm), which is not served:
// only the members the app calls.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
