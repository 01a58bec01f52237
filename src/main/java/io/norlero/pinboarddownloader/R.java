package io.norlero.pinboarddownloader;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140002;
        public static int locales_config = 0x7f140003;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_pinboarddownloader = 0x7f120135;

        private style() {
        }
    }

    public static final class drawable {
        public static int how_to_make_public = 0x7f0800bc;
        public static int ic_launcher_background = 0x7f0800c3;
        public static int ic_launcher_foreground = 0x7f0800c4;
        public static int language = 0x7f0800c5;
        public static int lock_open_right = 0x7f0800c6;
        public static int p1 = 0x7f0800d4;
        public static int p2 = 0x7f0800d5;
        public static int p3 = 0x7f0800d6;
        public static int p4 = 0x7f0800d7;
        public static int p5 = 0x7f0800d8;
        public static int p6 = 0x7f0800d9;
        public static int pinterest = 0x7f0800da;
        public static int rocket = 0x7f0800db;
        public static int select_category = 0x7f0800dc;
        public static int success = 0x7f0800dd;

        private drawable() {
        }
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int color_screen_back = 0x7f06002c;
        public static int ic_launcher_background = 0x7f06004a;
        public static int purple_200 = 0x7f060062;
        public static int purple_500 = 0x7f060063;
        public static int purple_700 = 0x7f060064;
        public static int teal_200 = 0x7f060071;
        public static int teal_700 = 0x7f060072;
        public static int white = 0x7f060077;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int auth_cancel = 0x7f11001d;
        public static int auth_how_to_make_public = 0x7f11001e;
        public static int auth_notice = 0x7f11001f;
        public static int auth_ok = 0x7f110020;
        public static int auth_private_link_already_signed_in = 0x7f110021;
        public static int auth_private_link_message = 0x7f110022;
        public static int auth_sign_in = 0x7f110023;
        public static int auth_sign_out = 0x7f110024;
        public static int auth_signing_in_please_wait = 0x7f110025;
        public static int auth_success_toast = 0x7f110026;
        public static int auth_waiting_login = 0x7f110027;
        public static int boards_to_clone_title = 0x7f110029;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110033;
        public static int contact_me = 0x7f110046;
        public static int copy = 0x7f110047;
        public static int default_web_client_id = 0x7f11004a;
        public static int device_id_label = 0x7f11004b;
        public static int download_an_entire_user = 0x7f11004c;
        public static int download_any_public_board = 0x7f11004d;
        public static int download_progress_title = 0x7f11004e;
        public static int download_related_pins = 0x7f11004f;
        public static int download_search_links = 0x7f110050;
        public static int download_sections = 0x7f110051;
        public static int download_videos = 0x7f110052;
        public static int downloaded_prefix = 0x7f110053;
        public static int downloaded_waiting = 0x7f110054;
        public static int explore_download_count = 0x7f11008c;
        public static int explore_filter_all = 0x7f11008d;
        public static int explore_filter_images = 0x7f11008e;
        public static int explore_filter_videos = 0x7f11008f;
        public static int explore_no_items = 0x7f110090;
        public static int explore_select_all_desc = 0x7f110091;
        public static int explore_select_none_desc = 0x7f110092;
        public static int explore_select_pins = 0x7f110093;
        public static int explore_starting = 0x7f110094;
        public static int failed_prefix = 0x7f110095;
        public static int fallback_board_name = 0x7f110096;
        public static int fallback_section_name = 0x7f110097;
        public static int feat_cancel_anytime = 0x7f110098;
        public static int feat_pay_monthly = 0x7f110099;
        public static int feat_pay_once = 0x7f11009a;
        public static int feat_restore = 0x7f11009b;
        public static int feat_unlimited = 0x7f11009c;
        public static int firebase_database_url = 0x7f11009d;
        public static int found_prefix = 0x7f11009e;
        public static int free_version_legacy_line = 0x7f11009f;
        public static int free_version_note = 0x7f1100a0;
        public static int free_version_post_trial_line = 0x7f1100a1;
        public static int free_version_subscribe = 0x7f1100a2;
        public static int free_version_trial_after_line = 0x7f1100a3;
        public static int free_version_trial_hours_line = 0x7f1100a4;
        public static int gcm_defaultSenderId = 0x7f1100a5;
        public static int getting_info_note = 0x7f1100a6;
        public static int google_api_key = 0x7f1100a7;
        public static int google_app_id = 0x7f1100a8;
        public static int google_crash_reporting_api_key = 0x7f1100a9;
        public static int google_storage_bucket = 0x7f1100aa;
        public static int gopro_dialog_body = 0x7f1100ab;
        public static int gopro_dialog_dismiss = 0x7f1100ac;
        public static int home_error_invalid_url_blank = 0x7f1100ad;
        public static int home_error_invalid_url_full_link = 0x7f1100ae;
        public static int home_error_invalid_url_ideas_not_supported = 0x7f1100af;
        public static int home_error_invalid_url_login_not_supported = 0x7f1100b0;
        public static int home_error_invalid_url_malformed = 0x7f1100b1;
        public static int home_error_invalid_url_not_pinterest = 0x7f1100b2;
        public static int home_error_invalid_url_pin_it_missing_code = 0x7f1100b3;
        public static int home_error_invalid_url_single_line = 0x7f1100b4;
        public static int home_error_private_or_unavailable = 0x7f1100b5;
        public static int home_error_try_again = 0x7f1100b6;
        public static int home_error_unsupported_link = 0x7f1100b7;
        public static int home_fast_mode_subtitle = 0x7f1100b8;
        public static int home_fast_mode_title = 0x7f1100b9;
        public static int home_theme = 0x7f1100ba;
        public static int how_to_step_1_1 = 0x7f1100bb;
        public static int how_to_step_1_2 = 0x7f1100bc;
        public static int how_to_step_1_3 = 0x7f1100bd;
        public static int how_to_step_1_4 = 0x7f1100be;
        public static int how_to_step_1_5 = 0x7f1100bf;
        public static int how_to_step_1_title = 0x7f1100c0;
        public static int how_to_step_2_1 = 0x7f1100c1;
        public static int how_to_step_2_2 = 0x7f1100c2;
        public static int how_to_step_2_3 = 0x7f1100c3;
        public static int how_to_step_2_title = 0x7f1100c4;
        public static int input_hint_examples = 0x7f1100c7;
        public static int input_hint_prefix = 0x7f1100c8;
        public static int language_arabic = 0x7f1100c9;
        public static int language_bengali = 0x7f1100ca;
        public static int language_english = 0x7f1100cb;
        public static int language_french = 0x7f1100cc;
        public static int language_german = 0x7f1100cd;
        public static int language_hindi = 0x7f1100ce;
        public static int language_indonesian = 0x7f1100cf;
        public static int language_korean = 0x7f1100d0;
        public static int language_portuguese = 0x7f1100d1;
        public static int language_portuguese_brazil = 0x7f1100d2;
        public static int language_spanish = 0x7f1100d3;
        public static int language_spanish_mexico = 0x7f1100d4;
        public static int no_boards_found_yet = 0x7f11010f;
        public static int no_sections_found_yet = 0x7f110110;
        public static int offline_gate_message = 0x7f110112;
        public static int offline_gate_title = 0x7f110113;
        public static int open_folder = 0x7f110114;
        public static int open_gp_manually_error = 0x7f110115;
        public static int options_image_quality_title = 0x7f110116;
        public static int options_quality_high = 0x7f110117;
        public static int options_quality_highest = 0x7f110118;
        public static int options_quality_low = 0x7f110119;
        public static int options_quality_medium = 0x7f11011a;
        public static int options_save_to_folder = 0x7f11011b;
        public static int owner_prefix = 0x7f11011c;
        public static int page_button_close = 0x7f11011d;
        public static int page_button_download = 0x7f11011e;
        public static int page_button_retrying = 0x7f11011f;
        public static int page_button_working = 0x7f110120;
        public static int page_discovery_finding = 0x7f110121;
        public static int page_discovery_subtype_boards = 0x7f110122;
        public static int page_discovery_subtype_items = 0x7f110123;
        public static int page_discovery_subtype_sections = 0x7f110124;
        public static int page_error_no_board_selected = 0x7f110125;
        public static int page_error_no_section_selected = 0x7f110126;
        public static int page_error_offline_too_long = 0x7f110127;
        public static int page_error_run_already_started = 0x7f110128;
        public static int page_error_run_could_not_continue = 0x7f110129;
        public static int page_error_save_folder_empty = 0x7f11012a;
        public static int page_loading = 0x7f11012b;
        public static int page_retry_failed_items = 0x7f11012c;
        public static int pin_prefix = 0x7f11012d;
        public static int pins_prefix = 0x7f11012e;
        public static int please_wait_try_again = 0x7f11012f;
        public static int pro_thank_you_no_limit = 0x7f110130;
        public static int pro_thank_you_title = 0x7f110131;
        public static int pro_version_pitch = 0x7f110132;
        public static int pro_version_title = 0x7f110133;
        public static int project_id = 0x7f110134;
        public static int rate_5_stars = 0x7f110137;
        public static int run_stopped = 0x7f110138;
        public static int saving_to_prefix = 0x7f110139;
        public static int search_title = 0x7f11013b;
        public static int section_prefix = 0x7f11013c;
        public static int sections_prefix = 0x7f11013d;
        public static int sections_to_download_title = 0x7f11013e;
        public static int select_boards_to_download = 0x7f11013f;
        public static int shared_link_app_already_downloading = 0x7f110141;
        public static int start_button = 0x7f110143;
        public static int start_button_working = 0x7f110144;
        public static int stop = 0x7f110149;
        public static int subscription_cancel_subscription = 0x7f11014a;
        public static int subscription_plan_free_title = 0x7f11014b;
        public static int subscription_plan_lifetime_title = 0x7f11014c;
        public static int subscription_plan_monthly_title = 0x7f11014d;
        public static int subscription_restore_purchase = 0x7f11014e;
        public static int task_board_download_specific_sections = 0x7f110151;
        public static int task_board_full_clone = 0x7f110152;
        public static int task_pin_only_this = 0x7f110153;
        public static int task_pin_related = 0x7f110154;
        public static int task_pin_visually_similar = 0x7f110155;
        public static int task_section_pins = 0x7f110156;
        public static int task_user_download_user_pins = 0x7f110157;
        public static int task_user_full_backup = 0x7f110158;
        public static int thank_you_pro_unlocked = 0x7f11015a;
        public static int tos_body = 0x7f11015d;
        public static int tos_title = 0x7f11015e;
        public static int update_the_app = 0x7f11015f;
        public static int use_device_language = 0x7f110160;
        public static int user_stats_line = 0x7f110161;
        public static int what_can_app_do = 0x7f110162;

        private string() {
        }
    }
}
