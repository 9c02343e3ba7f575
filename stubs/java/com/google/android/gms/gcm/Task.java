// Stand-in for Google Play services' GCM network manager (play-services-gcm), which is not served:
// only the members the app calls.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    final String tag;
    final Class<? extends GcmTaskService> service;

    Task(String tag, Class<? extends GcmTaskService> service) {
        this.tag = tag;
        this.service = service;
    }
}
