/*
 * Covers three shared-library features. A feedback view sends a rating and a comment to a server
 * running on the test machine, and the test then reads that server's Feedback table back. The same
 * view turns down a submission with no rating and no comment, showing a toast instead. Finally, an
 * image is compressed into a smaller JPEG. The two asynchronous checks each poll with a fixed
 * number of retries, so a missing result fails the test instead of hanging it.
 */
package com.alsavex.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.RatingBar;

import com.alsavex.common.library.feedback.FeedbackView;
import com.alsavex.common.library.media.MediaCompressor;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

/**
 * Native graphics mode makes Bitmap encode and decode real pixel data, so the compressed JPEG has
 * dimensions the test can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonLibraryTest {

    @Before
    public void setUp() {
        // Analytics and the properties path are set before any view is built, because the feedback
        // view and the compressor use them.
        Analytics.init(RuntimeEnvironment.getApplication(), false, false, R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
    }

    private FeedbackView feedbackView(boolean[] done) {
        // The AppCompat theme is needed to inflate the view's AppCompat widgets on a plain
        // application context.
        FeedbackView view = new FeedbackView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_DarkActionBar));
        // A one-element array serves as a mutable flag the lambda can set; done[0] turns true only
        // when the view reports completion.
        view.setOnDoneListener(() -> done[0] = true);
        return view;
    }

    private static String feedbackTable() throws Exception {
        // Reads the local server's listing of the Feedback table over plain HTTP and closes the
        // stream afterwards.
        try (InputStream in = new URL("http://127.0.0.1:8090/dynamodb/items?table=Feedback").openStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // response as one string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void submittedFeedbackIsStoredInTheFeedbackTable() throws Exception {
        boolean[] done = {false};
        FeedbackView view = feedbackView(done);
        // The random suffix makes the comment unique, so rows left by earlier runs cannot satisfy
        // the check.
        String comment = "works well " + UUID.randomUUID();
        ((RatingBar) view.findViewById(R.id.feedback_star_rating)).setRating(4);
        ((EditText) view.findViewById(R.id.feedback_comment_input)).setText(comment);
        ((EditText) view.findViewById(R.id.feedback_email_input)).setText("a@b.example");
        view.findViewById(R.id.feedback_submit_button).performClick();
        // The done callback fires during the click itself, but the row is stored asynchronously,
        // hence the polling below.
        assertTrue(done[0]);
        String table = "";
        // Polls at most 100 times with 100 ms between reads, which gives the row about 10 seconds
        // to appear.
        for (int i = 0; i < 100 && !table.contains(comment); i++) {
            Thread.sleep(100);
            table = feedbackTable();
        }
        // The stored item holds the payload as an escaped JSON string, which is why the expected
        // star count includes a backslash before the quote.
        assertTrue(table, table.contains(comment) && table.contains("numStars\\\":4") && table.contains("cognito_id"));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        boolean[] done = {false};
        // Nothing is rated or typed before submitting, so the view refuses and never calls the
        // done listener.
        feedbackView(done).findViewById(R.id.feedback_submit_button).performClick();
        assertFalse(done[0]);
        assertEquals("Please give rating or enter comment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compressedImageIsDownscaled() throws Exception {
        File in = File.createTempFile("photo", ".jpg"), out = File.createTempFile("small", ".jpg");
        try (FileOutputStream os = new FileOutputStream(in)) {
            // The source JPEG is 2000 × 1500 at quality 90, which is large enough that compression
            // has to shrink it.
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The Boolean stays null until the compressor emits, which is what lets the loop below
        // tell "no result yet" apart from false.
        Boolean[] result = {null};
        MediaCompressor.compress(in.getPath(), "image/jpeg", out.getPath()).subscribe(r -> result[0] = r);
        // The result arrives through the main looper, so each of up to 100 passes waits 50 ms and
        // then runs the looper, about 5 seconds in all.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, result[0]);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns null but still fills in the width and
        // height.
        assertNull(BitmapFactory.decodeFile(out.getPath(), o));
        // A limit of 1000 × 750 means at most half of the 2000 × 1500 source on each side; the
        // message prints the actual size if the check fails.
        assertTrue(o.outWidth + "x" + o.outHeight, o.outWidth > 0 && o.outWidth <= 1000 && o.outHeight <= 750);
    }
}
