package com.dravirel.android.mrzj;

public final class R {
  private R() {
  } // not called

  public static final class drawable {
    private drawable() {
    } // not called

    public static int app_banner = 2131230812;

    public static int app_icon = 2131230813;

  }

  public static final class integer {
    private integer() {
    } // not called

    public static int prinoRenId = 2131361799;

    public static int screen_orientation_main = 2131361801;

  }

  public static final class string {
    private string() {
    } // not called

    public static int admob_appid = 2131689502;

    public static int app_name = 2131689514;

    public static int applovin_key = 2131689520;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689554;

    public static int default_locale = 2131689605;

    public static int default_web_client_id = 2131689607;

    public static int facebook_app_id = 2131689609;

    public static int facebook_authorities = 2131689610;

    public static int facebook_client_token = 2131689611;

    public static int fb_login_protocol_scheme = 2131689615;

    public static int game_view_content_description = 2131689629;

    public static int games_app_id = 2131689630;

    public static int gcm_defaultSenderId = 2131689631;

    public static int google_api_key = 2131689632;

    public static int google_app_id = 2131689633;

    public static int google_crash_reporting_api_key = 2131689634;

    public static int google_storage_bucket = 2131689635;

    public static int mark_tip = 2131689658;

    public static int mark_tip_cancel = 2131689659;

    public static int mark_tip_confirm = 2131689660;

    public static int mark_tip_message = 2131689661;

    public static int menu_settings = 2131689662;

    public static int message_permission_rationale = 2131689663;

    public static int prinoRenKey = 2131689665;

    public static int oauth2_client_id = 2131689682;

    public static int permission_name_calendar = 2131689694;

    public static int permission_name_camera = 2131689695;

    public static int permission_name_contacts = 2131689696;

    public static int permission_name_location = 2131689697;

    public static int permission_name_microphone = 2131689698;

    public static int permission_name_phone = 2131689699;

    public static int permission_name_sensors = 2131689700;

    public static int permission_name_sms = 2131689701;

    public static int permission_name_storage = 2131689702;

    public static int project_id = 2131689706;

    public static int rewarded_id = 2131689918;

    public static int sdk_url_advanced = 2131689926;

    public static int sdk_url_base = 2131689927;

    public static int setting_tip = 2131689935;

    public static int setting_tip_always_denied_message = 2131689936;

    public static int setting_tip_cancel = 2131689937;

    public static int setting_tip_close = 2131689938;

    public static int setting_tip_close_game = 2131689939;

    public static int setting_tip_confirm = 2131689940;

    public static int setting_tip_goto = 2131689941;

    public static int setting_tip_message = 2131689942;

    public static int setting_tip_reject_msg = 2131689943;

    public static int starcore_product_code = 2131689944;

    public static int tip_goto_permision = 2131689949;

    public static int title_activity_splash = 2131689971;

    public static int url_datareport = 2131690014;

  }

  public static final class style {
    private style() {
    } // not called

    public static int BaseUnityTheme = 2131755172;

    public static int Permission = 2131755192;

    public static int Permission_Theme = 2131755193;

    public static int Permission_Theme_Activity = 2131755194;

    public static int Permission_Theme_Dialog = 2131755195;

    public static int UnityThemeSelector = 2131755318;

    public static int UnityThemeSelector_Translucent = 2131755319;

    public static int com_facebook_activity_theme = 2131755430;

    public static int com_instagram_oauth_activity_theme = 2131755438;

  }

  public static final class xml {
    private xml() {
    } // not called

    public static int network_security_config = 2131886084;

    public static int sygamepermission_file_paths = 2131886087;

  }

  public static final class bool {
    private bool() {
    } // not called

    public static int firebase_performance_logcat_enabled = 2131034117;

    public static int useCutout = 2131034118;

  }

  public static final class dimen {
    private dimen() {
    } // not called

    public static int padding_large = 2131165332;

    public static int padding_medium = 2131165333;

    public static int padding_small = 2131165334;

  }

  public static final class color {
    private color() {
    } // not called

    public static int translucent_background = 2131099882;

  }
}
