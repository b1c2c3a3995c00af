package com.danikula.videocache;

public final class R {
    private R() {
    }

    public static final class xml {
        public final static int network_security_config = 0x7f130001;

        private xml() {
        }
    }
}
