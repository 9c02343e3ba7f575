package com.alsavex.camera.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.alsavex.camera.library.media.CameraProfile;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void setUp() {
        Analytics.init(RuntimeEnvironment.getApplication(), false, false, R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
        // a device with a back camera that records 480p and 1080p (whose profile reports 1088 lines)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        camera.getParameters().set("preview-size-values", "640x480,1920x1080");
        camera.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P, 2, 2, 17408000, 30, 1920, 1088, 3, 96000, 44100, 1));
        ReflectionHelpers.setStaticField(CameraProfile.class, "backProfiles", null);
        ReflectionHelpers.setStaticField(CameraProfile.class, "frontProfiles", null);
    }

    @Test
    public void settingsListBackQualitiesAndConfirmTheLargeOne() {
        CameraSettingsActivity activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference quality = (ListPreference) fragment.findPreference("prefs_key_back_camera_quality");
        assertArrayEquals(new CharSequence[] {"640 x 480 (Recommended)", "1920 x 1080"}, quality.getEntries());
        assertArrayEquals(new CharSequence[] {"0", "1"}, quality.getEntryValues());
        // the 1080p bit rate is scaled by 1080/1088 lines, not truncated to 0
        assertEquals(17408000 / 1088 * 1080, CameraProfile.getBackProfiles().get(1).bitRate);

        quality.performClick(fragment.getPreferenceScreen());
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sizes).clickOnItem(1);
        sizes.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // a size other than the recommended one waits for the user's yes
        assertEquals("0", Prefs.getInstance(activity).getString("prefs_key_back_camera_quality", "0"));
        Dialog warning = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", Prefs.getInstance(activity).getString("prefs_key_back_camera_quality", "0"));
    }
}
