package com.alsavex.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.feedback.FeedbackView;
import com.alsavex.common.library.media.MediaCompressor;
import com.alsavex.common.library.video.MediaUtils;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoRecyclerAdapter;
import com.alsavex.common.library.video.VideoRecyclerLayout;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonLibraryTest {

    @Before
    public void setUp() {
        Analytics.init(RuntimeEnvironment.getApplication(), false, false, R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
    }

    private FeedbackView feedbackView(boolean[] done) {
        FeedbackView view = new FeedbackView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_DarkActionBar));
        view.setOnDoneListener(() -> done[0] = true);
        return view;
    }

    private static String feedbackTable() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8090/dynamodb/items?table=Feedback").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void submittedFeedbackIsStoredInTheFeedbackTable() throws Exception {
        boolean[] done = {false};
        FeedbackView view = feedbackView(done);
        String comment = "works well " + UUID.randomUUID();
        ((RatingBar) view.findViewById(R.id.feedback_star_rating)).setRating(4);
        ((EditText) view.findViewById(R.id.feedback_comment_input)).setText(comment);
        ((EditText) view.findViewById(R.id.feedback_email_input)).setText("a@b.example");
        view.findViewById(R.id.feedback_submit_button).performClick();
        assertTrue(done[0]);
        String table = "";
        for (int i = 0; i < 100 && !table.contains(comment); i++) {
            Thread.sleep(100);
            table = feedbackTable();
        }
        assertTrue(table, table.contains(comment) && table.contains("numStars\\\":4") && table.contains("cognito_id"));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        boolean[] done = {false};
        feedbackView(done).findViewById(R.id.feedback_submit_button).performClick();
        assertFalse(done[0]);
        assertEquals("Please give rating or enter comment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compressedImageIsDownscaled() throws Exception {
        File in = File.createTempFile("photo", ".jpg"), out = File.createTempFile("small", ".jpg");
        try (FileOutputStream os = new FileOutputStream(in)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        Boolean[] result = {null};
        MediaCompressor.compress(in.getPath(), "image/jpeg", out.getPath()).subscribe(r -> result[0] = r);
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, result[0]);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        assertNull(BitmapFactory.decodeFile(out.getPath(), o));
        assertTrue(o.outWidth + "x" + o.outHeight, o.outWidth > 0 && o.outWidth <= 1000 && o.outHeight <= 750);
    }

    @Test
    public void downloadKeyWrittenBeforeTheFileExistsIsFoundAfterwards() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keys");
        File file = new File(dir, "video_c-m.mp4");
        String written = MediaUtils.getMediaPathKey(file.getPath(), 0L);
        dir.mkdirs();
        new FileOutputStream(file).close();
        assertEquals(written, MediaUtils.getMediaPathKey(file.getPath(), 0L));
        // the upload key names this file as it is now, wherever a copy lies
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), file.getName());
        new FileOutputStream(copy).close();
        copy.setLastModified(file.lastModified());
        assertEquals(MediaUtils.getStandardizedMediaPath(file.getPath(), MediaUtils.MediaCompareRule.FILE_NAME_AND_TIME),
                MediaUtils.getStandardizedMediaPath(copy.getPath(), MediaUtils.MediaCompareRule.FILE_NAME_AND_TIME));
    }

    @Test
    public void videoListPlaysTheMostVisibleCardAndStopsOnPause() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCardView[] cards = new VideoCardView[2];
        VideoRecyclerLayout layout = new VideoRecyclerLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        layout.addView(recyclerView);
        activity.setContentView(layout);
        layout.attachRecyclerView(recyclerView, new VideoRecyclerAdapter() {
            @Override
            public boolean isVideoItem(int position) {
                return true;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                VideoCardView card = new VideoCardView(parent.getContext());
                card.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                class Holder extends RecyclerView.ViewHolder implements VideoCardHolder {
                    Holder() {
                        super(card);
                    }

                    @Override
                    public VideoCardView getVideoCardView() {
                        return card;
                    }
                }
                return new Holder();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                VideoInfo video = new VideoInfo();
                video.filePath = "/videos/" + position + ".mp4";
                video.width = 640;
                video.height = 480;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.filePath), new ShadowMediaPlayer.MediaInfo(5000, 0));
                VideoCardView.VideoCardBinding binding = new VideoCardView.VideoCardBinding();
                binding.data = new VideoCardView.Data(video);
                binding.autoPlay = false;
                cards[position] = (VideoCardView) holder.itemView;
                cards[position].bind(binding);
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        }, new LinearLayoutManager(activity));
        layout.onResume();
        layout.setEnableAutoPlay(true);
        shadowOf(Looper.getMainLooper()).idle();
        layout.updatePlayback();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cards[0].isPlaying());
        assertFalse(cards[1].isPlaying());
        assertEquals(0, layout.getCurrentPlayingVideoPosition());
        layout.onPause();
        assertFalse(cards[0].isPlaying());
        assertFalse(layout.isVideoPlaying());
    }
}
