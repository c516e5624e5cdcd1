package com.amazon.whisperplay.cds.settings;

public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black_overlay=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_mirroring=0x7f020002;
        public static final int ic_mirroring_connecting=0x7f020003;
        public static final int ic_mirroring_disconnecting=0x7f020004;
        public static final int ic_mirroring_not=0x7f020005;
        public static final int ic_music_cloud_amazon_dark=0x7f020006;
    }
    public static final class id {
        public static final int buttonRefresh=0x7f070008;
        public static final int button_disable_hdcp_once=0x7f070015;
        public static final int call_container=0x7f070016;
        public static final int cancel_button=0x7f07000f;
        public static final int device_list=0x7f070003;
        public static final int device_list_fragment=0x7f070005;
        public static final int device_status_container=0x7f07000c;
        public static final int disable_hdcp_once=0x7f070014;
        public static final int footer=0x7f070004;
        public static final int header=0x7f070010;
        public static final int header_call=0x7f070017;
        public static final int header_call_explanation=0x7f070018;
        public static final int header_container=0x7f070002;
        public static final int header_feature_summary=0x7f070012;
        public static final int header_feature_summary_selected=0x7f07001c;
        public static final int header_feature_summary_short=0x7f07001b;
        public static final int mirroring_help_link=0x7f070019;
        public static final int mirroring_preference_widget_container=0x7f070009;
        public static final int mirroring_summary=0x7f070011;
        public static final int mirroring_summary_selected=0x7f07001a;
        public static final int no_devices_dedicated=0x7f070000;
        public static final int progressBarSearching=0x7f070007;
        public static final int progressBarStatus=0x7f070001;
        public static final int selected_device_summary=0x7f07000e;
        public static final int selected_device_title=0x7f07000d;
        public static final int stop_button=0x7f07000b;
        public static final int switch_show_cloud_devices=0x7f070013;
        public static final int textViewStatus=0x7f070006;
        public static final int toggleCloudItem=0x7f07001d;
        public static final int widget_icon=0x7f07000a;
    }
    public static final class integer {
        public static final int default_font_array_index=0x7f080000;
        public static final int default_reading_speed_array_index=0x7f080001;
        public static final int device_admin_item_max_line=0x7f080002;
        public static final int max_font_array_index=0x7f080003;
        public static final int max_reading_speed_array_index=0x7f080004;
        public static final int min_battery_for_update_and_reset=0x7f080005;
        public static final int min_font_array_index=0x7f080006;
        public static final int min_reading_speed_array_index=0x7f080007;
        public static final int password_max_length=0x7f080008;
    }
    public static final class dimen {
        public static final int action_bar_switch_padding=0x7f060000;
        public static final int all_details_margin_left=0x7f060001;
        public static final int application_settings_clear_cache_button_width=0x7f060002;
        public static final int auto_launch_title_margin_top=0x7f060003;
        public static final int button_height_3d=0x7f060004;
        public static final int button_separator_space=0x7f060005;
        public static final int cancel_button_margin_left=0x7f060006;
        public static final int custom_pref_margin=0x7f060007;
        public static final int datasize_textview_margin_top=0x7f060008;
        public static final int datasize_textview_padding_bottom=0x7f060009;
        public static final int datasize_textview_padding_end=0x7f06000a;
        public static final int datasize_textview_padding_start=0x7f06000b;
        public static final int datasize_textview_padding_top=0x7f06000c;
        public static final int device_admin_item_large_padding=0x7f06000d;
        public static final int device_admin_item_padding=0x7f06000e;
        public static final int device_admin_item_small_margin_padding=0x7f06000f;
        public static final int device_admin_item_thin_padding=0x7f060010;
        public static final int device_admin_item_very_small_padding=0x7f060011;
        public static final int device_admin_margin_bottom=0x7f060012;
        public static final int device_admin_medium_padding=0x7f060013;
        public static final int device_admin_small_padding=0x7f060014;
        public static final int divider_height=0x7f060015;
        public static final int divider_margin_bottom=0x7f060016;
        public static final int divider_margin_top=0x7f060017;
        public static final int empty_pref_minheight=0x7f060018;
        public static final int form_label_margin_top=0x7f060019;
        public static final int gutter_regular=0x7f06001a;
        public static final int header_height=0x7f06001b;
        public static final int header_text_size=0x7f06001c;
        public static final int height_for_frame_layout=0x7f06001d;
        public static final int icon_pref_left_margin=0x7f06001e;
        public static final int icon_pref_margins=0x7f06001f;
        public static final int icon_pref_minheight=0x7f060020;
        public static final int input_method_pref_image_padding=0x7f060021;
        public static final int input_method_pref_margin=0x7f060022;
        public static final int input_method_pref_textsize=0x7f060023;
        public static final int input_method_pref_textview_padding=0x7f060024;
        public static final int installed_app_details_bullet_offset=0x7f060025;
        public static final int lock_screen_layout_height=0x7f060026;
        public static final int multi_line_text_size=0x7f060027;
        public static final int pager_tabs_padding=0x7f060028;
        public static final int panel_button_width=0x7f060029;
        public static final int progress_pref_start_margin=0x7f06002a;
        public static final int progress_spinner_size=0x7f06002b;
        public static final int proxy_edittext_top_margin=0x7f06002c;
        public static final int proxy_labeltext_top_margin=0x7f06002d;
        
        public static final int proxy_layout_padding=0x7f06002e;
        
        public static final int safety_compliance_margin_bottom=0x7f06002f;
        public static final int safety_compliance_margin_top=0x7f060030;
        public static final int screen_margin_sides=0x7f060031;
        public static final int search_again_button_margin_left=0x7f060032;
        public static final int searching_text_margin_right=0x7f060033;
        
        public static final int seekbar_margin_bottom=0x7f060034;
        
        public static final int seekbar_margin_top=0x7f060035;
        
        public static final int setting_item_height=0x7f060036;
        public static final int setting_preference_margin_left=0x7f060037;
        public static final int setting_preference_margin_right=0x7f060038;
        
        public static final int setting_title_bar_height=0x7f060039;
        
        public static final int settings_checkbox_margin=0x7f06003a;
        public static final int settings_imageview_layout_height=0x7f06003b;
        public static final int settings_imageview_margin=0x7f06003c;
        
        public static final int settings_list_separator_margin=0x7f06003d;
        public static final int settings_preference_margin_left=0x7f06003e;
        public static final int settings_preference_margin_right=0x7f06003f;
        public static final int setup_border_width=0x7f060040;
        public static final int setup_button_size=0x7f060041;
        public static final int setup_item_margin=0x7f060042;
        public static final int setup_margin_bottom=0x7f060043;
        public static final int setup_pref_button_margin=0x7f060044;
        public static final int setup_pref_button_width=0x7f060045;
        
        public static final int setup_pref_image_margin=0x7f060046;
        public static final int setup_pref_start_margin=0x7f060047;
        public static final int setup_pref_textview_margin=0x7f060048;
        public static final int setup_title_height=0x7f060049;
        public static final int setup_title_size=0x7f06004a;
        public static final int successive_field_separator_margin_top=0x7f06004b;
        public static final int summary_padding_bottom=0x7f06004c;
        public static final int summary_padding_end=0x7f06004d;
        public static final int summary_padding_start=0x7f06004e;
        public static final int summary_padding_top=0x7f06004f;
        public static final int textview_padding_bottom=0x7f060050;
        public static final int textview_padding_top=0x7f060051;
        public static final int title_widget_separator_margin_top=0x7f060052;
        public static final int width_for_weighted_views=0x7f060053;
        public static final int wifi_config_ui_frame_minheight=0x7f060054;
        public static final int wifi_config_ui_linespacing=0x7f060055;
        
        public static final int wifi_config_ui_padding=0x7f060056;
        public static final int wifi_config_ui_padding_start=0x7f060057;
        public static final int wifi_config_ui_spinner_width=0x7f060058;
        public static final int wifi_config_ui_text_size=0x7f060059;
        public static final int wifi_config_ui_textview_minheight=0x7f06005a;
        public static final int wifi_config_ui_textview_minwidth=0x7f06005b;
        public static final int wifi_custom_list_item_minheight=0x7f06005c;
        public static final int wifi_custom_list_item_padding=0x7f06005d;
        public static final int wifi_custom_list_item_textsize=0x7f06005e;
        public static final int wifi_dialog_hint_textsize=0x7f06005f;
        public static final int wifi_dialog_layout_padding=0x7f060060;
        public static final int wifi_dialog_margin_top=0x7f060061;
        public static final int wifi_dialog_width=0x7f060062;
        public static final int wifi_display_options_padding=0x7f060063;
        public static final int wifi_display_pref_img_padding=0x7f060064;
        public static final int wifi_horizontal_width=0x7f060065;
        
        public static final int wifi_setup_wizard_config_ui_minheight=0x7f060066;
        public static final int wifi_setup_wizard_config_ui_minwidth=0x7f060067;
        public static final int wifi_setup_wizard_connecting_status_layout_height=0x7f060068;
        
        public static final int wifi_setup_wizard_item_margin_top=0x7f060069;
        public static final int wifi_setup_wizard_layout_width=0x7f06006a;
        public static final int wifi_setup_wizard_padding_layout_height=0x7f06006b;
        public static final int wifi_setup_wizard_padding_top=0x7f06006c;
        public static final int wifi_setup_wizard_settings_fragment_height=0x7f06006d;
        public static final int wifi_setup_wizard_setup_title_minheight=0x7f06006e;
        public static final int wifi_setup_wizard_setup_title_textsize=0x7f06006f;
        
        public static final int wifi_setup_wizard_start_margin=0x7f060070;
        public static final int wifi_setup_wizard_view_height=0x7f060071;
        public static final int wifi_status_test_margin_top=0x7f060072;
        public static final int wifi_status_test_textsize=0x7f060073;
        public static final int summary_pading_top=0x7f060074;
    }
    public static final class layout {
        public static final int activity_device_picker=0x7f030000;

        public static final int device_preference_widget=0x7f030001;

        public static final int device_status=0x7f030002;

        
        public static final int footer=0x7f030003;
        
        public static final int header_bar=0x7f030004;
        public static final int mirroring_summary_idle=0x7f030005;
        public static final int mirroring_summary_selected=0x7f030006;
        
    }
    public static final class menu {
        public static final int options=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int call_explanation=0x7f090001;

        public static final int call_header=0x7f090002;
        public static final int call_header_normal=0x7f090003;
        
        public static final int cancel_button=0x7f090004;
        
        public static final int connected_message=0x7f090005;
        public static final int connecting_message=0x7f090006;
        public static final int coord_discovery=0x7f090007;
        public static final int device_list_empty=0x7f090008;
        public static final int disable_hdcp=0x7f090009;
        public static final int disable_hdcp_failed_toast=0x7f09000a;
        public static final int disable_hdcp_once_label=0x7f09000b;
        
        public static final int disable_hdcp_once_label_explanation=0x7f09000c;
        public static final int disable_hdcp_toast=0x7f09000d;
        public static final int disconnect_button=0x7f09000e;
        
        public static final int disconnecting_message=0x7f09000f;
        
        public static final int discovering_message=0x7f090010;
        
        public static final int hdcp_error_message=0x7f090011;
        public static final int hdcp_error_positivebutton=0x7f090012;
        public static final int hdcp_error_title=0x7f090013;
        public static final int hidden_menu_toast=0x7f090014;
        public static final int mirror_button=0x7f090015;
        public static final int mirroring_description=0x7f090016;
        public static final int mirroring_description_duke=0x7f090017;
        public static final int mirroring_description_duke_selected=0x7f090018;
        public static final int mirroring_description_duke_short=0x7f090019;
        public static final int mirroring_devices_category_title=0x7f09001a;
        public static final int mirroring_help_text=0x7f09001b;
        public static final int mirroring_help_uri=0x7f09001c;
        public static final int pause_button=0x7f09001d;
        public static final int play_button=0x7f09001e;
        public static final int refresh=0x7f09001f;
        
        public static final int search_button=0x7f090020;
        public static final int search_will_begin_shortly=0x7f090021;
        public static final int searching_for_devices=0x7f090022;
        public static final int settings_label=0x7f090023;
        public static final int show_cloud_label=0x7f090024;
        public static final int show_cloud_label_explanation=0x7f090025;
        
        public static final int status_connecting=0x7f090026;
        public static final int status_disconnecting=0x7f090027;
        public static final int status_discovering=0x7f090028;
        public static final int status_mirroring=0x7f090029;
        public static final int stop_button=0x7f09002a;
        public static final int title_value=0x7f09002b;
        public static final int wifi_direct_not_enabled=0x7f09002c;
        public static final int wifi_direct_not_enabled_explanation=0x7f09002d;
        
        public static final int wifi_not_enabled=0x7f09002e;
        public static final int wifi_not_enabled_explanation=0x7f09002f;
        
        public static final int zheader_search_asset=0x7f090030;
        
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTextBold=0x7f0a0001;
        public static final int AppTextMedium=0x7f0a0002;
        public static final int AppTheme=0x7f0a0003;
        public static final int FullscreenTheme=0x7f0a0004;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme=new int[]{0x7f010000, 0x7f010001};
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle=1;
        public static final int ButtonBarContainerTheme_buttonBarStyle=0;
    }
    public static final class xml {
        public static final int mirroring_preferences=0x7f040000;
    }
}
