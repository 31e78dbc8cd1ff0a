package com.belrarix.game17.resources;

public final class R {

    private R() {
        // no-op
    }

    public static final class xml {
        private xml() {
            // no-op
        }

        public static final int device_filter = 0x7f040000;
    }
}
