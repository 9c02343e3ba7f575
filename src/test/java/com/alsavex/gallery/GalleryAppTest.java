/*
 * Drives the whole app under its real application, starting from the launcher. It follows the
 * chain of activities each step starts, taps the bottom bar, and advances the main looper's clock
 * for scheduled work. A test content provider feeds the gallery a fixed list of video files, and
 * EventBus posts drive the gallery's tag search. AsyncTask work is finished explicitly with
 * `finishBackgroundWork`, so that the upgrade scripts' log output can be counted.
 */
package com.alsavex.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.camera.library.CameraActivity;
import com.alsavex.camera.library.media.CameraProfile;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.gallery.folders.FolderListView;
import com.alsavex.gallery.folders.FolderVideosActivity;
import com.alsavex.gallery.init.InitManager;
import com.alsavex.gallery.search.events.SearchCancelEvent;
import com.alsavex.messenger.auth.MainActivity;
import com.alsavex.messenger.messaging.HomeActivity;
import com.alsavex.messenger.messaging.ProfileUpdateActivity;
import com.alsavex.messenger.social.ContactsUpdateService;
import com.alsavex.messenger.xmpp.SmackService;
import com.roughike.bottombar.BottomBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The app from its launcher, under the real application; needs the stand-in servers (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class GalleryAppTest {
    /**
     * The shared application gives every test its context, its started-activity and
     * started-service queues, and its preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the screen started last, which is the one in front after following a chain of
     * starts.
     */
    private static Activity last(List<Activity> screens) {
        return screens.get(screens.size() - 1);
    }

    @Test
    public void firstStartRegistersThenOpensTheGalleryAndASecondStartSkipsRegistration() throws Exception {
        List<Activity> screens = LauncherTest.launch("+14155550160");
        // The first screen launched is the registration screen, and the chain ends on profile
        // setup.
        assertEquals(MainActivity.class, screens.get(0).getClass());
        assertEquals(ProfileUpdateActivity.class, last(screens).getClass());

        SelfInfoStore.setSelfDisplayName(app, "Ann");
        // Once a display name is saved, the profile screen's OK result is delivered to the first
        // screen, which then starts the next activity.
        shadowOf(screens.get(0)).receiveResult(new Intent(app, ProfileUpdateActivity.class), Activity.RESULT_OK, null);
        screens = LauncherTest.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(SplashScreenActivity.class, screens.get(0).getClass());
        assertEquals(VideoListActivity.class, last(screens).getClass());

        screens = LauncherTest.launch("+14155550160");
        assertEquals(VideoListActivity.class, last(screens).getClass());
        // On the second launch registration is already done, so the chain skips profile setup.
        assertFalse(screens.stream().anyMatch(screen -> screen instanceof ProfileUpdateActivity));

        addBackCamera();
        // With a back camera present and this preference on, launching ends on the camera screen
        // rather than the gallery.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_key_start_camera_on_launch", true).commit();
        assertEquals(CameraActivity.class, last(LauncherTest.launch("+14155550160")).getClass());
    }

    @Test
    public void failedRegistrationShowsRetryAndRetryWorks() throws Exception {
        // Launching without a phone number fails registration and leaves only the first screen,
        // showing its retry button.
        List<Activity> screens = LauncherTest.launch(null);
        assertEquals(1, screens.size());
        View retry = screens.get(0).findViewById(R.id.registration_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        LauncherTest.setPhoneNumber("+14155550161");
        retry.performClick();
        assertEquals(ProfileUpdateActivity.class, last(LauncherTest.follow(null)).getClass());
    }

    @Test
    public void bottomBarMovesBetweenTheScreensAndBackFromARootCameraOpensTheGallery() throws Exception {
        Activity gallery = last(LauncherTest.follow(new Intent(app, VideoListActivity.class)));
        // Bottom-bar positions: 1 starts the camera, 2 starts the messaging home screen, and 0
        // starts the gallery.
        tab(gallery, 1);
        assertEquals(CameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tab(gallery, 2);
        Activity home = last(LauncherTest.follow(shadowOf(app).getNextStartedActivity()));
        assertEquals(HomeActivity.class, home.getClass());
        tab(home, 0);
        assertEquals(VideoListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        addBackCamera();
        Activity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup().get();
        // The camera is made the root of its task, so pressing back has to start the gallery
        // rather than just close.
        shadowOf(camera).setIsTaskRoot(true);
        camera.onBackPressed();
        assertEquals(VideoListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryListsTheDevicesVideosPlaysOneOpensFoldersAndATagNarrowsThem() throws Exception {
        File camera = new File(app.getFilesDir(), "DCIM/Camera");
        File downloads = new File(app.getFilesDir(), "Media/Videos");
        List<String> paths = new ArrayList<>();
        for (File file : new File[] {new File(camera, "a.mp4"), new File(camera, "b.mp4"), new File(downloads, "c.mp4")}) {
            assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
            assertTrue(file.createNewFile());
            paths.add(file.getPath());
            // Each file is given a 5000 ms duration, so the video cards can play them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        MediaProvider.paths = paths;
        // Registering at the media store authority makes every video query in the app return these
        // paths.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);

        Activity gallery = last(LauncherTest.follow(new Intent(app, VideoListActivity.class)));
        RecyclerView list = gallery.findViewById(R.id.folder_videos_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // The first card starts playing without being tapped.
        assertTrue(((VideoCardView) list.getChildAt(0)).isPlaying());

        Toolbar toolbar = gallery.findViewById(R.id.folder_videos_toolbar);
        // The first toolbar item opens the folder list, which is the coordinator's second child.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        FolderListView folders = (FolderListView) ((ViewGroup) list.getRootView().findViewById(R.id.folder_videos_coordinator))
                .getChildAt(1);
        assertEquals(View.VISIBLE, folders.getVisibility());
        RecyclerView rows = folders.findViewById(R.id.folder_list_recycler_view);
        rows.measure(0, 0);
        // Measuring and laying out the list makes it create its rows, so the first one can be
        // clicked.
        rows.layout(0, 0, 320, 400);
        rows.getChildAt(0).findViewById(R.id.folder_item_row).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(camera.getPath(), open.getStringExtra(FolderVideosActivity.EXTRA_FOLDER_TAG_SEARCH_STR));
        RecyclerView folderList = last(LauncherTest.follow(open)).findViewById(R.id.folder_videos_recycler_view);
        // The first folder is the camera folder, which holds the two videos a and b.
        assertEquals(2, folderList.getAdapter().getItemCount());

        String docid = DataUtility.loadVideoInfo(paths.get(2), true).getDocid();
        // Only c.mp4 is tagged with u1, so a search for that tag narrows the list to one item and
        // cancelling the search restores all three.
        TagsStore.getsInstance(app).addSharedToTags(docid, Collections.singletonList("u1"));
        Tags.TypedTag tag = new Tags.TypedTag();
        tag.tagTerm = "Bob";
        tag.tagSearchStr = "u1";
        EventBus.getDefault().post(new EventPayloads.TagEvent(tag));
        assertEquals(1, list.getAdapter().getItemCount());
        EventBus.getDefault().post(new SearchCancelEvent());
        assertEquals(3, list.getAdapter().getItemCount());

        // a video saved and tagged while the gallery is away shows when it comes back, in the search it shows
        EventBus.getDefault().post(new EventPayloads.TagEvent(tag));
        File saved = new File(camera, "d.mp4");
        assertTrue(saved.createNewFile());
        // d.mp4 is placed first in the provider's list, and it is tagged while the u1 search is
        // still active.
        paths.add(0, saved.getPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        TagsStore.getsInstance(app).addSharedToTags(DataUtility.loadVideoInfo(saved.getPath(), true).getDocid(), Collections.singletonList("u1"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(gallery);
        // Pausing and resuming reloads the gallery inside the active search, so the list shows c
        // and d.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void periodicTasksRunAtTheirPeriods() {
        // Saving the user's own data starts the periodic work; the loop that follows drains the
        // services this start launches right away.
        SelfInfoStore.saveSelfData(app, "c", "t", "u2", "p", "Ann", "+14155550162", "US");
        while (shadowOf(app).getNextStartedService() != null) {
            // what the start itself started
        }
        // After 15 minutes the messaging service has been started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(SmackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Together with the 15 minutes already idled this makes 4 hours, by which time the
        // contacts update has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusMinutes(15));
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(ContactsUpdateService.class.getName()));
        ShadowLog.clear();
        // Another 20 hours, 24 in total, brings a compaction task, which is found through its log
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(20));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("TASK_TAG_COMPACT_DB_MESSENGER")));
    }

    @Test
    public void upgradeScriptsRunOnceInOrderAfterAVersionChange() throws Exception {
        // The scripts run by the app's own start must finish first, or they would log into the run
        // that is counted below.
        finishBackgroundWork(); // the start's own run
        ReflectionHelpers.setStaticField(InitManager.class, "instance", null);
        // The instance is cleared and the marker set before the next run, so three scripts run in
        // the order logged; a second run finds nothing left to do and logs none.
        Prefs.getInstance(app).putInt(InitManager.PREF_KEY_LAST_SCRIPT_RUN_VERSION, 102000);
        assertEquals("Version102118Script ran, Version103206Script ran, Version104139Script ran", runScripts());
        assertEquals("", runScripts());
    }

    private static String runScripts() throws Exception {
        // The log is cleared first, so only this run's "Script ran" lines are collected and then
        // joined with ", ".
        ShadowLog.clear();
        InitManager.getInstance().runInBackground();
        finishBackgroundWork();
        List<String> ran = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.msg.endsWith("Script ran")) {
                ran.add(log.msg);
            }
        }
        return String.join(", ", ran);
    }

    /** Waits for the AsyncTasks started so far, and runs what they posted back. */
    private static void finishBackgroundWork() throws InterruptedException {
        // The serial executor runs tasks one at a time in the order queued, so the latch opens
        // only after every task queued before it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Running the main looper afterwards handles the results that those tasks posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tab(Activity screen, int position) {
        // The bar is searched for from the window's decor view; if it is not found, the assertion
        // below fails.
        BottomBar bar = findBar(screen.getWindow().getDecorView());
        assertNotNull(bar);
        bar.getChildAt(position).performClick();
    }

    /**
     * A depth-first search that returns the first BottomBar found, or null if the tree has none.
     */
    private static BottomBar findBar(View view) {
        if (view instanceof BottomBar) {
            return (BottomBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BottomBar bar = findBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    private void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Clearing the cached back profiles makes the next camera screen read them again with this
        // camera present.
        ReflectionHelpers.setStaticField(CameraProfile.class, "backProfiles", null);
    }

    /** The media store's video table: the given files. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test before the provider is created; query reads the list again on every
         * call, so entries added later show up.
         */
        static List<String> paths;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods return null or 0, so the provider can only be read from.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
