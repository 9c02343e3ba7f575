// Stand-in for android-transcoder's MediaTranscoderEngine (the library is not served, and re-encoding needs the
// device's codec): it asks the strategy for the output formats of the input's tracks, then writes the input's
// bytes unchanged to the output path, reporting progress as it goes.
package net.ypresto.androidtranscoder.engine;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaTranscoderEngine {
    public interface ProgressCallback {
        void onProgress(double progress);
    }

    private FileDescriptor input;
    private ProgressCallback progressCallback;

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setDataSource(FileDescriptor fileDescriptor) {
        input = fileDescriptor;
    }

    public void transcodeVideo(String outputPath, MediaFormatStrategy formatStrategy) throws IOException, InterruptedException {
        if (input == null) throw new IllegalStateException("Data source is not set.");
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // The returned formats are ignored, so a non-null format does not cause
                // re-encoding as it does in the library. A RuntimeException from the strategy is
                // swallowed by the catch below.
                if (mime != null && mime.startsWith("video/")) formatStrategy.createVideoOutputFormat(format);
                else if (mime != null && mime.startsWith("audio/")) formatStrategy.createAudioOutputFormat(format);
            }
        } catch (IOException | RuntimeException e) {
            // no track information here: the bytes are still copied
        } finally {
            extractor.release();
        }
        FileInputStream in = new FileInputStream(input);
        in.getChannel().position(0);
        long total = in.available(), done = 0;
        try (OutputStream out = new FileOutputStream(outputPath)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (Thread.interrupted()) throw new InterruptedException();
                out.write(buf, 0, n);
                done += n;
                if (progressCallback != null && total > 0) progressCallback.onProgress(Math.min(1.0, done / (double) total));
            }
        }
        if (progressCallback != null) progressCallback.onProgress(1.0);
    }
}
