/*
 * Drives the camera screen the way a user would, on a simulated device whose single back camera
 * offers 480p and 1080p. Each test opens the screen through `openCamera`, then holds and releases
 * the record button with `recordClip`. The device's part is played by writing small two-track mp4
 * clips where the recorder was pointed, using `writeClip` and `track`. The tests then check the
 * session directories, the saved gallery video, the activity result and the stored preferences.
 * `setUp` clears cached singletons and camera profiles first, so every test rebuilds them against
 * its own simulated camera.
 */
package com.alsavex.camera.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.alsavex.camera.library.media.CameraProfile;
import com.alsavex.camera.library.media.VideoSessionManager;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void setUp() {
        // Analytics and the properties path are initialised first, because the camera code reads
        // both while the activity is being created.
        Analytics.init(RuntimeEnvironment.getApplication(), false, false, R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
        // These static singletons outlive a single test, so they are cleared here and rebuilt
        // against this test's application and storage.
        for (Class<?> singleton : new Class<?>[] {FileUtils.class, VideoSessionManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(TripInfoStore.class, "sInstance", null);
        // The cached profile lists are dropped, so the camcorder profiles registered below are
        // read again rather than reused from an earlier test.
        ReflectionHelpers.setStaticField(CameraProfile.class, "backProfiles", null);
        ReflectionHelpers.setStaticField(CameraProfile.class, "frontProfiles", null);
        // Saving writes into the public DCIM directory, which needs external storage to report
        // itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the stitch runs where the test can wait for it
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // a device with a back camera that records 480p and 1080p (whose profile reports 1088 lines)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only the facing and the orientation are set; the rest of the camera info keeps its
        // defaults.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        // These two preview sizes become the entries of the settings screen's quality list, "640 x
        // 480 (Recommended)" and "1920 x 1080", as the last test checks.
        camera.getParameters().set("preview-size-values", "640x480,1920x1080");
        camera.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        // The 1080p profile's bit rate of 17408000 is the figure the last test expects to be
        // scaled by its 1088 lines.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P, 2, 2, 17408000, 30, 1920, 1088, 3, 96000, 44100, 1));
    }

    @After
    public void tearDown() {
        // The immediate IO scheduler set in setUp is a global hook, so it is reset here to keep it
        // out of other tests.
        RxJavaHooks.reset();
    }

    /**
     * With forCaller true, the extra tells the camera it was opened to take a video for another
     * app, which then gets the saved path or a cancel as its result.
     */
    private static ActivityController<CameraActivity> openCamera(boolean forCaller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("EXTRA_TAKE_VIDEO_FOR_EXTERNAL", forCaller);
        // Only create has run at this point, so the preview's surface can be attached before the
        // rest of the lifecycle.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        // the device's preview surface
        ((TextureView) controller.get().findViewById(R.id.camera_preview)).setSurfaceTexture(new SurfaceTexture(0));
        // Start, resume and visible all run after the surface exists, so opening the camera in
        // these steps finds a preview to draw into.
        return controller.start().resume().visible();
    }

    /**
     * Advances the main looper's clock by ms, which runs every task posted with a delay that falls
     * due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action) {
        // The down time and the event time are both 0 and the point is (10, 10), which lands
        // inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        // The 300 ms wait lets the delayed press-and-hold handling fire after a down, and the stop
        // handling fire after an up.
        idle(300);
    }

    /** Presses and holds the record button, lets the device write the clip files, and releases. */
    private static ShadowMediaRecorder recordClip(Activity activity, String... clips) throws IOException {
        View button = activity.findViewById(R.id.capture_button);
        touch(button, MotionEvent.ACTION_DOWN);
        // The recorder is not exposed, so reflection reaches the activity's camera view and then
        // its MediaRecorder.
        Object cameraView = ReflectionHelpers.getField(activity, "cameraView");
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(cameraView, "mediaRecorder"));
        // Recording has already started after the hold and before release, so clips written next
        // belong to this recording.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        for (String clip : clips) {
            // Each named clip is placed next to the recorder's output file, in the session's
            // directory, holding 3 samples per track.
            writeClip(new File(new File(recorder.getOutputPath()).getParentFile(), clip), 3);
        }
        touch(button, MotionEvent.ACTION_UP);
        // The shadow is returned after release, so callers see the final state and the output path
        // of the recording that just stopped.
        return recorder;
    }

    /**
     * Builds an in-memory track of `samples` four-byte samples. The first byte is the sample's
     * index, so no two samples are equal. Each sample lasts 1 unit at a timescale of 30.
     */
    private static Track track(String handler, AbstractSampleEntry entry, int samples) {
        SampleDescriptionBox description = new SampleDescriptionBox();
        description.addBox(entry);
        TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(30);
        List<Sample> data = new ArrayList<>();
        for (int i = 0; i < samples; i++) {
            data.add(new SampleImpl(ByteBuffer.wrap(new byte[] {(byte) i, 1, 2, 3})));
        }
        long[] durations = new long[samples];
        Arrays.fill(durations, 1);
        // The anonymous track hands back the parts built above; the "vide" and "soun" handlers
        // mark it as video or audio in the mp4.
        return new AbstractTrack(handler) {
            public SampleDescriptionBox getSampleDescriptionBox() { return description; }
            public long[] getSampleDurations() { return durations; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return handler; }
            public List<Sample> getSamples() { return data; }
            public void close() { }
        };
    }

    /** A small mp4 with a video and an audio track, as the recorder writes a clip. */
    private static void writeClip(File file, int samples) throws IOException {
        VisualSampleEntry video = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        video.setWidth(640);
        video.setHeight(480);
        AudioSampleEntry audio = new AudioSampleEntry(AudioSampleEntry.TYPE3);
        audio.setChannelCount(1);
        audio.setSampleRate(44100);
        audio.setSampleSize(16);
        // The movie is given one video and one audio track with the same sample count, so 3
        // samples each yields 6 per track once two clips are stitched.
        Movie movie = new Movie();
        movie.addTrack(track("vide", video, samples));
        movie.addTrack(track("soun", audio, samples));
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * Saved sessions land in a "Gallery" folder under DCIM; the save and done tests look for their
     * output there.
     */
    private static File galleryDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Gallery");
    }

    @Test
    public void pressAndHoldRecordsAClipIntoTheSessionAndReleaseStopsIt() throws IOException {
        CameraActivity activity = openCamera(false).get();
        ShadowMediaRecorder recorder = recordClip(activity);
        File sessions = activity.getDir("sessions", 0);
        // The recorder writes into a per-session directory, which sits inside the app's "sessions"
        // directory, two levels up from the output file.
        assertEquals(sessions, new File(recorder.getOutputPath()).getParentFile().getParentFile());
        assertEquals(640, recorder.getVideoWidth());
        // The recorder gets 1500000 rather than the 480p profile's 2000000, so the camera code
        // chooses the rate for this quality itself.
        assertEquals(1500000, recorder.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_session_button).getVisibility());
        // The session state is stored as JSON in preferences, and after one recording its clip
        // counter reads 1.
        assertTrue(Prefs.getInstance(activity).getString("camera_session_state", "").contains("\"numVideosInSession\":1"));
    }

    @Test
    public void leavingTheScreenWhileRecordingKeepsTheClipAndLetsGoOfTheCamera() throws IOException {
        ActivityController<CameraActivity> controller = openCamera(false);
        View button = controller.get().findViewById(R.id.capture_button);
        touch(button, MotionEvent.ACTION_DOWN);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get(), "cameraView"), "mediaRecorder"));
        // Pausing while the finger is still down releases the recorder at once instead of waiting
        // for the release.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // the finger lifts after the screen has gone
        touch(button, MotionEvent.ACTION_UP);
        controller.resume();
        // Once the screen resumes, the clip recorded before the pause is still offered for saving.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.save_session_button).getVisibility());
    }

    @Test
    public void saveStitchesTheSessionIntoOneGalleryVideo() throws Exception {
        CameraActivity activity = openCamera(false).get();
        // two clips within one second, each written where the recorder was told
        ShadowMediaRecorder recorder = recordClip(activity);
        // A clip is written at the output path only after release, which is how the recorder's own
        // file for each recording appears.
        writeClip(new File(recorder.getOutputPath()), 3);
        recorder = recordClip(activity);
        writeClip(new File(recorder.getOutputPath()), 3);
        // The session directory's name becomes the saved file's base name in the gallery.
        String session = new File(recorder.getOutputPath()).getParentFile().getName();
        activity.findViewById(R.id.save_session_button).performClick();
        idle(100);

        File saved = new File(galleryDir(), session + ".mp4");
        Movie movie = MovieCreator.build(saved.getPath());
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            // Each source clip has 3 samples per track, so the stitched video has 3 + 3 = 6 in
            // both tracks.
            assertEquals(6, track.getSamples().size());
        }
        // After a save, both the queue of sessions to save and the sessions directory are left
        // empty.
        assertEquals(0, activity.getDir("sessionstosave", 0).list().length);
        assertEquals(0, activity.getDir("sessions", 0).list().length);
    }

    @Test
    public void doneForACallerReturnsTheSavedPath() throws IOException {
        CameraActivity activity = openCamera(true).get();
        // One clip named "VID_1.mp4" is written into the session, so there is something to stitch
        // and deliver.
        recordClip(activity, "VID_1.mp4");
        activity.findViewById(R.id.done_session_button).performClick();
        idle(100);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("EXTRA_RECORDED_MEDIA_PATH_STRING");
        assertEquals(galleryDir(), new File(path).getParentFile());
        // The returned path names a file that exists in the gallery folder, not one inside the
        // session directory.
        assertTrue(new File(path).isFile());
    }

    @Test
    public void doneWithNothingToStitchCancels() throws IOException {
        CameraActivity activity = openCamera(true).get();
        // No clip file is written during this recording, so pressing done has nothing to stitch
        // and the caller gets a cancel.
        recordClip(activity);
        activity.findViewById(R.id.done_session_button).performClick();
        idle(100);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void exitWithClipsAsksBeforeDiscarding() throws IOException {
        CameraActivity activity = openCamera(false).get();
        ShadowMediaRecorder recorder = recordClip(activity, "VID_1.mp4");
        activity.findViewById(R.id.exit_current_camera_session).performClick();
        idle(100);

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The negative button discards the session; the positive button's effect is not covered
        // here.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Discarding deletes the whole session directory, not just the clip in it.
        assertFalse(new File(recorder.getOutputPath()).getParentFile().exists());
    }

    @Test
    public void anUnsavedSessionResumesInTheNextCamera() throws IOException {
        ActivityController<CameraActivity> first = openCamera(false);
        recordClip(first.get(), "VID_1.mp4");
        // The first screen is fully destroyed, so the session can only reach the next screen
        // through what was persisted.
        first.pause().stop().destroy();

        CameraActivity activity = openCamera(false).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_session_button).getVisibility());
        // The resumed session shows both the save button and the recording feedback, as if its
        // clip had just been recorded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_feedback).getVisibility());
    }

    @Test
    public void settingsListBackQualitiesAndTheConfirmedChoiceReachesTheRecorder() throws IOException {
        CameraSettingsActivity activity = Robolectric.setupActivity(CameraSettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The back camera's quality list is looked up by its preference key in the fragment hosted
        // at the content view.
        ListPreference quality = (ListPreference) fragment.findPreference("prefs_key_back_camera_quality");
        assertArrayEquals(new CharSequence[] {"640 x 480 (Recommended)", "1920 x 1080"}, quality.getEntries());
        assertArrayEquals(new CharSequence[] {"0", "1"}, quality.getEntryValues());

        quality.performClick(fragment.getPreferenceScreen());
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is "1920 x 1080", the size that is not recommended.
        shadowOf(sizes).clickOnItem(1);
        sizes.dismiss();
        idle(100);
        // a size other than the recommended one waits for the user's yes
        assertEquals("0", Prefs.getInstance(activity).getString("prefs_key_back_camera_quality", "0"));
        android.support.v7.app.AlertDialog warning = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Only the positive button of the warning commits value "1"; until then the stored value
        // stays "0".
        assertEquals("1", Prefs.getInstance(activity).getString("prefs_key_back_camera_quality", "0"));

        ShadowMediaRecorder recorder = recordClip(openCamera(false).get());
        assertEquals(1920, recorder.getVideoWidth());
        // The 1080p preview size gives a height of 1080 even though the profile reports 1088. The
        // expected rate is 17408000 / 1088 = 16000, then 16000 × 1080 = 17280000.
        assertEquals(1080, recorder.getVideoHeight());
        // the 1080p bit rate is scaled by 1080/1088 lines, not truncated to 0
        assertEquals(17408000 / 1088 * 1080, recorder.getVideoEncodingBitRate());
    }
}
