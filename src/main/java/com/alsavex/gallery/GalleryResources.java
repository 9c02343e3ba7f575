package com.alsavex.gallery;

/**
 * The gallery's resources, under the names its views use.
 */
public class GalleryResources {
    public static class layout {
        public static final int folder_list_view = R.layout.folder_list_view;
        public static final int folder_item_view_row = R.layout.folder_item_view_row;
        public static final int folder_videos_activity = R.layout.folder_videos_activity;
        public static final int folder_videos_view = R.layout.folder_videos_view;
    }

    public static class id {
        public static final int folder_list_recycler_view = R.id.folder_list_recycler_view;
        public static final int folder_list_view_toolbar = R.id.folder_list_view_toolbar;
        public static final int folder_item_row = R.id.folder_item_row;
        public static final int folder_name = R.id.folder_name;
        public static final int num_videos = R.id.num_videos;
        public static final int folder_icon = R.id.folder_icon;
        public static final int folder_videos_root_view = R.id.folder_videos_root_view;
        public static final int folder_videos_coordinator = R.id.folder_videos_coordinator;
        public static final int folder_videos_toolbar = R.id.folder_videos_toolbar;
        public static final int folder_videos_recycler_layout = R.id.folder_videos_recycler_layout;
        public static final int folder_videos_recycler_view = R.id.folder_videos_recycler_view;
    }

    public static class color {
        public static final int gray400 = R.color.gray400;
    }

    public static class drawable {
        public static final int ic_arrow_back_white_24 = R.drawable.ic_arrow_back_white_24;
    }

    public static class string {
        public static final int gallery_folders = R.string.gallery_folders;
        public static final int gallery_clear_search = R.string.gallery_clear_search;
    }
}
