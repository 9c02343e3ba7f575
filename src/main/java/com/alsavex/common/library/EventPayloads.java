/*
 * Collects small message classes, each holding only the values passed to its constructor.
 * Receivers tell events apart by class and read the payload from public fields or getters. None of
 * them does more than store and return its values.
 */
package com.alsavex.common.library;

import android.content.Context;

import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.widgets.Picker;

import java.util.List;

public class EventPayloads {
    public static class TextPayload {
        public String text;

        public TextPayload(String text) {
            this.text = text;
        }
    }

    public static class TitleEvent {
        public String title;

        public TitleEvent(String title) {
            this.title = title;
        }
    }

    /**
     * Carries no data, so the class alone is the signal; RefreshEvent, SyncEvent and DoneEvent
     * work the same way.
     */
    public static class ClearEvent {

    }

    public static class VideoProgressEvent {
        /**
         * Keeps the caller's Context reference, so that Context stays reachable for as long as the
         * event object is.
         */
        public Context context;
        public VideoInfo video;
        public long position;

        public VideoProgressEvent(Context context, VideoInfo video, long position) {
            this.context = context;
            this.video = video;
            this.position = position;
        }
    }

    public static class RefreshEvent {

    }

    public static class SyncEvent {

    }

    /**
     * start and end are stored as given; nothing here checks that start does not exceed end.
     */
    public static class DataRangeEvent {
        public int start;
        public int end;
        public DataUtility.DataType type;

        public DataRangeEvent(int start, int end, DataUtility.DataType type) {
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    public static class DataCountEvent {
        public int count;
        public DataUtility.DataType type;

        public DataCountEvent(int count, DataUtility.DataType type) {
            this.count = count;
            this.type = type;
        }
    }

    public static class ContextEvent {
        public Context context;

        public ContextEvent(Context context) {
            this.context = context;
        }
    }

    /**
     * Same shape as ContextEvent but a separate type, so code that branches on class can tell the
     * two apart.
     */
    public static class ContextHolder {
        public Context context;

        public ContextHolder(Context context) {
            this.context = context;
        }
    }

    public static class ContextIndexEvent {
        public Context context;
        public int index;

        public ContextIndexEvent(Context context, int index) {
            this.context = context;
            this.index = index;
        }
    }

    public static class ContextListenerEvent {
        public Context context;
        public Picker.PickerCallback listener;

        public ContextListenerEvent(Context context, Picker.PickerCallback listener) {
            this.context = context;
            this.listener = listener;
        }
    }

    public static class UrlEvent {
        /**
         * Declared final, so the URL cannot be reassigned after construction, unlike the public
         * fields of the other payloads.
         */
        public final String url;

        public UrlEvent(String url) {
            this.url = url;
        }
    }

    public static class VideoDurationEvent {
        /**
         * Package-private fields: code outside this package reads them only through the getters
         * and cannot reassign them.
         */
        VideoInfo video;
        long durationMs;

        public VideoDurationEvent(VideoInfo video, long durationMs) {
            this.video = video;
            this.durationMs = durationMs;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public VideoInfo getVideo() {
            return video;
        }
    }

    public static class TagEvent {
        Tags.TypedTag tag;

        public TagEvent(Tags.TypedTag tag) {
            this.tag = tag;
        }

        public Tags.TypedTag getTag() {
            return tag;
        }
    }

    public static class DoneEvent {

    }

    public static class VideoCardEvent {
        public VideoCardView card;

        public VideoCardEvent(VideoCardView card) {
            this.card = card;
        }
    }

    public static class VideoEvent {
        VideoInfo video;

        public VideoEvent(VideoInfo video) {
            this.video = video;
        }

        public VideoInfo getVideo() {
            return video;
        }
    }

    public static class VideoListEvent {
        /**
         * Stores the list reference itself, so later changes the sender makes to that list are
         * seen by the receiver.
         */
        public List<VideoInfo> videos;

        public VideoListEvent(List<VideoInfo> videos) {
            this.videos = videos;
        }
    }

    public static class StartEvent {
        public Context context;

        public StartEvent(Context context) {
            this.context = context;
        }
    }

    public static class ShareEvent {
        public Context context;
        public String message;
        /**
         * The message and the enabled flag are stored exactly as passed, with no validation.
         */
        public boolean enabled;

        public ShareEvent(Context context, String message, boolean enabled) {
            this.context = context;
            this.message = message;
            this.enabled = enabled;
        }
    }
}
