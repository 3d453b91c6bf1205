package gr.quaratra.tv;

public final class R {
    private R() {}
    public static final class string { public static int app_name = 0x7f090001; private string(){} }
    public static final class color { public static int off_background = 0x7f020007; private color(){} }
    public static final class drawable {
        public static int webtape = 0x7f040064;
        public static int ic_notification = 0x7f040009;
        public static int ic_launcher = 0x7f040008;
        public static int banner = 0x7f040001;
        public static int off_logo = 0x7f040063;
        private drawable(){}
    }
    public static final class style {
        public static int Theme_Offradio = 0x7f0a000d;
        private style(){}
    }
    public static final class font {
        public static int grand_gothic = 0x7f050000;
        private font(){}
    }
    public static final class xml {
        public static int update_paths = 0x7f0c0000;
        private xml(){}
    }
}
