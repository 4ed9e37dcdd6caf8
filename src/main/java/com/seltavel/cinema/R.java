package com.seltavel.cinema;

public final class R {
    private R() {
    }

    public static final class color {
        public static int episode_text = 0x7f030002;
        public static int launcher_background = 0x7f03000a;

        private color() {
        }
    }

    public static final class drawable {
        public static int cinema_banner = 0x7f050000;
        public static int cinema_mark = 0x7f050001;
        public static int episode_row = 0x7f050002;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int CinemaTheme = 0x7f0e0000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;

        private xml() {
        }
    }
}
