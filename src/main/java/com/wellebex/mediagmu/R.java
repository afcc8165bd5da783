package com.wellebex.mediagmu;

public final class R {
    private R() { }

    public static final class string {
        public static final int jsapi_audioRecord = 0x7f0d0071;
        public static final int jsapi_audioRecorder = 0x7f0d0072;
        public static final int jsapi_audioplay = 0x7f0d0073;
        public static final int jsapi_media_audio = 0x7f0d0087;

        private string() { }
    }
}
