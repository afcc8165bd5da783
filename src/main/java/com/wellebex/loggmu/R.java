package com.wellebex.loggmu;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int jsapi_log = 0x7F0D0086;
    }
}
