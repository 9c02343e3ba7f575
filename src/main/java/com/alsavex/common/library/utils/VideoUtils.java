/*
 * Fills a VideoInfo with width, height, rotation, duration and title. When enabled, IjkPlayer's
 * metadata parser is tried first, and android.media.MediaMetadataRetriever fills whatever is still
 * missing. Each IjkPlayer parse that succeeds is also tallied into a MetadataStats, which counts
 * container formats, codecs, stream counts and whether android.media.MediaPlayer could play the
 * file. commit merges these tallies with JSON saved in preferences. logAndClear later sends the
 * saved totals as analytics events and erases them. canUseAndroidPlayer applies the same
 * compatibility test, unless a preference forces IjkPlayer.
 */
package com.alsavex.common.library.utils;

import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.VideoInfo;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoUtils {

    private static final String TAG = "VideoUtils";
    private static final String PREFS_METADATA_STATS_KEY = "PREFS_METADATA_STATS_KEY";
    /**
     * This preference is read with a default of false, and true sends every file to IjkPlayer.
     */
    private static final String PREFS_IJKPLAYER_KEY = "pref_key_ijkplayer";

    public static void probeMetadata(VideoInfo videoInfo, MetadataStats metadataStats) {
        // These defaults (1x1, no rotation, zero duration and null title) stay wherever no probe
        // supplies a value, including when the path is empty.
        int width = 1;
        int height = 1;
        int rotate = 0;
        long duration = 0;
        String title = null;
        if (!videoInfo.filePath.isEmpty()) {
            boolean isIjkParsingError = false;
            boolean isRationalSizeDefined = false;

            // Try IjkPlayer first, fall back to android.media.MediaMetadataRetriever for missing values
            if (Analytics.getInstance().ijkPlayerEnabled) {
                try {
                    IjkMediaMeta ijkMediaMeta = IjkMediaMeta.parse(IjkMediaPlayer.readMediaMeta(videoInfo.filePath, false));
                    width = ijkMediaMeta.mVideoStream.mWidth;
                    height = ijkMediaMeta.mVideoStream.mHeight;
                    rotate = ijkMediaMeta.mVideoStream.mRotate;
                    // IjkPlayer reports duration in microseconds, and dividing by 1000 gives the
                    // milliseconds that MediaMetadataRetriever's duration key also uses.
                    duration = ijkMediaMeta.mDurationUS / 1000;
                    title = ijkMediaMeta.mTitle;
                    // Only a positive width and height count as a usable size. Otherwise the
                    // fallback refills width, height and rotation.
                    isRationalSizeDefined = width > 0 && height > 0;
                    if (!isRationalSizeDefined) {
                        Log2.reportException(TAG, new Exception("Could not find width, height for file: " + videoInfo.filePath));
                    }
                    if (duration == 0) {
                        Log2.reportException(TAG, new Exception("Could not find duration for file: " + videoInfo.filePath));
                    }

                    // Files whose parse throws before this point are not counted in the stats.
                    metadataStats.accumulate(ijkMediaMeta);
                } catch (Error | RuntimeException error) {
                    Log2.reportError(TAG, "Error: from IjkMediaMeta for file: " + videoInfo.filePath, error);
                    isIjkParsingError = true;
                }
            }

            // The fallback runs when Ijk was disabled (the size then stays undefined), when it
            // threw, or when it left the size or duration unset. For example, if Ijk gives
            // 1920x1080 with duration 0, only the duration is read here, plus the title if it is
            // null.
            if (isIjkParsingError || !isRationalSizeDefined || duration == 0) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(videoInfo.filePath);
                    // Size and rotation are replaced together, so rotation from IjkPlayer is
                    // discarded whenever its size was unusable.
                    if (!isRationalSizeDefined) {
                        // parseInt throws when a key is missing (null). Control then lands in the
                        // catch, and the fields read before the failure keep their new values.
                        width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        rotate = Integer.parseInt(mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    }
                    if (duration == 0) {
                        duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION));
                    }
                    if (title == null) {
                        title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    }
                } catch (Exception e) {
                    Log2.reportError(TAG, "Error: from MediaMetadataRetriever for file: " + videoInfo.filePath, e);
                } finally {
                    try {
                        // release is in finally so the retriever is freed even after a parse
                        // failure. Its IOException is logged, not rethrown.
                        mediaMetadataRetriever.release();
                    } catch (java.io.IOException e) {
                        Log2.error(TAG, "Cannot release MediaMetadataRetriever", e);
                    }
                }
            }

        }

        Log2.debug(TAG, "size of " + videoInfo.filePath + ": (" + width + ", " +
                height + "), rotation: " + rotate + ", title: " + title);

        Point point = new Point();
        // Any rotation other than 0 or 180 swaps the axes, so a 1920x1080 stream rotated 90 is
        // stored as 1080x1920.
        if (rotate == 0 || rotate == 180) {
            point.x = width;
            point.y = height;
        } else {
            point.x = height;
            point.y = width;
        }
        Log2.info(TAG, "Rotation adjusted size computed for " + videoInfo.filePath + "."
                + " Dimensions: X : " + point.x + " Y : " + point.y);

        videoInfo.width = point.x;
        videoInfo.height = point.y;
        // rotate keeps the raw angle even though width and height are already swapped for it.
        videoInfo.rotate = rotate;
        // Milliseconds are narrowed to int, which holds durations up to about 24.8 days (2^31 ms).
        videoInfo.duration = (int) (duration);
        videoInfo.title = title;
    }

    /**
     * Each map key is a reported value, such as a format name, and the value is how many probed
     * files had it.
     */
    public static class MetadataStats {
        Map<String, Integer> formatCounts = new HashMap<>();
        Map<String, Integer> videoCodecCounts = new HashMap<>();
        Map<String, Integer> audioCodecCounts = new HashMap<>();
        Map<Integer, Integer> streamCounts = new HashMap<>();
        int canUseCount = 0;
        int cannotUseCount = 0;

        /**
         * Returns null when serialization fails, after reporting the error.
         */
        private String toJson() {
            String json = null;
            try {
                json = JsonUtils.getMapper().writeValueAsString(this);
            } catch (Exception e) {
                Log2.reportError(TAG, "Failure while writing MetadataStats to prefs.", e);
            }
            return json;
        }

        /**
         * This object absorbs the saved totals before writing, so it then holds the combined
         * counts. A second commit on the same object merges the saved totals in again.
         */
        public void commit() {
            try {
                MetadataStats oldMetadataStats = load();
                merge(oldMetadataStats);

                // The write happens only if the combined totals count at least one file.
                if ((canUseCount + cannotUseCount) > 0) {
                    Prefs.getInstance(null).putString(PREFS_METADATA_STATS_KEY, toJson());
                }
            } catch (Exception e) {
                Log2.reportError(TAG, "Exception while commit stats. Should not happend.", e);
            }
        }

        /**
         * Returns null when nothing is saved or when the saved JSON cannot be read. Unreadable
         * JSON is also erased, so later loads start empty.
         */
        private static MetadataStats load() {
            String stats = Prefs.getInstance(null).getString(PREFS_METADATA_STATS_KEY, null);
            if (stats != null) {
                try {
                    return JsonUtils.getMapper().readValue(stats, MetadataStats.class);
                } catch (Exception e) {
                    Log2.reportError(TAG, "Failure while reading MetadataStats from prefs.", e);
                    Prefs.getInstance(null).putString(PREFS_METADATA_STATS_KEY, null);
                }
            }
            return null;
        }

        public static void logAndClear() {
            try {
                MetadataStats metadataStats = MetadataStats.load();
                // Totals that count no files are neither sent nor erased.
                if (metadataStats != null && (metadataStats.canUseCount + metadataStats.cannotUseCount) != 0) {
                    MetadataStats.logCounts(metadataStats.formatCounts, "format");
                    MetadataStats.logCounts(metadataStats.videoCodecCounts, "video_codec");
                    MetadataStats.logCounts(metadataStats.audioCodecCounts, "audio_codec");
                    MetadataStats.logCounts(metadataStats.streamCounts, "num_streams");
                    MetadataStats.logEvent("VideoMetadataStats", "CanUseAndroidMediaPlayer", null, metadataStats.canUseCount);
                    MetadataStats.logEvent("VideoMetadataStats", "CannotUseAndroidMediaPlayer", null, metadataStats.cannotUseCount);
                    // Totals are erased only after every event is sent, so an exception earlier
                    // keeps them for the next call.
                    Prefs.getInstance(null).putString(PREFS_METADATA_STATS_KEY, null);
                }
            } catch (Exception e) {
                Log2.reportError(TAG, "Exception while logging stats. Should not happend.", e);
            }
        }

        private static <T> void logCounts(Map<T, Integer> counts, String categoryPrefix) {
            for (Map.Entry<T, Integer> entry : counts.entrySet()) {
                // Keys become labels through string concatenation, so integer stream counts and a
                // null key appear as text such as "2" or "null".
                logEvent("VideoMetadataStats", categoryPrefix, (entry.getKey() + ""), entry.getValue());
            }
        }

        private static void logEvent(String category, String action, String label, long value) {
            Analytics.getTracker().sendEvent(category, action, label, value);
            Log2.debug(TAG, "LoggingEvent. category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
        }

        /**
         * A missing key starts at 1, and a null key is stored like any other key in a HashMap.
         */
        private static <T> void increment(Map<T, Integer> map, T key) {
            Integer value = map.get(key);
            if (value == null) {
                map.put(key, 1);
            } else {
                map.put(key, value + 1);
            }
        }

        public void accumulate(IjkMediaMeta ijkMediaMeta) {
            try {
                // Only Error is caught here. A RuntimeException propagates to probeMetadata, which
                // catches it and marks the Ijk parse as failed.
                increment(formatCounts, ijkMediaMeta.mFormat);
                increment(videoCodecCounts, ijkMediaMeta.mVideoStream.mCodecName);
                if (ijkMediaMeta.mAudioStream != null) {
                    increment(audioCodecCounts, ijkMediaMeta.mAudioStream.mCodecName);
                } else {
                    // Files without an audio stream are counted under the key "NO_AUDIO".
                    increment(audioCodecCounts, "NO_AUDIO");
                }
                final int maxStreamCount = 100;  // cap it at 100 for logging.
                // Counts above 100 are tallied under 100, so a file with 150 streams increments
                // key 100.
                increment(streamCounts, Math.min(ijkMediaMeta.mStreams.size(), maxStreamCount));
                // Each file that reaches this point adds to exactly one of the two counters, so
                // their sum is the number of files counted.
                if (isAndroidPlayerCompatible(ijkMediaMeta)) {
                    ++canUseCount;
                } else {
                    ++cannotUseCount;
                }
            } catch (Error error) {
                Log2.reportError(TAG, "accumulateMetadataStats", error);
            }
        }

        /**
         * A null argument changes nothing. Counts are summed key by key, so {mp4:2} merged with
         * {mp4:3, mkv:1} gives {mp4:5, mkv:1}.
         */
        public void merge(MetadataStats other) {
            if (other != null) {
                mergeCounts(formatCounts, other.formatCounts);
                mergeCounts(videoCodecCounts, other.videoCodecCounts);
                mergeCounts(audioCodecCounts, other.audioCodecCounts);
                mergeCounts(streamCounts, other.streamCounts);
                canUseCount += other.canUseCount;
                cannotUseCount += other.cannotUseCount;
            }
        }

        /**
         * Adds the counts from right into left in place, and right is left unchanged.
         */
        private static <T> void mergeCounts(Map<T, Integer> left, Map<T, Integer> right) {
            for (Map.Entry<T, Integer> entry : right.entrySet()) {
                T key = entry.getKey();
                Integer rightValue = entry.getValue();
                Integer leftValue = left.get(key);
                if (leftValue == null) {
                    left.put(key, rightValue);
                } else {
                    left.put(key, rightValue + leftValue);
                }
            }
        }
    }

    /**
     * A true result means android.media.MediaPlayer is chosen for the file.
     */
    public static boolean canUseAndroidPlayer(String path) {
        // Without IjkPlayer, android.media.MediaPlayer is always used.
        if (!Analytics.getInstance().ijkPlayerEnabled) {
            return true;
        }
        // When this preference is set, the file goes to IjkPlayer without its metadata being read.
        boolean useIjkPlayer = Prefs.getInstance(null).getBoolean(PREFS_IJKPLAYER_KEY, false);

        if (!useIjkPlayer) {
            // Exceptions from readMediaMeta or parse are not caught here and propagate to the
            // caller.
            Bundle mediaMetaBundle = IjkMediaPlayer.readMediaMeta(path, true);
            IjkMediaMeta meta = IjkMediaMeta.parse(mediaMetaBundle);
            Log2.debug(TAG, "file: " + path + ", mediaMeta: " + mediaMetaBundle);
            return isAndroidPlayerCompatible(meta);
        } else {
            return false;
        }
    }

    private static boolean isAndroidPlayerCompatible(IjkMediaMeta meta) {
        try {
            boolean isCompatible = false;
            // A file is compatible only with a format name containing "mp4", h264 video, aac audio
            // or no audio, and no extra streams. For example, mp4 with h264, aac and a subtitle
            // stream is rejected.
            if (!meta.mFormat.contains("mp4")) {
                Log2.debug(TAG, "canUseAndroidMediaPlayer: format not mp4. format: " + meta.mFormat);
            } else if (!meta.mVideoStream.mCodecName.equals("h264")) {
                Log2.debug(TAG, "canUseAndroidMediaPlayer: video codec not h264. codec: " + meta.mVideoStream.mCodecName);
            } else if ((meta.mAudioStream != null) && !meta.mAudioStream.mCodecName.equals("aac")) {
                Log2.debug(TAG, "canUseAndroidMediaPlayer: audio codec not aac. codec: " + meta.mAudioStream.mCodecName);
            } else {
                // One stream is expected without audio and two with it, so any extra stream, such
                // as a second audio track, fails the test.
                int desiredNumStreams = (meta.mAudioStream == null) ? 1 : 2;
                if (meta.mStreams.size() != desiredNumStreams) {
                    Log2.debug(TAG, "canUseAndroidMediaPlayer: number of streams != desiredNumStreams. num_streams: " +
                            meta.mStreams.size() + ", desiredNumStreams: " + desiredNumStreams);
                } else {
                    isCompatible = true;
                }
            }
            return isCompatible;
        } catch (Exception e) {
            // Any exception, such as one from a null format or a null video stream, is reported
            // and treated as incompatible.
            Log2.reportError(TAG, "canUseAndroidMediaPlayer", e);
            return false;
        }
    }

}
