package com.elmeza.core.designsystem;

public final class R {
    private R() {}

    public static final class font {
        public static int orbitron_black = 0x7f050000;
        public static int orbitron_bold = 0x7f050001;

        private font() {}
    }
}
