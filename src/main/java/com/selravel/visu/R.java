package com.selravel.visu;

public final class R {
    private R() {}

    public static final class color {
        public static int black;
        public static int selraVel_primary;
        public static int selraVel_secondary;
        public static int navigationBarColor;
        public static int splashscreen_background;
        public static int white;
        private color() {}

        static {
            black = 0x7f060022;
            selraVel_primary = 0x7f06006a;
            selraVel_secondary = 0x7f06006b;
            navigationBarColor = 0x7f060078;
            splashscreen_background = 0x7f060089;
            white = 0x7f060094;
        }
    }

    public static final class drawable {
        public static int devices;
        public static int habpanel;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_foreground_monochrome;
        public static int ic_widget_blinds;
        public static int ic_widget_dimmer;
        public static int ic_widget_door;
        public static int ic_widget_fan;
        public static int ic_widget_lamp;
        public static int ic_widget_lock;
        public static int ic_widget_security;
        public static int ic_widget_socket;
        public static int ic_widget_thermostat;
        public static int ic_widget_toggle;
        public static int ic_widget_window;
        public static int iqontrol;
        public static int jarvis;
        public static int logo;
        public static int lovelace;
        public static int material;
        public static int matter;
        public static int vis;
        public static int vis_2;
        public static int widget_tile_preview;
        private drawable() {}

        static {
            devices = 0x7f080070;
            habpanel = 0x7f080092;
            ic_launcher_background = 0x7f080099;
            ic_launcher_foreground = 0x7f08009a;
            ic_launcher_foreground_monochrome = 0x7f08009b;
            ic_widget_blinds = 0x7f08009c;
            ic_widget_dimmer = 0x7f08009d;
            ic_widget_door = 0x7f08009e;
            ic_widget_fan = 0x7f08009f;
            ic_widget_lamp = 0x7f0800a0;
            ic_widget_lock = 0x7f0800a1;
            ic_widget_security = 0x7f0800a2;
            ic_widget_socket = 0x7f0800a3;
            ic_widget_thermostat = 0x7f0800a4;
            ic_widget_toggle = 0x7f0800a5;
            ic_widget_window = 0x7f0800a6;
            iqontrol = 0x7f0800a8;
            jarvis = 0x7f0800a9;
            logo = 0x7f0800aa;
            lovelace = 0x7f0800ab;
            material = 0x7f0800ac;
            matter = 0x7f0800ad;
            vis = 0x7f0800be;
            vis_2 = 0x7f0800bf;
            widget_tile_preview = 0x7f0800c0;
        }
    }

    public static final class layout {
        public static int analog_widget_preview;
        public static int widget_loading;
        public static int widget_preview;
        private layout() {}

        static {
            analog_widget_preview = 0x7f0c001c;
            widget_loading = 0x7f0c04b5;
            widget_preview = 0x7f0c04b6;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;
        private mipmap() {}

        static {
            ic_launcher = 0x7f0d0000;
            ic_launcher_round = 0x7f0d0001;
        }
    }

    public static final class string {
        public static int add_current_ssid;
        public static int alert_activate_notifications;
        public static int alert_activate_notifications_desc;
        public static int app_name;
        public static int app_type;
        public static int biometric_login_subtitle;
        public static int biometric_login_title;
        public static int browser_browse;
        public static int browser_empty;
        public static int browser_title;
        public static int button_cancel;
        public static int button_close;
        public static int button_save;
        public static int camera_permission_required;
        public static int cloud_custom_url;
        public static int cloud_type;
        public static int cloud_type_custom;
        public static int cloud_type_pro;
        public static int color_black;
        public static int color_blue;
        public static int color_custom;
        public static int color_gray;
        public static int color_green;
        public static int color_orange;
        public static int color_purple;
        public static int color_red;
        public static int color_transparent;
        public static int color_white;
        public static int connection_status;
        public static int default_web_client_id;
        public static int do_not_show_again;
        public static int email;
        public static int error_login_failed;
        public static int error_no_license;
        public static int error_no_settings;
        public static int firebase_database_url;
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int grant_permission;
        public static int hex_color;
        public static int hint_enter_local_credentials;
        public static int hint_enter_local_url;
        public static int hint_open_settings;
        public static int host;
        public static int information;
        public static int invalid_credentials;
        public static int language;
        public static int language_system;
        public static int loading;
        public static int location_bg_grant;
        public static int location_bg_message;
        public static int location_bg_title;
        public static int manual;
        public static int matter_add_device;
        public static int matter_already_connected_question;
        public static int matter_commission_failed;
        public static int matter_commission_success;
        public static int matter_device_existing;
        public static int matter_device_existing_desc;
        public static int matter_device_new;
        public static int matter_device_new_desc;
        public static int matter_select_instance;
        public static int matter_setup_code_desc;
        public static int matter_setup_code_header;
        public static int matter_setup_code_placeholder;
        public static int no_connection;
        public static int notification_channel_description;
        public static int notification_channel_name;
        public static int notification_default_title;
        public static int notification_open_link;
        public static int ok;
        public static int orientation;
        public static int orientation_default;
        public static int orientation_landscape;
        public static int orientation_landscape_left;
        public static int orientation_landscape_right;
        public static int orientation_portrait;
        public static int orientation_portrait_down;
        public static int orientation_portrait_up;
        public static int others_allow_self_signed;
        public static int others_allow_self_signed_info;
        public static int others_auto_zoom;
        public static int others_bar_hide;
        public static int others_bar_show;
        public static int others_bar_transparent;
        public static int others_battery_active;
        public static int others_device_name;
        public static int others_dim_after_seconds;
        public static int others_dim_to_level;
        public static int others_full_screen;
        public static int others_initial_scale_landscape;
        public static int others_initial_scale_portrait;
        public static int others_instance_id;
        public static int others_keep_awake;
        public static int others_location_active;
        public static int others_navigation_bar;
        public static int others_reload_on_active;
        public static int others_reload_orientation;
        public static int others_scale_info;
        public static int others_scroll_allowed;
        public static int others_show_pro_logo;
        public static int others_start_page_after_seconds;
        public static int others_status_bar;
        public static int others_sync_brightness;
        public static int others_two_finger_reload;
        public static int others_version;
        public static int others_vpn_auto_confirm;
        public static int others_vpn_detection;
        public static int others_zoom_allowed;
        public static int password;
        public static int project;
        public static int project_create;
        public static int project_create_placeholder;
        public static int project_create_title;
        public static int project_default;
        public static int project_delete;
        public static int project_delete_confirm;
        public static int project_error_name_duplicate;
        public static int project_error_name_empty;
        public static int project_error_name_reserved;
        public static int project_id;
        public static int project_rename;
        public static int project_rename_placeholder;
        public static int project_rename_title;
        public static int protect_settings;
        public static int protect_startup;
        public static int scan_qr_code;
        public static int settings_scan_qr_code;
        public static int status_bar_color;
        public static int tab_application;
        public static int tab_cloud;
        public static int tab_general;
        public static int tab_local;
        public static int tab_matter;
        public static int tab_others;
        public static int theme;
        public static int theme_dark;
        public static int theme_light;
        public static int theme_system;
        public static int unexpected_error;
        public static int used_cloud_connection;
        public static int used_local_connection;
        public static int username;
        public static int valid_till;
        public static int vis_postfix;
        public static int vis_project;
        public static int vpn_detected_text;
        public static int vpn_detected_title;
        public static int vpn_use_cloud;
        public static int vpn_use_local;
        public static int widget_action_set_value;
        public static int widget_action_toggle;
        public static int widget_action_type;
        public static int widget_active_color;
        public static int widget_analog_description;
        public static int widget_analog_label;
        public static int widget_analog_preview_label;
        public static int widget_analog_style;
        public static int widget_analog_style_half_circle;
        public static int widget_analog_style_horizontal_bar;
        public static int widget_analog_style_number;
        public static int widget_analog_style_vertical_bar;
        public static int widget_background_color;
        public static int widget_config_title;
        public static int widget_confirm;
        public static int widget_confirm_default;
        public static int widget_confirm_text;
        public static int widget_confirm_title;
        public static int widget_confirm_when;
        public static int widget_confirm_when_both;
        public static int widget_confirm_when_false;
        public static int widget_confirm_when_true;
        public static int widget_icon;
        public static int widget_inactive_color;
        public static int widget_label;
        public static int widget_loading;
        public static int widget_off;
        public static int widget_on;
        public static int widget_preview_label;
        public static int widget_refresh_15;
        public static int widget_refresh_30;
        public static int widget_refresh_60;
        public static int widget_refresh_interval;
        public static int widget_refresh_off;
        public static int widget_send;
        public static int widget_send_failed;
        public static int widget_send_ok;
        public static int widget_set_value;
        public static int widget_slider_apply;
        public static int widget_slider_title;
        public static int widget_state_id;
        public static int widget_toggle_description;
        public static int widget_toggle_label;
        public static int widget_unconfigured;
        public static int widget_value_updated;
        public static int wlan;
        private string() {}

        static {
            add_current_ssid = 0x7f0f001b;
            alert_activate_notifications = 0x7f0f001c;
            alert_activate_notifications_desc = 0x7f0f001d;
            app_name = 0x7f0f0021;
            app_type = 0x7f0f0022;
            biometric_login_subtitle = 0x7f0f0023;
            biometric_login_title = 0x7f0f0024;
            browser_browse = 0x7f0f0025;
            browser_empty = 0x7f0f0026;
            browser_title = 0x7f0f0027;
            button_cancel = 0x7f0f0028;
            button_close = 0x7f0f0029;
            button_save = 0x7f0f002a;
            camera_permission_required = 0x7f0f0032;
            cloud_custom_url = 0x7f0f0035;
            cloud_type = 0x7f0f0036;
            cloud_type_custom = 0x7f0f0037;
            cloud_type_pro = 0x7f0f0038;
            color_black = 0x7f0f0039;
            color_blue = 0x7f0f003a;
            color_custom = 0x7f0f003b;
            color_gray = 0x7f0f003c;
            color_green = 0x7f0f003d;
            color_orange = 0x7f0f003e;
            color_purple = 0x7f0f003f;
            color_red = 0x7f0f0040;
            color_transparent = 0x7f0f0041;
            color_white = 0x7f0f0042;
            connection_status = 0x7f0f0056;
            default_web_client_id = 0x7f0f005a;
            do_not_show_again = 0x7f0f005b;
            email = 0x7f0f005d;
            error_login_failed = 0x7f0f005e;
            error_no_license = 0x7f0f005f;
            error_no_settings = 0x7f0f0060;
            firebase_database_url = 0x7f0f0069;
            gcm_defaultSenderId = 0x7f0f006a;
            google_api_key = 0x7f0f0071;
            google_app_id = 0x7f0f0072;
            google_crash_reporting_api_key = 0x7f0f0073;
            google_storage_bucket = 0x7f0f0074;
            grant_permission = 0x7f0f0075;
            hex_color = 0x7f0f0076;
            hint_enter_local_credentials = 0x7f0f0077;
            hint_enter_local_url = 0x7f0f0078;
            hint_open_settings = 0x7f0f0079;
            host = 0x7f0f007a;
            information = 0x7f0f007d;
            invalid_credentials = 0x7f0f007e;
            language = 0x7f0f007f;
            language_system = 0x7f0f0080;
            loading = 0x7f0f0081;
            location_bg_grant = 0x7f0f0082;
            location_bg_message = 0x7f0f0083;
            location_bg_title = 0x7f0f0084;
            manual = 0x7f0f00c7;
            matter_add_device = 0x7f0f00c8;
            matter_already_connected_question = 0x7f0f00c9;
            matter_commission_failed = 0x7f0f00ca;
            matter_commission_success = 0x7f0f00cb;
            matter_device_existing = 0x7f0f00cc;
            matter_device_existing_desc = 0x7f0f00cd;
            matter_device_new = 0x7f0f00ce;
            matter_device_new_desc = 0x7f0f00cf;
            matter_select_instance = 0x7f0f00d0;
            matter_setup_code_desc = 0x7f0f00d1;
            matter_setup_code_header = 0x7f0f00d2;
            matter_setup_code_placeholder = 0x7f0f00d3;
            no_connection = 0x7f0f00d5;
            notification_channel_description = 0x7f0f00d7;
            notification_channel_name = 0x7f0f00d8;
            notification_default_title = 0x7f0f00d9;
            notification_open_link = 0x7f0f00da;
            ok = 0x7f0f00db;
            orientation = 0x7f0f00dc;
            orientation_default = 0x7f0f00dd;
            orientation_landscape = 0x7f0f00de;
            orientation_landscape_left = 0x7f0f00df;
            orientation_landscape_right = 0x7f0f00e0;
            orientation_portrait = 0x7f0f00e1;
            orientation_portrait_down = 0x7f0f00e2;
            orientation_portrait_up = 0x7f0f00e3;
            others_allow_self_signed = 0x7f0f00e4;
            others_allow_self_signed_info = 0x7f0f00e5;
            others_auto_zoom = 0x7f0f00e6;
            others_bar_hide = 0x7f0f00e7;
            others_bar_show = 0x7f0f00e8;
            others_bar_transparent = 0x7f0f00e9;
            others_battery_active = 0x7f0f00ea;
            others_device_name = 0x7f0f00eb;
            others_dim_after_seconds = 0x7f0f00ec;
            others_dim_to_level = 0x7f0f00ed;
            others_full_screen = 0x7f0f00ee;
            others_initial_scale_landscape = 0x7f0f00ef;
            others_initial_scale_portrait = 0x7f0f00f0;
            others_instance_id = 0x7f0f00f1;
            others_keep_awake = 0x7f0f00f2;
            others_location_active = 0x7f0f00f3;
            others_navigation_bar = 0x7f0f00f4;
            others_reload_on_active = 0x7f0f00f5;
            others_reload_orientation = 0x7f0f00f6;
            others_scale_info = 0x7f0f00f7;
            others_scroll_allowed = 0x7f0f00f8;
            others_show_pro_logo = 0x7f0f00f9;
            others_start_page_after_seconds = 0x7f0f00fa;
            others_status_bar = 0x7f0f00fb;
            others_sync_brightness = 0x7f0f00fc;
            others_two_finger_reload = 0x7f0f00fd;
            others_version = 0x7f0f00fe;
            others_vpn_auto_confirm = 0x7f0f00ff;
            others_vpn_detection = 0x7f0f0100;
            others_zoom_allowed = 0x7f0f0101;
            password = 0x7f0f0102;
            project = 0x7f0f0103;
            project_create = 0x7f0f0104;
            project_create_placeholder = 0x7f0f0105;
            project_create_title = 0x7f0f0106;
            project_default = 0x7f0f0107;
            project_delete = 0x7f0f0108;
            project_delete_confirm = 0x7f0f0109;
            project_error_name_duplicate = 0x7f0f010a;
            project_error_name_empty = 0x7f0f010b;
            project_error_name_reserved = 0x7f0f010c;
            project_id = 0x7f0f010d;
            project_rename = 0x7f0f010e;
            project_rename_placeholder = 0x7f0f010f;
            project_rename_title = 0x7f0f0110;
            protect_settings = 0x7f0f0111;
            protect_startup = 0x7f0f0112;
            scan_qr_code = 0x7f0f0115;
            settings_scan_qr_code = 0x7f0f0118;
            status_bar_color = 0x7f0f011d;
            tab_application = 0x7f0f0121;
            tab_cloud = 0x7f0f0122;
            tab_general = 0x7f0f0123;
            tab_local = 0x7f0f0124;
            tab_matter = 0x7f0f0125;
            tab_others = 0x7f0f0126;
            theme = 0x7f0f0128;
            theme_dark = 0x7f0f0129;
            theme_light = 0x7f0f012a;
            theme_system = 0x7f0f012b;
            unexpected_error = 0x7f0f012e;
            used_cloud_connection = 0x7f0f012f;
            used_local_connection = 0x7f0f0130;
            username = 0x7f0f0131;
            valid_till = 0x7f0f0132;
            vis_postfix = 0x7f0f0133;
            vis_project = 0x7f0f0134;
            vpn_detected_text = 0x7f0f0135;
            vpn_detected_title = 0x7f0f0136;
            vpn_use_cloud = 0x7f0f0137;
            vpn_use_local = 0x7f0f0138;
            widget_action_set_value = 0x7f0f0139;
            widget_action_toggle = 0x7f0f013a;
            widget_action_type = 0x7f0f013b;
            widget_active_color = 0x7f0f013c;
            widget_analog_description = 0x7f0f013d;
            widget_analog_label = 0x7f0f013e;
            widget_analog_preview_label = 0x7f0f013f;
            widget_analog_style = 0x7f0f0140;
            widget_analog_style_half_circle = 0x7f0f0141;
            widget_analog_style_horizontal_bar = 0x7f0f0142;
            widget_analog_style_number = 0x7f0f0143;
            widget_analog_style_vertical_bar = 0x7f0f0144;
            widget_background_color = 0x7f0f0145;
            widget_config_title = 0x7f0f0146;
            widget_confirm = 0x7f0f0147;
            widget_confirm_default = 0x7f0f0148;
            widget_confirm_text = 0x7f0f0149;
            widget_confirm_title = 0x7f0f014a;
            widget_confirm_when = 0x7f0f014b;
            widget_confirm_when_both = 0x7f0f014c;
            widget_confirm_when_false = 0x7f0f014d;
            widget_confirm_when_true = 0x7f0f014e;
            widget_icon = 0x7f0f014f;
            widget_inactive_color = 0x7f0f0150;
            widget_label = 0x7f0f0151;
            widget_loading = 0x7f0f0152;
            widget_off = 0x7f0f0153;
            widget_on = 0x7f0f0154;
            widget_preview_label = 0x7f0f0155;
            widget_refresh_15 = 0x7f0f0156;
            widget_refresh_30 = 0x7f0f0157;
            widget_refresh_60 = 0x7f0f0158;
            widget_refresh_interval = 0x7f0f0159;
            widget_refresh_off = 0x7f0f015a;
            widget_send = 0x7f0f015b;
            widget_send_failed = 0x7f0f015c;
            widget_send_ok = 0x7f0f015d;
            widget_set_value = 0x7f0f015e;
            widget_slider_apply = 0x7f0f015f;
            widget_slider_title = 0x7f0f0160;
            widget_state_id = 0x7f0f0161;
            widget_toggle_description = 0x7f0f0162;
            widget_toggle_label = 0x7f0f0163;
            widget_unconfigured = 0x7f0f0164;
            widget_value_updated = 0x7f0f0165;
            wlan = 0x7f0f0166;
        }
    }

    public static final class style {
        public static int AppTheme;
        public static int Theme_SelraVelVisu;
        private style() {}

        static {
            AppTheme = 0x7f100005;
            Theme_SelraVelVisu = 0x7f100136;
        }
    }

    public static final class xml {
        public static int analog_widget_info;
        public static int backup_rules;
        public static int data_extraction_rules;
        public static int toggle_widget_info;
        private xml() {}

        static {
            analog_widget_info = 0x7f120000;
            backup_rules = 0x7f120001;
            data_extraction_rules = 0x7f120002;
            toggle_widget_info = 0x7f120003;
        }
    }

}
