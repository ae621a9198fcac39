package com.wb.cpuladder;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class style {
        public static int Theme_CpuLadder = 0x7f090009;

        private style() {}
    }
}
