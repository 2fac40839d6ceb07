package app.norsalio;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f050006;
        public static int ic_launcher_foreground = 0x7f050007;
        public static int ic_notification = 0x7f050008;
    }
    public static final class color {
        private color() {}
        public static int accent = 0x7f030000;
        public static int paper = 0x7f030009;
        public static int icon_paper = 0x7f030005;
    }
    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
    public static final class style {
        private style() {}
        public static int Theme_NorsaLio = 0x7f0a000f;
    }
}
