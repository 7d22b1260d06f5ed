package id.ixvavik.meshclient;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        private mipmap() {}
    }
    public static final class color {
        public static int backgroundColor = 0x7f020000;
        public static int colorPrimary = 0x7f020001;
        public static int colorPrimaryDark = 0x7f020002;
        private color() {}
    }
    public static final class string {
        public static int app_name = 0x7f090000;
        public static int fallbackCustomTab = 0x7f090001;
        private string() {}
    }
    public static final class style {
        public static int Theme_Nusamesh = 0x7f0a0005;
        private style() {}
    }
}
