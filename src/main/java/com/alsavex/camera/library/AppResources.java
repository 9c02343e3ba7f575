package com.alsavex.camera.library;

import com.alsavex.gallery.R;

/**
 * The camera library's resources, by kind, as the app's R gives them.
 */
public final class AppResources
{
    public static final class LayoutResources
    {
        public static final int activity_camera = R.layout.activity_camera;
        public static final int view_camera = R.layout.view_camera;
        public static final int view_camera_focus_indicator = R.layout.view_camera_focus_indicator;
        public static final int view_camera_record_button = R.layout.view_camera_record_button;
        public static final int view_camera_recording_feedback = R.layout.view_camera_recording_feedback;
    }

    public static final class IdResources
    {
        public static final int root = R.id.root;
        public static final int camera_preview = R.id.camera_preview;
        public static final int capture_button = R.id.capture_button;
        public static final int discard_session_button = R.id.discard_session_button;
        public static final int save_session_button = R.id.save_session_button;
        public static final int save_and_share_session_button = R.id.save_and_share_session_button;
        public static final int done_session_button = R.id.done_session_button;
        public static final int flip_button = R.id.flip_button;
        public static final int delete_videos_button = R.id.delete_videos_button;
        public static final int flash_toggle_button = R.id.flash_toggle_button;
        public static final int update_trip_button = R.id.update_trip_button;
        public static final int settings = R.id.settings;
        public static final int exit_current_camera_session = R.id.exit_current_camera_session;
        public static final int recording_feedback = R.id.recording_feedback;
        public static final int dummy_aspect_ratio_layout = R.id.dummy_aspect_ratio_layout;
        public static final int tooltip_layout = R.id.tooltip_layout;
        public static final int focus_indicator = R.id.focus_indicator;
        public static final int focus_view = R.id.focus_view;
        public static final int time = R.id.time;
    }

    public static final class DrawableResources
    {
        public static final int ic_flash_off_white_24dp = R.drawable.ic_flash_off_white_24dp;
        public static final int ic_flash_on_white_24dp = R.drawable.ic_flash_on_white_24dp;
    }

    public static final class ColorResources
    {
        public static final int blue_a700 = R.color.blue_a700;
    }

    public static final class StringResources
    {
        public static final int camera_save_share = R.string.camera_save_share;
        public static final int camera_save_trip_share = R.string.camera_save_trip_share;
        public static final int camera_tooltip_trip_share = R.string.camera_tooltip_trip_share;
        public static final int camera_tooltip_record_segments = R.string.camera_tooltip_record_segments;
    }

    public static final class XmlResources
    {
        public static final int camera_preferences = R.xml.camera_preferences;
    }
}
