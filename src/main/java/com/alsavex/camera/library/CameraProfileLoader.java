/*
 * Warms the cached camera profile lists off the main thread. One background AsyncTask asks for the
 * back profiles and then the front profiles, which loads and caches them, and it logs any
 * exception instead of throwing it; callers get no result or callback.
 */
package com.alsavex.camera.library;

import android.os.AsyncTask;

import com.alsavex.camera.library.media.CameraProfile;
import com.alsavex.common.library.Log2;

public class CameraProfileLoader
{
    public static final String TAG = CameraProfileLoader.class.getSimpleName();

    public static void fillCameraProfiles()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    CameraProfile.getBackProfiles();
                    CameraProfile.getFrontProfiles();
                }
                catch (Exception e)
                {
                    Log2.exception(TAG, "Fill camera profiles failed.", e);
                }
                return null;
            }

        }.execute();
    }
}
