package de.evdavio.phone;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_secondary = 2131099676;
        public static int bg_base = 2131099683;
        public static int bg_elevated = 2131099684;
        public static int bg_surface = 2131099685;
        public static int ic_launcher_background = 2131099755;
        public static int text_primary = 2131100433;
        public static int text_secondary = 2131100434;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {}
    }

    public static final class style {
        public static int Theme_CheckTV = 2131886674;
        public static int Theme_CheckTV_Fullscreen = 2131886675;
        public static int Theme_CheckTV_SplashScreen = 2131886676;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017152;
        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {}
    }
}
