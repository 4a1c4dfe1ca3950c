package il.lansafen.field;

public final class R {
    public static final class color {
        public static int icon_bg = 2131099706;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2131230825;
        public static int logo_shield = 2131230830;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_build = 2131623964;
        public static int about_close = 2131623965;
        public static int about_org = 2131623966;
        public static int about_seat = 2131623967;
        public static int about_server = 2131623968;
        public static int about_station = 2131623969;
        public static int app_name = 2131623971;
        public static int app_volume = 2131623972;
        public static int auth_failed = 2131623973;
        public static int auth_login_title = 2131623974;
        public static int auth_logout_sub = 2131623975;
        public static int auth_logout_title = 2131623976;
        public static int boot_note_text = 2131623980;
        public static int boot_note_title = 2131623981;
        public static int brand = 2131623982;
        public static int btn_cancel = 2131623983;
        public static int btn_close = 2131623984;
        public static int btn_close_event = 2131623985;
        public static int btn_close_event_confirm = 2131623986;
        public static int btn_close_panel = 2131623987;
        public static int btn_hangup = 2131623988;
        public static int btn_refresh = 2131623989;
        public static int btn_refreshing = 2131623990;
        public static int btn_signin = 2131623991;
        public static int btn_track = 2131623992;
        public static int btn_tracking = 2131623993;
        public static int c_e = 2131623994;
        public static int c_ene = 2131623995;
        public static int c_ese = 2131623996;
        public static int c_n = 2131623997;
        public static int c_ne = 2131623998;
        public static int c_nne = 2131623999;
        public static int c_nnw = 2131624000;
        public static int c_nw = 2131624001;
        public static int c_s = 2131624002;
        public static int c_se = 2131624003;
        public static int c_sse = 2131624004;
        public static int c_ssw = 2131624005;
        public static int c_sw = 2131624006;
        public static int c_w = 2131624007;
        public static int c_wnw = 2131624008;
        public static int c_wsw = 2131624009;
        public static int call_generic = 2131624020;
        public static int chan_load_failed = 2131624029;
        public static int chan_move_all = 2131624030;
        public static int chan_move_failed = 2131624031;
        public static int chan_pick = 2131624032;
        public static int chan_pick_short = 2131624033;
        public static int chan_prefix = 2131624034;
        public static int conn_none = 2131624039;
        public static int conn_ok_n = 2131624040;
        public static int date_none = 2131624042;
        public static int date_today = 2131624043;
        public static int date_yesterday = 2131624044;
        public static int devices_n_suffix = 2131624048;
        public static int display_hint = 2131624049;
        public static int display_reset = 2131624050;
        public static int dist_km = 2131624051;
        public static int dist_m = 2131624052;
        public static int dur_min = 2131624054;
        public static int err_bad_creds = 2131624055;
        public static int err_connect = 2131624056;
        public static int err_need_otp = 2131624057;
        public static int err_no_field_seat = 2131624058;
        public static int err_no_licence = 2131624059;
        public static int err_no_server = 2131624060;
        public static int err_not_in_org = 2131624061;
        public static int ev_close_failed = 2131624062;
        public static int ev_closed = 2131624063;
        public static int ev_handle_time = 2131624064;
        public static int ev_load_failed = 2131624065;
        public static int ev_open = 2131624066;
        public static int ev_refresh_failed = 2131624067;
        public static int event = 2131624068;
        public static int f_address = 2131624069;
        public static int f_assigned = 2131624070;
        public static int f_caller_name = 2131624071;
        public static int f_caller_phone = 2131624072;
        public static int f_coords = 2131624073;
        public static int f_source = 2131624074;
        public static int field_org = 2131624075;
        public static int field_otp = 2131624076;
        public static int field_pass = 2131624077;
        public static int field_user = 2131624078;
        public static int in_call_with = 2131624103;
        public static int kind_backup = 2131624106;
        public static int kind_call = 2131624107;
        public static int kind_disturbance = 2131624108;
        public static int kind_fault = 2131624109;
        public static int kind_fire = 2131624110;
        public static int kind_hazard = 2131624111;
        public static int kind_info = 2131624112;
        public static int kind_intrusion = 2131624113;
        public static int kind_medical = 2131624114;
        public static int kind_security = 2131624115;
        public static int kind_service = 2131624116;
        public static int kind_suspect = 2131624117;
        public static int kind_theft = 2131624118;
        public static int kind_violence = 2131624119;
        public static int lang_title = 2131624120;
        public static int layer_map = 2131624121;
        public static int layer_sat = 2131624122;
        public static int layer_terrain = 2131624123;
        public static int layer_trails = 2131624124;
        public static int map_address = 2131624181;
        public static int map_center = 2131624182;
        public static int map_exit_full = 2131624183;
        public static int map_hide_self = 2131624184;
        public static int map_polygon = 2131624186;
        public static int map_rotlock = 2131624187;
        public static int map_show_self = 2131624188;
        public static int map_traffic = 2131624189;
        public static int menu_about = 2131624194;
        public static int menu_display = 2131624195;
        public static int nav_addr_hint = 2131624197;
        public static int nav_addr_not_found = 2131624198;
        public static int nav_awaiting_head = 2131624199;
        public static int nav_go = 2131624200;
        public static int nav_no_route = 2131624201;
        public static int nav_no_route_to = 2131624202;
        public static int nav_recent = 2131624203;
        public static int nav_routing = 2131624204;
        public static int nav_searching = 2131624205;
        public static int nav_to_address = 2131624206;
        public static int night_30 = 2131624208;
        public static int night_52 = 2131624209;
        public static int night_72 = 2131624210;
        public static int night_dark_map = 2131624211;
        public static int night_off = 2131624212;
        public static int no_events = 2131624213;
        public static int no_units_located = 2131624214;
        public static int no_units_on_chan = 2131624215;
        public static int no_units_online = 2131624216;
        public static int note_add_hint = 2131624218;
        public static int note_save = 2131624219;
        public static int note_save_failed = 2131624220;
        public static int note_saved = 2131624221;
        public static int notes = 2131624222;
        public static int notes_dispatch = 2131624223;
        public static int opt_autologin = 2131624227;
        public static int opt_biometric = 2131624228;
        public static int opt_boot_autostart = 2131624229;
        public static int overlay_ch_title = 2131624230;
        public static int overlay_note_text = 2131624231;
        public static int overlay_note_title = 2131624232;
        public static int overlay_onair_title = 2131624233;
        public static int overlay_perm = 2131624234;
        public static int overlay_section = 2131624235;
        public static int overlay_sos_title = 2131624236;
        public static int ptt_denied = 2131624237;
        public static int ptt_locked = 2131624238;
        public static int ptt_no_link = 2131624239;
        public static int ptt_ready = 2131624240;
        public static int ptt_talking = 2131624241;
        public static int radio_idle = 2131624243;
        public static int rail_events = 2131624244;
        public static int rail_events_n = 2131624245;
        public static int rail_onair = 2131624246;
        public static int recordings_n = 2131624249;
        public static int saved_pass_rejected = 2131624252;
        public static int sector_inside = 2131624254;
        public static int sector_out_km = 2131624255;
        public static int sector_out_m = 2131624256;
        public static int sos_failed = 2131624263;
        public static int sos_fallback = 2131624264;
        public static int sos_hold_hint = 2131624265;
        public static int sos_holding = 2131624266;
        public static int sos_message = 2131624267;
        public static int sos_sent = 2131624268;
        public static int sos_title = 2131624269;
        public static int state_connecting = 2131624270;
        public static int tab_devices_n = 2131624275;
        public static int tab_events_n = 2131624276;
        public static int tab_map = 2131624277;
        public static int tab_onair_n = 2131624278;
        public static int tab_openev_n = 2131624279;
        public static int tab_units_n = 2131624280;
        public static int tagline = 2131624281;
        public static int toggle_lock = 2131624283;
        public static int toggle_mute = 2131624284;
        public static int tones_auto = 2131624285;
        public static int tones_failed = 2131624286;
        public static int tones_off = 2131624287;
        public static int tones_on = 2131624288;
        public static int tracking_banner = 2131624292;
        public static int transcript = 2131624293;
        public static int unit_in_call = 2131624294;
        public static int unit_is_me = 2131624295;
        public static int unit_last_known = 2131624296;
        public static int unit_off_air = 2131624297;
        public static int unit_off_air_named = 2131624298;
        public static int unit_reporting = 2131624299;
        public static int unit_speaking = 2131624300;
        public static int unit_unnamed = 2131624301;
        public static int units_in_field_n = 2131624302;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Field = 2131689746;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131820544;
        public static int update_paths = 2131820545;

        private xml() {
        }
    }

    private R() {
    }
}
