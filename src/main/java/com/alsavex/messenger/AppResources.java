package com.alsavex.messenger;

/** The messenger's resource names, as the code uses them: each is the value of R of the same name. */
public final class AppResources {
    public static final class attr {
        public static final int colorAccent = R.attr.colorAccent;
    }
    public static final class color {
        public static final int accentColor = R.color.accentColor;
        public static final int black = R.color.black;
        public static final int blue50 = R.color.blue50;
        public static final int gray800 = R.color.gray800;
        public static final int primaryColor = R.color.primaryColor;
        public static final int primaryColorDark = R.color.primaryColorDark;
        public static final int red = R.color.red;
        public static final int white = R.color.white;
    }
    public static final class drawable {
        public static final int messaging_bubble_conversation_incoming = R.drawable.messaging_bubble_conversation_incoming;
        public static final int messaging_bubble_conversation_outgoing = R.drawable.messaging_bubble_conversation_outgoing;
        public static final int person_with_background = R.drawable.person_with_background;
    }
    public static final class id {
        public static final int action_create_group = R.id.action_create_group;
        public static final int action_create_group_icon = R.id.action_create_group_icon;
        public static final int action_download_on_wifi_only_setting = R.id.action_download_on_wifi_only_setting;
        public static final int action_edit_profile = R.id.action_edit_profile;
        public static final int add_member = R.id.add_member;
        public static final int auto_share_contact_picker = R.id.auto_share_contact_picker;
        public static final int button_pick_from_camera = R.id.button_pick_from_camera;
        public static final int button_pick_from_gallery = R.id.button_pick_from_gallery;
        public static final int button_reset_photo = R.id.button_reset_photo;
        public static final int cancel = R.id.cancel;
        public static final int confirm = R.id.confirm;
        public static final int contact_button = R.id.contact_button;
        public static final int contact_invite_picker = R.id.contact_invite_picker;
        public static final int contact_picker_action_button = R.id.contact_picker_action_button;
        public static final int contact_picker_item_checkbox = R.id.contact_picker_item_checkbox;
        public static final int contact_picker_item_extra_info = R.id.contact_picker_item_extra_info;
        public static final int contact_picker_item_user_name = R.id.contact_picker_item_user_name;
        public static final int contact_picker_recycler_view = R.id.contact_picker_recycler_view;
        public static final int container = R.id.container;
        public static final int coordinator_layout = R.id.coordinator_layout;
        public static final int current_members = R.id.current_members;
        public static final int fast_scroller = R.id.fast_scroller;
        public static final int finish_trip = R.id.finish_trip;
        public static final int google_progress = R.id.google_progress;
        public static final int group_name = R.id.group_name;
        public static final int horizontal_tags_view = R.id.horizontal_tags_view;
        public static final int keep_history = R.id.keep_history;
        public static final int master_container = R.id.master_container;
        public static final int media_item_confirmation_view = R.id.media_item_confirmation_view;
        public static final int menu_search = R.id.menu_search;
        public static final int messaging_confirmation_media_item_video = R.id.messaging_confirmation_media_item_video;
        public static final int messaging_contact_list_fragment_list_view = R.id.messaging_contact_list_fragment_list_view;
        public static final int messaging_contact_list_item_delete = R.id.messaging_contact_list_item_delete;
        public static final int messaging_contact_list_item_invite = R.id.messaging_contact_list_item_invite;
        public static final int messaging_contact_list_item_status = R.id.messaging_contact_list_item_status;
        public static final int messaging_contact_list_item_user_name = R.id.messaging_contact_list_item_user_name;
        public static final int messaging_contact_list_recycler_view = R.id.messaging_contact_list_recycler_view;
        public static final int messaging_conversation_item_view_status = R.id.messaging_conversation_item_view_status;
        public static final int messaging_conversation_item_view_timestamp = R.id.messaging_conversation_item_view_timestamp;
        public static final int messaging_conversation_list_fragment_list_view = R.id.messaging_conversation_list_fragment_list_view;
        public static final int messaging_conversation_list_item_latest_message = R.id.messaging_conversation_list_item_latest_message;
        public static final int messaging_conversation_list_item_status_indicator = R.id.messaging_conversation_list_item_status_indicator;
        public static final int messaging_conversation_list_item_unread_count = R.id.messaging_conversation_list_item_unread_count;
        public static final int messaging_conversation_list_item_user_name = R.id.messaging_conversation_list_item_user_name;
        public static final int messaging_conversation_list_no_conversation_notifier = R.id.messaging_conversation_list_no_conversation_notifier;
        public static final int messaging_conversation_list_recycler_view = R.id.messaging_conversation_list_recycler_view;
        public static final int messaging_conversation_media_item_confirmation_image = R.id.messaging_conversation_media_item_confirmation_image;
        public static final int messaging_conversation_media_item_confirmation_image_container = R.id.messaging_conversation_media_item_confirmation_image_container;
        public static final int messaging_conversation_media_item_confirmation_image_crop = R.id.messaging_conversation_media_item_confirmation_image_crop;
        public static final int messaging_conversation_media_item_progress = R.id.messaging_conversation_media_item_progress;
        public static final int messaging_conversation_media_item_view_container = R.id.messaging_conversation_media_item_view_container;
        public static final int messaging_conversation_recycler_view = R.id.messaging_conversation_recycler_view;
        public static final int messaging_conversation_text_item_view_container = R.id.messaging_conversation_text_item_view_container;
        public static final int messaging_conversation_text_item_view_message = R.id.messaging_conversation_text_item_view_message;
        public static final int messaging_conversation_text_item_view_sender = R.id.messaging_conversation_text_item_view_sender;
        public static final int messaging_error_notifier = R.id.messaging_error_notifier;
        public static final int messaging_home_tabs = R.id.messaging_home_tabs;
        public static final int messaging_home_toolbar = R.id.messaging_home_toolbar;
        public static final int messaging_home_viewpager = R.id.messaging_home_viewpager;
        public static final int messaging_share_list_contact_picker = R.id.messaging_share_list_contact_picker;
        public static final int messaging_share_list_external = R.id.messaging_share_list_external;
        public static final int messaging_share_media_contact_list_view = R.id.messaging_share_media_contact_list_view;
        public static final int messaging_user_view_latest_message_timestamp = R.id.messaging_user_view_latest_message_timestamp;
        public static final int non_search = R.id.non_search;
        public static final int profile_action_done = R.id.profile_action_done;
        public static final int profile_picture_hint_text = R.id.profile_picture_hint_text;
        public static final int profile_update_name = R.id.profile_update_name;
        public static final int profile_update_picture = R.id.profile_update_picture;
        public static final int profile_update_view = R.id.profile_update_view;
        public static final int progress = R.id.progress;
        public static final int refresh_contacts = R.id.refresh_contacts;
        public static final int registration_retry_button = R.id.registration_retry_button;
        public static final int registration_status_view = R.id.registration_status_view;
        public static final int root = R.id.root;
        public static final int search = R.id.search;
        public static final int section_header_heading = R.id.section_header_heading;
        public static final int selected_members = R.id.selected_members;
        public static final int selected_members_container = R.id.selected_members_container;
        public static final int sender_name = R.id.sender_name;
        public static final int text = R.id.text;
        public static final int toolbar = R.id.toolbar;
        public static final int top_padding_bar = R.id.top_padding_bar;
        public static final int trip_caption = R.id.trip_caption;
    }
    public static final class layout {
        public static final int activity_main = R.layout.activity_main;
        public static final int messaging_activity_add_group_members = R.layout.messaging_activity_add_group_members;
        public static final int messaging_activity_create_group = R.layout.messaging_activity_create_group;
        public static final int messaging_activity_home = R.layout.messaging_activity_home;
        public static final int messaging_activity_media_item_confirmation = R.layout.messaging_activity_media_item_confirmation;
        public static final int messaging_activity_profile_update = R.layout.messaging_activity_profile_update;
        public static final int messaging_activity_trip_contacts_picker = R.layout.messaging_activity_trip_contacts_picker;
        public static final int messaging_activity_update_trip = R.layout.messaging_activity_update_trip;
        public static final int messaging_add_to_group_view = R.layout.messaging_add_to_group_view;
        public static final int messaging_contact_list_fragment = R.layout.messaging_contact_list_fragment;
        public static final int messaging_contact_list_item_view = R.layout.messaging_contact_list_item_view;
        public static final int messaging_contact_list_item_view_row = R.layout.messaging_contact_list_item_view_row;
        public static final int messaging_contact_list_view = R.layout.messaging_contact_list_view;
        public static final int messaging_contact_picker_item_view = R.layout.messaging_contact_picker_item_view;
        public static final int messaging_contact_picker_item_view_row = R.layout.messaging_contact_picker_item_view_row;
        public static final int messaging_contact_picker_sh_invite_view_row = R.layout.messaging_contact_picker_sh_invite_view_row;
        public static final int messaging_contact_picker_sh_no_contacts_view_row = R.layout.messaging_contact_picker_sh_no_contacts_view_row;
        public static final int messaging_contact_picker_sh_normal_view_row = R.layout.messaging_contact_picker_sh_normal_view_row;
        public static final int messaging_contact_picker_view = R.layout.messaging_contact_picker_view;
        public static final int messaging_conversation_date_item_row = R.layout.messaging_conversation_date_item_row;
        public static final int messaging_conversation_file_item_view_row = R.layout.messaging_conversation_file_item_view_row;
        public static final int messaging_conversation_image_item_view_row = R.layout.messaging_conversation_image_item_view_row;
        public static final int messaging_conversation_list_fragment = R.layout.messaging_conversation_list_fragment;
        public static final int messaging_conversation_list_item_view = R.layout.messaging_conversation_list_item_view;
        public static final int messaging_conversation_list_view = R.layout.messaging_conversation_list_view;
        public static final int messaging_conversation_list_view_row = R.layout.messaging_conversation_list_view_row;
        public static final int messaging_conversation_load_more_item_row = R.layout.messaging_conversation_load_more_item_row;
        public static final int messaging_conversation_media_item_confirmation_view = R.layout.messaging_conversation_media_item_confirmation_view;
        public static final int messaging_conversation_meta_text_item_row = R.layout.messaging_conversation_meta_text_item_row;
        public static final int messaging_conversation_text_item_view = R.layout.messaging_conversation_text_item_view;
        public static final int messaging_conversation_text_item_view_row = R.layout.messaging_conversation_text_item_view_row;
        public static final int messaging_conversation_video_item_view = R.layout.messaging_conversation_video_item_view;
        public static final int messaging_conversation_video_item_view_row = R.layout.messaging_conversation_video_item_view_row;
        public static final int messaging_conversation_view = R.layout.messaging_conversation_view;
        public static final int messaging_create_group_view = R.layout.messaging_create_group_view;
        public static final int messaging_invite_contact_activity = R.layout.messaging_invite_contact_activity;
        public static final int messaging_share_list_view = R.layout.messaging_share_list_view;
        public static final int messaging_share_media_activity = R.layout.messaging_share_media_activity;
        public static final int messaging_timestamp_and_status = R.layout.messaging_timestamp_and_status;
        public static final int messenger_profile_update_view = R.layout.messenger_profile_update_view;
    }
    public static final class menu {
        public static final int messaging_menu_contact_picker = R.menu.messaging_menu_contact_picker;
        public static final int messaging_menu_contacts = R.menu.messaging_menu_contacts;
        public static final int messaging_menu_conversation_list = R.menu.messaging_menu_conversation_list;
        public static final int messenger_profile_update_menu = R.menu.messenger_profile_update_menu;
    }
    public static final class string {
        public static final int gallery_invite_message = R.string.gallery_invite_message;
        public static final int messaging_activity_tooltip_external_share = R.string.messaging_activity_tooltip_external_share;
        public static final int messaging_activity_tooltip_internal_share = R.string.messaging_activity_tooltip_internal_share;
        public static final int messaging_error_could_not_open_file = R.string.messaging_error_could_not_open_file;
        public static final int messaging_error_could_not_transcode = R.string.messaging_error_could_not_transcode;
        public static final int messaging_error_subscribe_group_failure = R.string.messaging_error_subscribe_group_failure;
        public static final int messaging_invalid_phone_number = R.string.messaging_invalid_phone_number;
        public static final int messaging_media_deleted = R.string.messaging_media_deleted;
        public static final int messaging_media_download_waiting_for_internet = R.string.messaging_media_download_waiting_for_internet;
        public static final int messaging_media_download_waiting_for_wifi = R.string.messaging_media_download_waiting_for_wifi;
        public static final int messaging_media_downloading = R.string.messaging_media_downloading;
        public static final int messaging_profile_update_label = R.string.messaging_profile_update_label;
        public static final int messaging_prompt_for_video_notification_message = R.string.messaging_prompt_for_video_notification_message;
        public static final int messaging_registering_message = R.string.messaging_registering_message;
        public static final int messaging_registration_failed_message = R.string.messaging_registration_failed_message;
        public static final int messaging_registration_success_message = R.string.messaging_registration_success_message;
        public static final int messaging_title_activity_share_media = R.string.messaging_title_activity_share_media;
    }
    public static final class style {
        public static final int Digits_custom = R.style.Digits_custom;
    }
}
