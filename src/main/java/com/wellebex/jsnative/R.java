package com.wellebex.jsnative;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static final int hljsn_slide_in_bottom = 0x7F010032;
        public static final int hljsn_slide_in_left = 0x7F010033;
        public static final int hljsn_slide_in_right = 0x7F010034;
        public static final int hljsn_slide_in_top = 0x7F010035;
        public static final int hljsn_slide_out_bottom = 0x7F010036;
        public static final int hljsn_slide_out_left = 0x7F010037;
        public static final int hljsn_slide_out_null = 0x7F010038;
        public static final int hljsn_slide_out_right = 0x7F010039;
        public static final int hljsn_slide_out_top = 0x7F01003A;
        public static final int hljsn_tip = 0x7F01003B;
    }

    public static final class attr {
        private attr() {}

        public static final int hljsn_matProg_barColor = 0x7F0200BD;
        public static final int hljsn_matProg_barSpinCycleTime = 0x7F0200BE;
        public static final int hljsn_matProg_barWidth = 0x7F0200BF;
        public static final int hljsn_matProg_circleRadius = 0x7F0200C0;
        public static final int hljsn_matProg_fillRadius = 0x7F0200C1;
        public static final int hljsn_matProg_linearProgress = 0x7F0200C2;
        public static final int hljsn_matProg_progressIndeterminate = 0x7F0200C3;
        public static final int hljsn_matProg_rimColor = 0x7F0200C4;
        public static final int hljsn_matProg_rimWidth = 0x7F0200C5;
        public static final int hljsn_matProg_spinSpeed = 0x7F0200C6;
    }

    public static final class bool {
        private bool() {}

        public static final int weex_is_right_to_left = 0x7F030004;
    }

    public static final class color {
        private color() {}

        public static final int bg = 0x7F04001F;
        public static final int hljsn_colorPlayerBlackTrans = 0x7F04005C;
        public static final int hljsn_colorPlayerProgress = 0x7F04005D;
        public static final int hljsn_colorPlayerProgressBg = 0x7F04005E;
        public static final int hljsn_colorPlayerProgressSecond = 0x7F04005F;
        public static final int hljsn_colorPlayerWhite = 0x7F040060;
        public static final int hljsn_controller_bg = 0x7F040061;
        public static final int hljsn_controller_tv_color = 0x7F040062;
    }

    public static final class dimen {
        private dimen() {}

        public static final int wheeltextsize = 0x7F0500A0;
    }

    public static final class drawable {
        private drawable() {}

        public static final int dot_focused = 0x7F06007A;
        public static final int dot_normal = 0x7F06007B;
        public static final int hljsn_custom_header_search = 0x7F0600E5;
        public static final int hljsn_hllpr_icon_full = 0x7F0600E6;
        public static final int hljsn_hllpr_icon_full_no = 0x7F0600E7;
        public static final int hljsn_hllpr_icon_pause = 0x7F0600E8;
        public static final int hljsn_hllpr_icon_play = 0x7F0600E9;
        public static final int hljsn_hllpr_live_gray_dot = 0x7F0600EA;
        public static final int hljsn_hllpr_live_red_dot = 0x7F0600EB;
        public static final int hljsn_hllpr_live_stop = 0x7F0600EC;
        public static final int hljsn_loading = 0x7F0600ED;
        public static final int hljsn_mn_player_progress_diy = 0x7F0600EE;
        public static final int hljsn_mn_player_thumb = 0x7F0600EF;
        public static final int hljsn_pr_icon_back = 0x7F0600F0;
        public static final int hljsn_progressbar_bg = 0x7F0600F1;
        public static final int mn_player_center_play = 0x7F06015F;
        public static final int test_logo = 0x7F06019E;
        public static final int weex_error = 0x7F0601A9;
        public static final int wheels = 0x7F0601AA;
        public static final int xui_exit = 0x7F0601AB;
    }

    public static final class id {
        private id() {}

        public static final int cancelButton = 0x7F07006C;
        public static final int container = 0x7F070082;
        public static final int customSearchLL = 0x7F070089;
        public static final int dot1 = 0x7F070097;
        public static final int dot2 = 0x7F070098;
        public static final int dot3 = 0x7F070099;
        public static final int dots = 0x7F07009A;
        public static final int hlwg_mp_loading_view = 0x7F07011B;
        public static final int iv_center_play = 0x7F07013E;
        public static final int iv_fullscreen = 0x7F070140;
        public static final int iv_logo = 0x7F070142;
        public static final int iv_play = 0x7F070143;
        public static final int iv_player_ctl_bg = 0x7F070144;
        public static final int ll_bottom = 0x7F070157;
        public static final int mn_player_iv_play_center = 0x7F070178;
        public static final int mn_player_progressBar = 0x7F070179;
        public static final int mn_player_rl_progress = 0x7F07017A;
        public static final int mn_rl_bottom_menu = 0x7F07017B;
        public static final int mn_seekBar = 0x7F07017C;
        public static final int mn_tv_time = 0x7F07017D;
        public static final int sb_progress = 0x7F0701D9;
        public static final int searchEditText = 0x7F0701E6;
        public static final int searchFrame = 0x7F0701E7;
        public static final int searchImageView = 0x7F0701E8;
        public static final int searchInitEditText = 0x7F0701E9;
        public static final int searchInitImageView = 0x7F0701EA;
        public static final int tv_title = 0x7F07026A;
        public static final int tv_total = 0x7F07026C;
        public static final int tv_watched = 0x7F07026E;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_wxpage = 0x7F09002F;
        public static final int hljsn_hllpr_control_view = 0x7F09006C;
        public static final int hljsn_mp_loading_view = 0x7F09006D;
        public static final int hljsn_player_image_view = 0x7F09006E;
        public static final int hljsn_player_progress_view = 0x7F09006F;
        public static final int hljsn_search_custom_header_clicked = 0x7F090070;
        public static final int hljsn_search_custom_init_header = 0x7F090071;
        public static final int view_controller = 0x7F0900C5;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int bf = 0x7F0B0000;
        public static final int hp = 0x7F0B0001;
        public static final int k_play = 0x7F0B0003;
        public static final int k_stop = 0x7F0B0004;
    }

    public static final class style {
        private style() {}

        public static final int ThemeDialog = 0x7F0E0139;
    }

    public static final class styleable {
        private styleable() {}

        public static final int HljsnProgressWheel_hljsn_matProg_barColor = 0;
        public static final int HljsnProgressWheel_hljsn_matProg_barSpinCycleTime = 1;
        public static final int HljsnProgressWheel_hljsn_matProg_barWidth = 2;
        public static final int HljsnProgressWheel_hljsn_matProg_circleRadius = 3;
        public static final int HljsnProgressWheel_hljsn_matProg_fillRadius = 4;
        public static final int HljsnProgressWheel_hljsn_matProg_linearProgress = 5;
        public static final int HljsnProgressWheel_hljsn_matProg_progressIndeterminate = 6;
        public static final int HljsnProgressWheel_hljsn_matProg_rimColor = 7;
        public static final int HljsnProgressWheel_hljsn_matProg_rimWidth = 8;
        public static final int HljsnProgressWheel_hljsn_matProg_spinSpeed = 9;

        public static final int[] HljsnProgressWheel = {
                0x7F0200BD, 0x7F0200BE, 0x7F0200BF, 0x7F0200C0, 0x7F0200C1, 0x7F0200C2, 0x7F0200C3, 0x7F0200C4, 0x7F0200C5, 0x7F0200C6};
    }
}
