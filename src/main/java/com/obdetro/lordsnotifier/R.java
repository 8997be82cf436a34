package com.obdetro.lordsnotifier;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int tagline = 0x7f09005e;
        public static int phone_or_user = 0x7f090054;
        public static int password = 0x7f090053;
        public static int enter = 0x7f090011;
        public static int config_title = 0x7f09000b;
        public static int login_title = 0x7f090017;
        public static int dashboard_title = 0x7f09000d;
    }

    public static final class color {
        private color() {}
        public static int obsidian_bg = 0x7f02000e;
        public static int obsidian_surface = 0x7f02000f;
        public static int emerald_accent = 0x7f02000a;
        public static int amber_accent = 0x7f020000;
        public static int cyan_accent = 0x7f020009;
        public static int rose_accent = 0x7f020010;
        public static int text_primary = 0x7f020011;
        public static int text_secondary = 0x7f020012;
        public static int ic_launcher_background = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_logo       = 0x7f040000;
        public static int ic_rnx         = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class style {
        private style() {}
        public static int Theme_LordsNotifier = 0x7f0a000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
