package com.torratec.shell;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent = 2130837504;
        public static int bg = 2130837505;
        public static int brand = 2130837506;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 2130968597;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class raw {
        private raw() {}
        public static int vt_msg01 = 2131296257;
        public static int vt_msg02 = 2131296258;
        public static int vt_msg03 = 2131296259;
        public static int vt_msg04 = 2131296260;
        public static int vt_msg05 = 2131296261;
        public static int vt_msg06 = 2131296262;
        public static int vt_msg07 = 2131296263;
        public static int vt_msg08 = 2131296264;
        public static int vt_msg09 = 2131296265;
        public static int vt_msg10 = 2131296266;
        public static int vt_msg11 = 2131296267;
        public static int vt_msg12 = 2131296268;
        public static int vt_msg13 = 2131296269;
        public static int vt_msg14 = 2131296270;
        public static int vt_msg15 = 2131296271;
        public static int vt_ring01 = 2131296272;
        public static int vt_ring02 = 2131296273;
        public static int vt_ring03 = 2131296274;
        public static int vt_ring04 = 2131296275;
        public static int vt_ring05 = 2131296276;
        public static int vt_ring06 = 2131296277;
        public static int vt_ring07 = 2131296278;
        public static int vt_ring08 = 2131296279;
        public static int vt_ring09 = 2131296280;
        public static int vt_ring10 = 2131296281;
        public static int vt_ring11 = 2131296282;
        public static int vt_ring12 = 2131296283;
        public static int vt_ring13 = 2131296284;
        public static int vt_ring14 = 2131296285;
        public static int vt_ring15 = 2131296286;
        public static int vt_sos = 2131296287;
        public static int vt_stop = 2131296288;
    }
    public static final class string {
        private string() {}
        public static int answer = 2131361792;
        public static int app_name = 2131361793;
        public static int call_from = 2131361794;
        public static int cant_download = 2131361795;
        public static int ch_alerts = 2131361796;
        public static int ch_calls = 2131361797;
        public static int ch_calls_d = 2131361798;
        public static int ch_msgs = 2131361799;
        public static int ch_ongoing = 2131361800;
        public static int chats = 2131361801;
        public static int choose_file = 2131361802;
        public static int decline = 2131361821;
        public static int downloading = 2131361822;
        public static int hangup = 2131361824;
        public static int incoming_video = 2131361825;
        public static int incoming_voice = 2131361826;
        public static int live_on = 2131361827;
        public static int live_on_t = 2131361828;
        public static int live_sos = 2131361829;
        public static int live_sos_t = 2131361830;
        public static int mark_read = 2131361831;
        public static int messages_from = 2131361832;
        public static int missed = 2131361833;
        public static int not_sent = 2131361834;
        public static int offline_text = 2131361835;
        public static int offline_title = 2131361836;
        public static int ongoing = 2131361837;
        public static int reply = 2131361838;
        public static int retry = 2131361839;
        public static int you = 2131361841;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131427328;
        public static int CallTheme = 2131427329;
    }
}
