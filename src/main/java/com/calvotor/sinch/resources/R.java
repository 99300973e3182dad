package com.calvotor.sinch.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int filepaths = 0x7f0e0001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int small_icon = 0x7f060021;
    }

    public static final class bool {
        private bool() {
        }

        public static final int enable_strict_mode = 0x7f030000;
    }

    public static final class array {
        private array() {
        }

        public static final int module_names = 0x7f010000;
    }
}
