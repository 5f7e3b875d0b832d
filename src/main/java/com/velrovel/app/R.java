package com.velrovel.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099712;
    }
    public static final class drawable {
        private drawable() {}
        public static int gradient_bottom = 2131230889;
        public static int gradient_top = 2131230890;
        public static int ic_launcher_background = 2131230897;
        public static int ic_launcher_foreground = 2131230898;
        public static int ic_player_aspect_ratio = 2131230899;
        public static int ic_player_audio = 2131230900;
        public static int ic_player_back = 2131230901;
        public static int ic_player_close = 2131230902;
        public static int ic_player_forward = 2131230903;
        public static int ic_player_pause = 2131230904;
        public static int ic_player_play = 2131230905;
        public static int ic_player_rewind = 2131230906;
        public static int ic_player_settings = 2131230907;
        public static int ic_player_subtitle = 2131230908;
        public static int splash = 2131230923;
    }
    public static final class id {
        private id() {}
        public static int btn_aspect_ratio = 2131361859;
        public static int btn_back = 2131361860;
        public static int btn_forward = 2131361861;
        public static int btn_play_pause = 2131361862;
        public static int btn_rewind = 2131361863;
        public static int btn_settings = 2131361864;
        public static int btn_settings_close = 2131361865;
        public static int btn_sync_minus = 2131361866;
        public static int btn_sync_plus = 2131361867;
        public static int btn_sync_reset = 2131361868;
        public static int btn_track_selection = 2131361869;
        public static int controls_overlay = 2131361883;
        public static int layout_epg_panel = 2131361965;
        public static int layout_settings_panel = 2131361966;
        public static int player_view = 2131361987;
        public static int seek_bar = 2131362010;
        public static int tv_audio_sync_val = 2131362057;
        public static int tv_current_time = 2131362058;
        public static int tv_epg_next_time = 2131362059;
        public static int tv_epg_next_title = 2131362060;
        public static int tv_epg_now_desc = 2131362061;
        public static int tv_epg_now_time = 2131362062;
        public static int tv_epg_now_title = 2131362063;
        public static int tv_status = 2131362064;
        public static int tv_title = 2131362065;
        public static int tv_total_time = 2131362066;
    }
    public static final class layout {
        private layout() {}
        public static int activity_exo_player = 2131558428;
        public static int activity_main = 2131558429;
        public static int layout_player_settings = 2131558444;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755044;
        public static int package_name = 2131755100;
        public static int title_activity_main = 2131755103;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;
    }
}
