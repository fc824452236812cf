package com.tortezo.ydy;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int ydy_action_dialog_close = 0x7f010024;

    public static final int ydy_action_dialog_popup = 0x7f010025;
  }

  public static final class animator {
    private animator() {}

    public static final int ydy_left_in = 0x7f02001f;

    public static final int ydy_left_out = 0x7f020020;

    public static final int ydy_right_in = 0x7f020021;

    public static final int ydy_right_out = 0x7f020022;
  }

  public static final class attr {
    private attr() {}

    public static final int maxHeight = 0x7f040312;
  }

  public static final class color {
    private color() {}

    public static final int ydy_button_click_ripple_color = 0x7f06026d;

    public static final int ydy_color_action_icon_back = 0x7f06026e;

    public static final int ydy_color_back = 0x7f06026f;

    public static final int ydy_color_back_disable = 0x7f060270;

    public static final int ydy_color_black = 0x7f060271;

    public static final int ydy_color_black_opacity = 0x7f060272;

    public static final int ydy_color_button_text = 0x7f060273;

    public static final int ydy_color_gray = 0x7f060274;

    public static final int ydy_color_mask = 0x7f060275;

    public static final int ydy_color_primary = 0x7f060276;

    public static final int ydy_color_primary_highlight = 0x7f060277;

    public static final int ydy_color_text = 0x7f060278;

    public static final int ydy_color_text_disable = 0x7f060279;

    public static final int ydy_color_transparent = 0x7f06027a;

    public static final int ydy_color_white = 0x7f06027b;

    public static final int ydy_ic_launcher_background = 0x7f06027c;

    public static final int ydy_login_button_text_color = 0x7f06027d;
  }

  public static final class dimen {
    private dimen() {}

    public static final int ydy_action_bar_Icon_width = 0x7f07028e;

    public static final int ydy_action_bar_button_margin = 0x7f07028f;

    public static final int ydy_action_bar_button_padding = 0x7f070290;

    public static final int ydy_action_bar_height = 0x7f070291;

    public static final int ydy_action_bar_text_size = 0x7f070292;

    public static final int ydy_action_bar_title_padding = 0x7f070293;

    public static final int ydy_navigation_button_text_size = 0x7f070294;

    public static final int ydy_selection_dialog_item_size = 0x7f070295;

    public static final int ydy_selection_dialog_text_size = 0x7f070296;

    public static final int ydy_setting_item_icon_margin = 0x7f070297;

    public static final int ydy_setting_item_icon_size = 0x7f070298;

    public static final int ydy_setting_item_padding_horizontal = 0x7f070299;

    public static final int ydy_setting_item_padding_vertical = 0x7f07029a;

    public static final int ydy_setting_item_secondary_text_size = 0x7f07029b;

    public static final int ydy_setting_item_secondary_text_vertical_padding = 0x7f07029c;

    public static final int ydy_setting_item_text_min_width = 0x7f07029d;

    public static final int ydy_setting_item_text_size = 0x7f07029e;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ydy_action_icon_earth = 0x7f08013b;

    public static final int ydy_action_icon_reload = 0x7f08013c;

    public static final int ydy_action_icon_share = 0x7f08013d;

    public static final int ydy_bg_tortezo = 0x7f08013e;

    public static final int ydy_bg_transparent_button_background = 0x7f08013f;

    public static final int ydy_button_login = 0x7f080140;

    public static final int ydy_tortezo_logo = 0x7f080141;

    public static final int ydy_drawable_splash_button_background = 0x7f080142;

    public static final int ydy_drawable_transparent = 0x7f080143;

    public static final int ydy_drawable_window_background = 0x7f080144;

    public static final int ydy_ic_baseline_add_24 = 0x7f080145;

    public static final int ydy_ic_baseline_arrow_back_24 = 0x7f080146;

    public static final int ydy_ic_baseline_blank_24 = 0x7f080147;

    public static final int ydy_ic_baseline_check_24 = 0x7f080148;

    public static final int ydy_ic_baseline_check_box_24 = 0x7f080149;

    public static final int ydy_ic_baseline_check_box_outline_blank_24 = 0x7f08014a;

    public static final int ydy_ic_baseline_close_24 = 0x7f08014b;

    public static final int ydy_ic_baseline_info_24 = 0x7f08014c;

    public static final int ydy_ic_baseline_keyboard_arrow_right_24 = 0x7f08014d;

    public static final int ydy_ic_baseline_keyboard_return_24 = 0x7f08014e;

    public static final int ydy_ic_baseline_more_vert_24 = 0x7f08014f;

    public static final int ydy_ic_baseline_qr_code_scanner_24 = 0x7f080150;

    public static final int ydy_ic_baseline_search_24 = 0x7f080151;

    public static final int ydy_ic_tortezo = 0x7f080152;

    public static final int ydy_ic_icon = 0x7f080153;

    public static final int ydy_ic_launcher_foreground = 0x7f080155;

    public static final int ydy_ic_upgrade = 0x7f080156;

    public static final int ydy_loading_dialog_background = 0x7f080157;

    public static final int ydy_not_found = 0x7f080173;

    public static final int ydy_ripple_effect = 0x7f080174;

    public static final int ydy_selector_checkbox = 0x7f080175;

    public static final int ydy_splash_31 = 0x7f080176;

    public static final int ydy_splash_skip_button_background = 0x7f080177;

    public static final int ydy_text_bottom_border = 0x7f080178;

    public static final int ydy_transparent = 0x7f080179;

    public static final int ydy_upgrade = 0x7f08017a;

    public static final int ydy_upgrade_dialog_background = 0x7f08017b;

    public static final int ydy_welcome = 0x7f08017c;
  }

  public static final class id {
    private id() {}

    public static final int image_banner = 0x7f0a0131;

    public static final int listView = 0x7f0a014b;

    public static final int progressBar = 0x7f0a01b9;

    public static final int textView = 0x7f0a022c;

    public static final int ydy_app_toolbar = 0x7f0a0265;

    public static final int ydy_button_open_browser = 0x7f0a0266;

    public static final int ydy_button_reload = 0x7f0a0267;

    public static final int ydy_button_share = 0x7f0a0268;

    public static final int ydy_button_upgrade = 0x7f0a0269;

    public static final int ydy_download_again = 0x7f0a026d;

    public static final int ydy_imageview = 0x7f0a027a;

    public static final int ydy_install_directly = 0x7f0a027b;

    public static final int ydy_loading = 0x7f0a027c;

    public static final int ydy_pdfview = 0x7f0a027e;

    public static final int ydy_photo_view = 0x7f0a027f;

    public static final int ydy_player_view = 0x7f0a0281;

    public static final int ydy_progressbar = 0x7f0a0285;

    public static final int ydy_reinstall = 0x7f0a0287;

    public static final int ydy_text_desc = 0x7f0a0289;

    public static final int ydy_text_existing = 0x7f0a028a;

    public static final int ydy_text_version = 0x7f0a028b;

    public static final int ydy_video_loading = 0x7f0a028d;

    public static final int ydy_waiting = 0x7f0a028e;
  }

  public static final class integer {
    private integer() {}

    public static final int ydy_navigation_animation_duration = 0x7f0b004f;
  }

  public static final class layout {
    private layout() {}

    public static final int ydy_dialog_loading = 0x7f0d0085;

    public static final int ydy_dialog_progress = 0x7f0d0086;

    public static final int ydy_dialog_select = 0x7f0d0087;

    public static final int ydy_dialog_website_menu = 0x7f0d0088;

    public static final int ydy_fragment_upgrade = 0x7f0d0089;

    public static final int ydy_pdf_viewer = 0x7f0d008c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ydy_ic_launcher = 0x7f0f0000;

    public static final int ydy_ic_launcher_round = 0x7f0f0002;
  }

  public static final class string {
    private string() {}

    public static final int ydy_app_name = 0x7f1200e3;

    public static final int ydy_app_name_mdev = 0x7f1200e4;

    public static final int ydy_app_name_mt = 0x7f1200e5;

    public static final int ydy_at_least_choose = 0x7f1200e6;

    public static final int ydy_at_most_choose = 0x7f1200e7;

    public static final int ydy_cancel = 0x7f1200e8;

    public static final int ydy_cannot_preview = 0x7f1200e9;

    public static final int ydy_choose_operation = 0x7f1200ea;

    public static final int ydy_clear = 0x7f1200eb;

    public static final int ydy_create_group = 0x7f1200ec;

    public static final int ydy_create_group_failed = 0x7f1200ed;

    public static final int ydy_download_again = 0x7f1200ee;

    public static final int ydy_downloading = 0x7f1200ef;

    public static final int ydy_error_network_error = 0x7f1200f0;

    public static final int ydy_error_server_error = 0x7f1200f1;

    public static final int ydy_error_unknown_error = 0x7f1200f2;

    public static final int ydy_file_list = 0x7f1200f3;

    public static final int ydy_find_new_version = 0x7f1200f4;

    public static final int ydy_install_directly = 0x7f1200f5;

    public static final int ydy_invalid_url = 0x7f1200f6;

    public static final int ydy_kickoff = 0x7f1200f7;

    public static final int ydy_load_applet_failed = 0x7f1200f8;

    public static final int ydy_loading = 0x7f1200f9;

    public static final int ydy_message = 0x7f1200fd;

    public static final int ydy_network_not_available = 0x7f1200fe;

    public static final int ydy_no = 0x7f1200ff;

    public static final int ydy_no_action_provider_found = 0x7f120100;

    public static final int ydy_no_available_upgrade_found = 0x7f120101;

    public static final int ydy_no_url_handler = 0x7f120102;

    public static final int ydy_ok = 0x7f120103;

    public static final int ydy_open_browser = 0x7f120104;

    public static final int ydy_open_website_failed = 0x7f120105;

    public static final int ydy_package_exists = 0x7f120106;

    public static final int ydy_permission_denied = 0x7f120107;

    public static final int ydy_reload = 0x7f120108;

    public static final int ydy_scan = 0x7f120109;

    public static final int ydy_search = 0x7f12010a;

    public static final int ydy_share = 0x7f12010b;

    public static final int ydy_skip = 0x7f12010c;

    public static final int ydy_unzipping = 0x7f12010d;

    public static final int ydy_upgrade = 0x7f12010e;

    public static final int ydy_upgrade_failed = 0x7f12010f;

    public static final int ydy_upgrading = 0x7f120110;

    public static final int ydy_url_invalid = 0x7f120111;

    public static final int ydy_yes = 0x7f120112;
  }

  public static final class style {
    private style() {}

    public static final int ydy_action_dialog = 0x7f130440;

    public static final int ydy_action_dialog_animation = 0x7f130441;

    public static final int ydy_bottom_navbar_item_active = 0x7f130442;

    public static final int ydy_bottom_navbar_item_inactive = 0x7f130443;

    public static final int ydy_loading_dialog = 0x7f130444;

    public static final int ydy_text_selection_dialog_group_item = 0x7f130447;

    public static final int ydy_text_selection_dialog_item = 0x7f130448;

    public static final int ydy_theme_app = 0x7f130449;

    public static final int ydy_theme_normal = 0x7f13044a;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] YDYAppRecyclerView = { 0x7f040312 };

    public static final int YDYAppRecyclerView_maxHeight = 0;
  }

  public static final class xml {
    private xml() {}

    public static final int ydy_authenticator = 0x7f150000;

    public static final int ydy_file_paths = 0x7f150001;

    public static final int ydy_locale_config = 0x7f150002;

    public static final int ydy_sync_adapter = 0x7f150003;
  }
}
