package eu.talvetra.pivot;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_arrow_back = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int ic_more_vert = 0x7f04000a;
        public static int ic_stat_socks = 0x7f04000b;
        public static int ic_stat_vpn = 0x7f04000c;
        public static int ic_tab_egress = 0x7f04000d;
        public static int ic_tab_options = 0x7f04000e;
        public static int ic_tab_setup = 0x7f04000f;
        public static int ic_tab_vpn = 0x7f040010;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Pivot = 0x7f0a000a;

        private style() {
        }
    }
}
