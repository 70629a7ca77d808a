package com.dorlarex.epdsettings;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 0x7f020004;
        public static int ic_launcher_ink = 0x7f020005;
        private color() {}
    }

    public static final class drawable {
        public static int ic_drop = 0x7f040006;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_drop = 0x7f040008;
        public static int ic_launcher_fg = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_launcher_mark = 0x7f04000b;
        public static int ic_launcher_mono = 0x7f04000c;
        public static int ic_qp_arrow_down = 0x7f04000d;
        public static int ic_qp_arrow_left = 0x7f04000e;
        public static int ic_qp_arrow_right = 0x7f04000f;
        public static int ic_qp_arrow_up = 0x7f040010;
        public static int ic_qp_bell = 0x7f040011;
        public static int ic_qp_bt = 0x7f040012;
        public static int ic_qp_dark = 0x7f040013;
        public static int ic_qp_edit = 0x7f040014;
        public static int ic_qp_invert = 0x7f040015;
        public static int ic_qp_plane = 0x7f040016;
        public static int ic_qp_refresh = 0x7f040017;
        public static int ic_qp_rotate = 0x7f040018;
        public static int ic_qp_saver = 0x7f040019;
        public static int ic_qp_settings = 0x7f04001a;
        public static int ic_qp_sliders = 0x7f04001b;
        public static int ic_qp_update = 0x7f04001c;
        public static int ic_qp_warm = 0x7f04001d;
        public static int ic_qp_wifi = 0x7f04001e;
        public static int ic_qp_wrench = 0x7f04001f;
        public static int ic_st_alarm = 0x7f040020;
        public static int ic_st_dnd = 0x7f040021;
        public static int ic_st_dot = 0x7f040022;
        public static int ic_st_location = 0x7f040023;
        public static int ic_st_mode = 0x7f040024;
        public static int ic_st_sound_off = 0x7f040025;
        public static int ic_tile_bright = 0x7f040026;
        public static int ic_tile_clean = 0x7f040027;
        public static int ic_tile_eink = 0x7f040028;
        public static int ic_tile_power = 0x7f040029;
        public static int ic_tile_screenshot = 0x7f04002a;
        public static int ic_tile_sleep = 0x7f04002b;
        public static int ic_tile_warm = 0x7f04002c;
        public static int rot_auto = 0x7f04003a;
        public static int rot_down = 0x7f04003b;
        public static int rot_left = 0x7f04003c;
        public static int rot_palma_auto = 0x7f04003d;
        public static int rot_palma_down = 0x7f04003e;
        public static int rot_palma_left = 0x7f04003f;
        public static int rot_palma_right = 0x7f040040;
        public static int rot_palma_up = 0x7f040041;
        public static int rot_right = 0x7f040042;
        public static int rot_up = 0x7f040043;
        public static int zz_ic_restart = 0x7f040044;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class raw {
        public static int powerdown = 0x7f090000;
        public static int powered_off = 0x7f090001;
        public static int restarting = 0x7f090002;
        public static int robot_wire = 0x7f090003;
        public static int screen_off = 0x7f090004;
        public static int wallpaper = 0x7f090005;
        public static int wallpaper_dark = 0x7f090006;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int eink_service_desc = 0x7f0a000f;
        public static int sc_buttons = 0x7f0a004f;
        public static int sc_buttons_long = 0x7f0a0050;
        public static int sc_foreground = 0x7f0a0051;
        public static int sc_foreground_long = 0x7f0a0052;
        private string() {}
    }

    public static final class style {
        public static int Theme_Ink = 0x7f0b000a;
        private style() {}
    }

    public static final class xml {
        public static int eink_accessibility = 0x7f0d0000;
        public static int wallpaper = 0x7f0d0001;
        public static int xshortcuts = 0x7f0d0002;
        private xml() {}
    }
}
