/*
 * Shrinks an image or a video into an output file and reports through an RxJava Observable, which
 * emits one true or false and completes, or emits an error. compress decides between image and
 * video from the file name and MIME type, runs the work on the computation scheduler and delivers
 * results on the Android main thread. Images go to FileUtils.downscaleImage. Videos are measured
 * with MediaMetadataRetriever, skipped when small or low in bitrate, and otherwise transcoded to
 * H.264 in up to three attempts. For each attempt, TranscodeFormatStrategy picks the output size
 * and bitrate from the attempt index.
 */
package com.alsavex.common.library.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ypresto.androidtranscoder.engine.MediaTranscoderEngine;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MediaCompressor {
    public static final String LOG_TAG = MediaCompressor.class.getSimpleName();

    /**
     * The top-level type is resolved once, when compress is called, and not per subscription,
     * while each subscription reruns the compression. Any type other than image or video ends in
     * onError with no value.
     */
    public static Observable<Boolean> compress(final String inputFileName, final String mimeType,
                                            final String outputFileName) {
        final MimeTypeUtils.TopLevelMimeType topLevel = MimeTypeUtils.resolveTopLevel(inputFileName, mimeType);
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                dispatch(subscriber);
            }

            public void dispatch(Subscriber<? super Boolean> subscriber) {
                if (topLevel == MimeTypeUtils.TopLevelMimeType.IMAGE) {
                    compressImage(inputFileName, outputFileName, subscriber);
                }
                else if (topLevel == MimeTypeUtils.TopLevelMimeType.VIDEO) {
                    transcodeVideo(inputFileName, outputFileName, subscriber);
                } else {
                    Exception err = new Exception("Unknown mime type: " + mimeType);
                    Log2.error(LOG_TAG, "Encountered unknown mimeType for inputFileName: "
                            + inputFileName + ", mimeType: " + mimeType, err);
                    subscriber.onError(err);
                }
            }
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread());
    }

    private static void compressImage(final String inputFileName, final String outputFileName,
                                      Subscriber<? super Boolean> subscriber) {
        Log2.info(LOG_TAG, "compressing image");
        // The boolean from downscaleImage is emitted as is and followed by completion; this path
        // does not call onError itself.
        if (FileUtils.downscaleImage(inputFileName, outputFileName, 640)) {
            subscriber.onNext(true);
        } else {
            subscriber.onNext(false);
        }
        subscriber.onCompleted();
    }

    private static void transcodeVideo(final String inputFileName, String outputFileName,
                                       Subscriber<? super Boolean> subscriber) {
        Log2.info(LOG_TAG, "transcodeVideo in: " + inputFileName + " out: " + outputFileName);

        FileInputStream fileInputStream = null;
        FileDescriptor inputFileDescriptor = null;
        try {
            // The stream stays open for the rest of the method because the retriever and every
            // transcode attempt read through its descriptor; each exit path below closes it.
            fileInputStream = new FileInputStream(inputFileName);
            inputFileDescriptor = fileInputStream.getFD();
        } catch (IOException e) {
            // If the constructor threw, fileInputStream is still null, which closeStream ignores.
            closeStream(fileInputStream);
            subscriber.onError(e);
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration;
        double computedBitrate;
        try {
            File inputFile = new File(inputFileName);
            long fileSizeInBytes = inputFile.length();

            retriever.setDataSource(inputFileDescriptor);
            // A missing metadata value comes back as null and makes the parse throw
            // NumberFormatException, which the catch below turns into onError.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long bitrate = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // This gives bits per second from the byte size and a duration in milliseconds: a
            // 5,000,000-byte file lasting 20,000 ms gives 8 × 1000 × 5,000,000 / 20,000 =
            // 2,000,000.
            computedBitrate = 8.0 * 1000 * fileSizeInBytes / duration;

            String debugStr = "Input video : width: " + width + " height: " + height + " duration: " + duration +
                    " bitrate: " + bitrate + " computed bitrate: " + computedBitrate +
                    " fileSize: " + fileSizeInBytes;
            Log2.warn(LOG_TAG, debugStr);

            final long MAX_DURATION_MILLIS = 600 * 1000;
            final double MAX_BITRATE = 64 * 1000 * 1000;
            // A duration or bitrate out of range is only logged, and execution continues either
            // way.
            if (duration <= 0 || duration > MAX_DURATION_MILLIS ||
                    computedBitrate <= 0 || computedBitrate > MAX_BITRATE) {
                Log2.warn(LOG_TAG, debugStr);
            }

            final double TRANSCODE_SIZE = 1000 * 1000;
            final double TRANSCODE_BITRATE = 1.5 * 1000 * 1000;
            /* transcoding is needed only for files of at least 1 MB with a bitrate of at least 1.5 Mb/s */
            if (fileSizeInBytes < TRANSCODE_SIZE || computedBitrate < TRANSCODE_BITRATE) {
                // This branch is taken when the file is under 1,000,000 bytes or below 1,500,000
                // b/s, for example a 900,000-byte file. The 5,000,000-byte, 2,000,000 b/s example
                // goes on to transcoding.
                Log2.info(LOG_TAG, "Transcoding not required");
                subscriber.onNext(false);
                closeStream(fileInputStream);
                subscriber.onCompleted();
                return;
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, e.getMessage(), e);
            closeStream(fileInputStream);
            subscriber.onError(e);
            return;
        } finally {
            // Runs on every path out of the try block, including the early returns, so the
            // retriever is always released. Since API 29 release() declares IOException; a failed
            // release is only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                Log2.error(LOG_TAG, "Can't release retriever: ", e);
            }
        }

        /* This modulates the output bitrate. The lower the given duration, the higher
         is the allowed output bitrate. */
        double maxOutputBitrate = (4.0 * 100 * 1000 * 1000 * 1000) / duration;
        // The cap computed above is 4×10^11 divided by the duration in ms: 100,000 ms allows
        // 4,000,000 b/s and 400,000 ms allows 1,000,000 b/s.
        Exception exception = null;
        // Each of the up to three attempts uses a fresh engine on the same descriptor and a
        // strategy built with that attempt's index, so later attempts can choose a different
        // output size. exception is reset every time, so after the loop it holds only the last
        // attempt's failure.
        for (int trialIndex = 0; trialIndex < 3; ++trialIndex) {
            exception = null;
            try {
                MediaTranscoderEngine engine = new MediaTranscoderEngine();
                engine.setProgressCallback(new MediaTranscoderEngine.ProgressCallback() {
                    @Override
                    public void onProgress(double progress) {
                        Log2.info(LOG_TAG, "onProgress  " + progress);
                    }
                });
                engine.setDataSource(inputFileDescriptor);
                Log2.info(LOG_TAG, "Starting video transcode");
                engine.transcodeVideo(outputFileName,
                        new TranscodeFormatStrategy(trialIndex, (int) computedBitrate, (int)maxOutputBitrate));
                Log2.info(LOG_TAG, "Finished video transcode");
            } catch (IOException e) {
                // Note: input stream is closed below.
                exception = e;
                Log2.error(LOG_TAG, "Transcode failed: input file (fd: " +
                                inputFileDescriptor.toString() + ") not found"
                                + " or could not open output file ('" + outputFileName + "') .",
                        e);
            } catch (InterruptedException e) {
                // An interrupt counts as a failed attempt, and the loop goes on to the next one.
                exception = e;
                Log2.info(LOG_TAG, "Cancel transcode video file.");
            } catch (RuntimeException e) {
                exception = e;
                Log2.error(LOG_TAG, "Fatal error while transcoding, this might be invalid format" +
                        " or bug in engine or Android.", e);
            }
            if (exception == null) {
                // The first successful attempt ends the loop.
                break;
            }
        }

        closeStream(fileInputStream);

        // The last exception is reported only when all attempts failed; otherwise the subscriber
        // gets true and then completion.
        if (exception != null) {
            subscriber.onError(exception);
        } else {
            subscriber.onNext(true);
            subscriber.onCompleted();
        }
    }

    /**
     * A null stream is ignored, and a failed close is only logged.
     */
    private static void closeStream(FileInputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log2.error(LOG_TAG, "Can't close input stream: ", e);
            }
        }
    }

    private static int roundToTens(float value) {
        // This rounds to the nearest multiple of ten: 384.0 becomes 380 and 385.0 becomes 390.
        return Math.round(value / 10.0f) * 10;
    }

    /**
     * Chooses the output format for one transcode attempt. The constructor builds the size lists
     * from the input bitrate and the output cap, and trialIndex selects an entry from them.
     */
    private static class TranscodeFormatStrategy implements MediaFormatStrategy {
        private int trialIndex;
        private List<Pair<Integer, Integer>> preferredSizes;
        private List<Pair<Integer, Integer>> widescreenSizes;
        private int maxOutputBitrate;

        public TranscodeFormatStrategy(int trialIndex, int inputBitrate, int maxOutputBitrate) {
            this.trialIndex = trialIndex;
            this.maxOutputBitrate = maxOutputBitrate;

            preferredSizes = new ArrayList<>();
            preferredSizes.add(new Pair<>(640, 480));
            // When the input is above 3,000,000 b/s, 4:3 video gets two smaller fallback sizes for
            // later attempts; otherwise 640×480 is the only entry.
            if (inputBitrate > 3 * 1000 * 1000) {
                preferredSizes.add(new Pair<>(480, 360));
                preferredSizes.add(new Pair<>(320, 240));
            }

            widescreenSizes = new ArrayList<>();
            if (inputBitrate > 3 * 1000 * 1000) {
                // The widescreen order follows the cap: above 1,000,000 b/s the first attempt
                // tries 1280×720, otherwise 640×360 comes first.
                if (maxOutputBitrate > 1 * 1000 * 1000) {
                    widescreenSizes.add(new Pair<>(1280, 720));
                    widescreenSizes.add(new Pair<>(640, 360));
                } else {
                    widescreenSizes.add(new Pair<>(640, 360));
                    widescreenSizes.add(new Pair<>(1280, 720));
                }
            } else {
                widescreenSizes.add(new Pair<>(640, 360));
            }
        }

        private Pair<Integer, Integer> nextPreferredSize(int width, int height) {
            // An index past the end wraps to 0 and the field stays 0 for this instance, so with
            // the single 640×480 entry, attempts 1 and 2 reuse it.
            if (trialIndex >= preferredSizes.size()) {
                trialIndex = 0;
            }
            return preferredSizes.get(trialIndex);
        }

        private Pair<Integer, Integer> nextWidescreenSize(int width, int height) {
            if (trialIndex >= widescreenSizes.size()) {
                trialIndex = 0;
            }
            return widescreenSizes.get(trialIndex);
        }

        private Pair<Integer, Integer> computeSizeForWidth640(int width, int height) {
            // This keeps the aspect ratio at width 640: 1000×600 gives 640 × 600 / 1000 = 384,
            // which rounds to 380.
            int scaledHeight = roundToTens(640 * height * 1.0f / width);
            return new Pair<>(640, scaledHeight);
        }

        private boolean isFourByThree(int width, int height) {
            // Cross-multiplication matches only exact ratios: 1440×1080 gives 4320 = 4320, while
            // 1442×1080 does not match.
            return width * 3 == height * 4;
        }

        private boolean isSixteenByNine(int width, int height) {
            // 1920×1080 gives 17280 = 17280 and so takes the widescreen list.
            return width * 9 == height * 16;
        }

        /**
         * Sizes arrive in landscape order; anything that is neither exactly 4:3 nor exactly 16:9
         * is scaled to width 640.
         */
        private Pair<Integer, Integer> pickOutputSize(int width, int height) {
            if (isFourByThree(width, height)) {
                return nextPreferredSize(width, height);
            }

            if (isSixteenByNine(width, height)) {
                return nextWidescreenSize(width, height);
            }

            return computeSizeForWidth640(width, height);
        }

        /**
         * Builds the output video format for the current trial.
         *
         * @param inputFormat original format of the video
         * @return output format
         */
        @Override
        public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
            Log2.warn(LOG_TAG, "Trial " + trialIndex + ". Input format " + inputFormat);

            int inputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int inputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int width = 0;
            int height = 0;
            // For example, a 1080×1920 portrait video is picked as 1920×1080, and a chosen
            // 1280×720 comes back as width 720 and height 1280.
            if (inputWidth < inputHeight) {
                /* compute in landscape and then convert back to portrait */
                Pair<Integer, Integer> sizePair = pickOutputSize(inputHeight, inputWidth);
                width = sizePair.second;
                height = sizePair.first;
            } else {
                Pair<Integer, Integer> sizePair = pickOutputSize(inputWidth, inputHeight);
                width = sizePair.first;
                height = sizePair.second;
            }

            final String outputVideoMimeType = "video/avc"; //H264
            MediaFormat outFormat = MediaFormat.createVideoFormat(outputVideoMimeType, width, height);
            // Sizes within 640 on both sides get 1,000,000 b/s and larger ones 2,000,000; the cap
            // can then lower this, so 1280×720 on a 300,000 ms video is clamped to 1,333,333.
            int bitrate = (width <= 640 && height <= 640) ? (1 * 1000 * 1000) : (2 * 1000 * 1000);
            if (bitrate > maxOutputBitrate) {
                Log2.debug(LOG_TAG, "clamping computed output bitrate: " + bitrate + " to maxOutputBitrate: "
                        + maxOutputBitrate);
                bitrate = maxOutputBitrate;
            }
            Log2.debug(LOG_TAG, "output bitrate: " + bitrate);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // The frame rate is copied when the input declares one. Otherwise the encoder, which
            // needs one, is given 30.
            if (inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                int frameRate = inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                Log2.info(LOG_TAG, "Setting frame rate " + frameRate);
                outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            } else {
                outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            }
            // MediaFormat reads the key-frame interval in seconds. The surface color format means
            // frames reach the encoder through an input Surface rather than byte buffers.
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            Log2.warn(LOG_TAG, "Output format " + outFormat);
            return outFormat;
        }

        /**
         * No audio output format is given.
         *
         * @param inputFormat original format of the audio
         * @return null
         */
        @Override
        public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
            return null;
        }
    }
}
