package com.privevel.companion;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_teal  = 0x7f020003;
        public static int brand_cyan   = 0x7f020002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_PriveVel       = 0x7f0a0011;
        public static int Theme_PriveVel_Splash = 0x7f0a0012;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher             = 0x7f080000;
        public static int ic_launcher_round       = 0x7f080003;
        public static int ic_launcher_foreground  = 0x7f080002;
        public static int ic_launcher_background  = 0x7f080001;
    }
}
