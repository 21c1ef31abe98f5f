package com.bellenor.app;

public final class R {

    public static final class bool {
        public static final int web_debug = 0x7f010000;
    }

    public static final class color {
        public static final int accent = 0x7f020000;
        public static final int bg = 0x7f020001;
        public static final int icon_bg = 0x7f020002;
    }

    public static final class drawable {
        public static final int ic_stat = 0x7f030000;
        public static final int pull_bg = 0x7f030001;
        public static final int sc_bonus = 0x7f030002;
        public static final int sc_deposit = 0x7f030003;
        public static final int sc_games = 0x7f030004;
        public static final int splash = 0x7f030005;
        public static final int splash_logo = 0x7f030006;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_fg = 0x7f040001;
        public static final int ic_launcher_round = 0x7f040002;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int file_chooser = 0x7f050001;
        public static final int google_login_off = 0x7f050002;
        public static final int no = 0x7f050003;
        public static final int no_app = 0x7f050004;
        public static final int no_webview = 0x7f050005;
        public static final int sc_deposit = 0x7f05000b;
        public static final int sc_games = 0x7f05000c;
        public static final int start_url = 0x7f05000d;
        public static final int ua_suffix = 0x7f05000e;
        public static final int version_name = 0x7f05000f;
        public static final int yes = 0x7f050010;
        public static final int notify_channel = 0x7f050008;
        public static final int notify_ask_title = 0x7f050007;
        public static final int notify_ask_text = 0x7f050006;
        public static final int sc_bonus = 0x7f05000a;
        public static final int notify_path = 0x7f050009;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f070000;
    }
}
