/*
 * Drives the app from its launcher entry point and checks that a device with a new phone number
 * ends on the profile screen. launch sets the telephony number and permission, then passes the
 * package's launch intent to follow. follow builds each activity the app starts, in order, and
 * drains the main looper between polls. It stops once no activity has been started for two seconds
 * and the newest screen shows no visible progress bar, or when the progress-bar wait reaches a
 * minute. screenshot renders the final screen's decor view into a PNG, so each run leaves an image
 * of what was showing.
 */
package com.alsavex.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.messenger.messaging.ProfileUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here: starts the manifest's launcher activity under the real application (the stand-in
 * servers running), follows the screens it opens, prints the one showing and saves its screenshot under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void newUserIsRegisteredAndAskedForADisplayName() throws Exception {
        // The last entry is the screen still showing when follow stopped waiting; earlier entries
        // are screens it passed through on the way.
        List<Activity> screens = launch("+14155550150");
        Activity screen = screens.get(screens.size() - 1);
        // The screenshot is taken before the class check, so an image is written even when the
        // assertion below fails.
        System.out.println("Showing: " + screen.getClass().getName() + " (" + screenshot(screen) + ")");
        assertEquals(ProfileUpdateActivity.class, screen.getClass());
    }

    /** Starts the launcher activity on a device with this phone number and follows it; returns the screens opened. */
    static List<Activity> launch(String phoneNumber) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and number must be in place before follow builds the first activity,
        // because setup runs its whole start-up at once.
        setPhoneNumber(phoneNumber);
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static void setPhoneNumber(String phoneNumber) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Whatever is set here is what the app reads back as the device's own line number; a null
        // is passed through as it is.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phoneNumber);
    }

    /**
     * Opens the intent's activity, then each of the app's activities started after it, until none is started for
     * two seconds while the last one shows no progress.
     */
    static List<Activity> follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> screens = new ArrayList<>();
        // quietSince is moved forward at every activity start, so the two-second window always
        // counts from the newest screen.
        long quietSince = System.currentTimeMillis();
        // The one-minute cap applies only to the wait on a progress bar; see the loop condition.
        long end = quietSince + 60000;
        // && binds tighter than ||, so the loop continues while an intent is pending, or fewer
        // than 2 s have passed since the last start, or the newest screen is busy and the minute
        // has not run out. For example, if a screen starts at t=0 with no spinner, the loop runs
        // until t=2000. If that screen keeps a spinner shown, the loop runs until t=60000 at most.
        while (intent != null || System.currentTimeMillis() - quietSince < 2000
                || !screens.isEmpty() && busy(screens.get(screens.size() - 1).getWindow().getDecorView())
                && System.currentTimeMillis() < end) {
            // Intents without a component name, such as implicit ones, are consumed without
            // building anything.
            if (intent != null && intent.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                // setup runs the activity through create, start, resume and visible, so its views
                // exist for busy and screenshot.
                screens.add(Robolectric.buildActivity(type, intent).setup().get());
                quietSince = System.currentTimeMillis();
            }
            // Idling runs the work posted to the main thread. The short sleep gives background
            // threads time to post more before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // Each call removes one intent from the shadow's queue and returns null once the queue
            // is empty, which clears the first loop clause.
            intent = shadowOf(app).getNextStartedActivity();
        }
        return screens;
    }

    /**
     * Checks children depth first and returns true as soon as any descendant qualifies, so one
     * visible spinner anywhere in the window makes the screen count as busy.
     */
    private static boolean busy(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (busy(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        // The test is on the class's simple name suffix, so any class named like …ProgressBar
        // matches. A screen that is finishing does not count, so a closing screen cannot hold the
        // loop open.
        return view.isShown() && view.getClass().getSimpleName().endsWith("ProgressBar")
                && !((Activity) view.getContext()).isFinishing();
    }

    /** Draws the screen into target/screens/NAME.png. */
    static File screenshot(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap rejects a zero
        // width or height, so the screen must have been laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawn pixels rely on the native graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // The name comes from the activity's simple class name, so a second screenshot of the same
        // screen class overwrites the first.
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        // The test fails if the directory neither exists nor can be created.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and Bitmap.compress ignores the quality value for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
