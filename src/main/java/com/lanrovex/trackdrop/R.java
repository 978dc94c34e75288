package com.lanrovex.trackdrop;

public final class R {
    private R() {}
    public static final class drawable {
        public static int trackdrop_app_icon = 0x7f0700aa;
        public static int trackdrop_banner = 0x7f0700ab;
        public static int trackdrop_icon = 0x7f0700ac;
        public static int trackdrop_launcher_icon = 0x7f0700ad;
        public static int trackdrop_tv_banner = 0x7f0700ae;
        private drawable() {}
    }
    public static final class string { public static int app_name = 0x7f0d001e; private string() {} }
    public static final class style { public static int Theme_TrackDrop = 0x7f0e026b; private style() {} }
    public static final class xml { public static int update_paths = 0x7f100006; private xml() {} }
}
