package com.elmeza.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int splash_mark = 0x7f040016;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;

        private string() {}
    }

    public static final class style {
        public static int Theme_NextDays = 0x7f0b0009;
        public static int Theme_NextDays_Base = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
