package com.valbedor.htmlshell.host;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int webview = 0x7f0801d4;
        public static int splash_root = 0x7f080181;
        public static int splash_logo = 0x7f080180;
        public static int splash_title = 0x7f080182;
        public static int toolbar = 0x7f0801b9;
        public static int ad_bar = 0x7f080043;
        public static int ad_container = 0x7f080044;
        public static int btn_rewarded = 0x7f080061;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class style {
        private style() {}

        public static int Theme_HtmlShell_Splash = 0x7f100228;
        public static int Theme_HtmlShell = 0x7f100227;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f120001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        public static int launcher_icon = 0x7f0700b4;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {}

        public static int primary = 0x7f0502fe;
        public static int primary_dark = 0x7f0502ff;
        public static int splash_background = 0x7f05030e;
        public static int splash_text = 0x7f05030f;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }
}
