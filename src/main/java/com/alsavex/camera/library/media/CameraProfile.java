/*
 * Works out which video recording sizes and bit rates each camera supports and caches them in two
 * static lists, one for the back camera and one for the front. The first call to either
 * synchronized getter runs a single load for both cameras, which briefly opens each camera to read
 * its supported sizes. A size becomes a profile only if it is among both the video and preview
 * sizes and the device has a matching camcorder profile. Its bit rate is scaled from that
 * camcorder profile by height and may be capped.
 */
package com.alsavex.camera.library.media;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;

import com.alsavex.common.library.Log2;

import java.util.ArrayList;
import java.util.List;

public class CameraProfile
{
    private static final String TAG = CameraProfile.class.getSimpleName();
    /**
     * Null until a load sets it. A list stays null if its camera is missing or cannot be opened,
     * and every getter call then runs the load again.
     */
    private static ArrayList<CameraProfile> backProfiles;
    private static ArrayList<CameraProfile> frontProfiles;

    public int width;
    public int height;
    /**
     * A CamcorderProfile quality constant such as QUALITY_480P.
     */
    public int quality;
    /**
     * Bits per second, filled in by addProfile.
     */
    public int bitRate;

    @Override
    public String toString()
    {
        return "[width=" + width + ",height=" + height + ",bitRate=" + bitRate + ",]";
    }

    public static synchronized List<CameraProfile> getBackProfiles()
    {
        if (backProfiles == null)
        {
            loadProfiles();
        }

        return backProfiles;
    }

    public static synchronized List<CameraProfile> getFrontProfiles()
    {
        if (frontProfiles == null)
        {
            loadProfiles();
        }

        return frontProfiles;
    }


    /**
     * Adds a profile for the given size and quality if supported; returns whether it was added.
     */
    private static boolean addProfile(final int width,
                                      final int height,
                                      final int quality,
                                      final int cameraIndex,
                                      List<Size> sizes,
                                      final ArrayList<CameraProfile> profiles,
                                      final int maxBitrate)
    {
        boolean added = true;
        final CameraProfile profile = new CameraProfile();
        profile.width = width;
        profile.height = height;
        profile.quality = quality;

        // make sure the video size is supported
        boolean isVidSizeSupported = false;
        for (Size size : sizes)
        {
            if (size.width == profile.width && size.height == profile.height)
            {
                isVidSizeSupported = true;
                break;
            }
        }

        if (!isVidSizeSupported)
        {
            Log2.debug(TAG, "Video size not supported for profile " + profile.toString());
            added = false;
        }
        else if (!CamcorderProfile.hasProfile(cameraIndex, profile.quality))
        {
            Log2.debug(TAG, "Camcorder profile not supported for profile " + profile.toString());
            added = false;
        }
        else
        {
            // Estimate the bit rate based on the given bit rate
            // and calculate using a scale value from base resolution.
            final CamcorderProfile baseCamcorderProfile = CamcorderProfile.get(cameraIndex, profile.quality);
            // Scales the device's bit rate by height. If the camcorder profile reports 720 rows at
            // 6,000,000 bps for a profile 480 high, the result is 6,000,000 × 480 / 720 =
            // 4,000,000.
            final double scaleValue = (double) profile.height / baseCamcorderProfile.videoFrameHeight;
            profile.bitRate = (int) (baseCamcorderProfile.videoBitRate * scaleValue);

            // If a max bitrate was given, bit-rate must not be above that
            if (maxBitrate > 0 && maxBitrate < profile.bitRate)
            {
                profile.bitRate = maxBitrate;
            }

            profiles.add(profile);

            Log2.debug(TAG, "Added profile " + profile.toString());
        }

        return added;
    }

    /**
     * Loads the back profiles, then the front ones. Each camera is opened only long enough to read
     * its parameters and is released before any profiles are built.
     */
    private static void loadProfiles()
    {
        // back camera profiles
        int cameraId = CameraUtils.findCameraId(CameraInfo.CAMERA_FACING_BACK);
        Log2.debug(TAG, "Back camera profiles");
        if (cameraId != -1)
        {
            Camera camera;

            try
            {
                camera = Camera.open(cameraId);
            } catch (Exception e)
            {
                Log2.debug(TAG, "Cannot open back camera.");
                // Returning here also skips the front camera, so frontProfiles stays null.
                return;
            }

            backProfiles = new ArrayList<CameraProfile>();
            // On some devices video size might be different from preview size.
            List<Size> videoSupportedSizes = camera.getParameters().getSupportedVideoSizes();
            List<Size> prevSupportedSizes = camera.getParameters().getSupportedPreviewSizes();
            // Devices that report no separate video sizes use the preview sizes. In both cases
            // only sizes that are also in the preview list are kept.
            List<Size> from = videoSupportedSizes == null ? prevSupportedSizes : videoSupportedSizes;
            List<Size> supportedSizes = new ArrayList<Size>();
            for (Size size : from)
            {
                if (prevSupportedSizes.contains(size))
                {
                    supportedSizes.add(size);
                }
            }
            // Released before addProfile runs, because CamcorderProfile needs only the camera
            // index.
            camera.release();

            // 480p is tried for the back camera whatever the later results are, and it is capped
            // at 1,500,000 bps.
            addProfile(640, 480, CamcorderProfile.QUALITY_480P, cameraId, supportedSizes, backProfiles, 1500000);

            // choose optimal profiles
            if (!addProfile(1920, 1080, CamcorderProfile.QUALITY_1080P, cameraId, supportedSizes,
                    backProfiles, -1))
            {
                addProfile(1280, 720, CamcorderProfile.QUALITY_720P, cameraId, supportedSizes,
                        backProfiles, -1);
            }

            // An empty list is logged with a fresh Throwable for a stack trace but stays cached.
            // Later getters return the empty list instead of loading again.
            if (backProfiles.size() <= 0)
            {
                Log2.exception(TAG, "Back camera profiles unsupported", new Throwable());
            }
        }

        // front camera profiles
        cameraId = CameraUtils.findCameraId(CameraInfo.CAMERA_FACING_FRONT);
        if (cameraId != -1)
        {
            Log2.debug(TAG, "Front camera profiles");
            Camera camera;

            try
            {
                camera = Camera.open(cameraId);
            } catch (Exception e)
            {
                Log2.debug(TAG, "Cannot open front camera.");
                // The back list is already set at this point, so only the front list stays null.
                return;
            }

            frontProfiles = new ArrayList<CameraProfile>();
            // On some devices video size might be different from preview size.
            List<Size> videoSupportedSizes = camera.getParameters().getSupportedVideoSizes();
            List<Size> prevSupportedSizes = camera.getParameters().getSupportedPreviewSizes();
            List<Size> from = videoSupportedSizes == null ? prevSupportedSizes : videoSupportedSizes;
            List<Size> supportedSizes = new ArrayList<Size>();
            for (Size size : from)
            {
                if (prevSupportedSizes.contains(size))
                {
                    supportedSizes.add(size);
                }
            }
            camera.release();

            // The front camera gets 480p capped at 1,500,000 bps, or else QVGA capped at 256,000
            // bps, so its list holds at most one entry.
            if (!addProfile(640, 480, CamcorderProfile.QUALITY_480P, cameraId, supportedSizes, frontProfiles, 1500000))
            {
                addProfile(320, 240, CamcorderProfile.QUALITY_QVGA, cameraId, supportedSizes, frontProfiles, 256000);
            }

            if (frontProfiles.size() <= 0)
            {
                Log2.exception(TAG, "Front camera profiles unsupported", new Throwable());
            }
        }
    }
}
