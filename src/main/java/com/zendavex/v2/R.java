package com.zendavex.v2;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int start_dir = 2130969739;
  }

  public static final class color {
    private color() {}

    public static int backgroundPrimary = 2131099677;
    public static int colorAccent = 2131099702;
    public static int colorPrimary = 2131099703;
    public static int colorPrimaryDark = 2131099704;
    public static int ic_launcher_background = 2131099811;
    public static int practice_widget_text_color = 2131100509;
    public static int splashBackground = 2131100524;
    public static int text_color = 2131100531;
  }

  public static final class drawable {
    private drawable() {}

    public static int dark_bg_neutral = 2131230875;
    public static int dark_bg_orange = 2131230876;
    public static int dark_bg_red = 2131230877;
    public static int dark_bg_success = 2131230878;
    public static int dark_bg_success_with_border = 2131230879;
    public static int ic_add = 2131230997;
    public static int ic_document = 2131231007;
    public static int ic_launcher_foreground = 2131231009;
    public static int ic_launcher_monochrome = 2131231010;
    public static int ic_native_image_capture_check = 2131231018;
    public static int ic_native_image_capture_remove = 2131231019;
    public static int ic_notification_mic = 2131231020;
    public static int ic_pencil = 2131231021;
    public static int ic_practice = 2131231022;
    public static int ic_search = 2131231024;
    public static int light_bg_neutral = 2131231133;
    public static int light_bg_orange = 2131231134;
    public static int light_bg_red = 2131231135;
    public static int light_bg_success = 2131231136;
    public static int light_bg_success_with_border = 2131231137;
    public static int pracitce_widget_streak_success = 2131231214;
    public static int practice_widget_preview = 2131231215;
    public static int practice_widget_streak_neutral = 2131231216;
    public static int practice_widget_streak_orange = 2131231217;
    public static int practice_widget_streak_red = 2131231218;
    public static int zendavex_dark = 2131231220;
    public static int zendavex_light = 2131231221;
    public static int widget_streak_fire = 2131231230;
  }

  public static final class id {
    private id() {}

    public static int fragment_container = 2131362207;
    public static int lecture_recording_chronometer = 2131362801;
    public static int lecture_recording_title = 2131362802;
    public static int webview = 2131363155;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427405;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;
    public static int fragment_bridge = 2131558753;
    public static int notification_lecture_recording = 2131559146;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886110;
    public static int custom_url_scheme = 2131886183;
    public static int default_web_client_id = 2131886188;
    public static int gcm_defaultSenderId = 2131886251;
    public static int google_api_key = 2131886255;
    public static int google_app_id = 2131886256;
    public static int google_crash_reporting_api_key = 2131886257;
    public static int google_storage_bucket = 2131886258;
    public static int lecture_recording_channel_name = 2131886729;
    public static int lecture_recording_notification_title = 2131886730;
    public static int package_name = 2131886910;
    public static int practice_widget_description = 2131886916;
    public static int practice_widget_label = 2131886917;
    public static int project_id = 2131886919;
    public static int quick_add_widget_description = 2131886920;
    public static int quick_add_widget_label = 2131886921;
    public static int react_native_dev_server_ip = 2131886925;
    public static int server_client_id = 2131886933;
    public static int shortcut_widget_description = 2131886934;
    public static int shortcut_widget_label = 2131886935;
    public static int streak_contribution_widget_description = 2131886951;
    public static int streak_contribution_widget_label = 2131886952;
    public static int title_activity_jetpack_test = 2131886960;
    public static int title_activity_main = 2131886961;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
    public static int AppTheme_NoActionBar = 2131951630;
    public static int AppTheme_Splash = 2131951631;
    public static int AppTheme_Start = 2131951632;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] bridge_fragment = { 2130969739 };
    public static int bridge_fragment_start_dir = 0;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132082688;
    public static int config = 2132082690;
    public static int data_extraction_rules = 2132082691;
    public static int file_paths = 2132082692;
    public static int network_security_config = 2132082697;
    public static int practice_widget_info = 2132082698;
    public static int quick_add_widget_info = 2132082699;
    public static int shortcuts_widget_info = 2132082701;
    public static int streak_contribution_widget_info = 2132082702;
  }
}
