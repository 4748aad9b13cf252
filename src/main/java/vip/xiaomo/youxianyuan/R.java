package vip.xiaomo.youxianyuan;

/** 等同 APP 自动生成的 R 类 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_voice = 0x7f070062;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int splash = 0x7f070071;
        public static int splash_brand = 0x7f070072;
        public static int splash_ch1 = 0x7f070073;
        public static int splash_ch2 = 0x7f070074;
        public static int splash_ch3 = 0x7f070075;
        public static int splash_hero = 0x7f070076;
    }

    public static final class raw {
        private raw() {}

        public static int yxy_water = 0x7f0d0000;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_fg = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int custom_url_scheme = 0x7f0e0024;
        public static int package_name = 0x7f0e0041;
        public static int title_activity_main = 0x7f0e0046;
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05003b;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
