package com.peltarix.telechargeur;

// Identifiants des ressources de l'application.
public final class R {
    private R() {}

    // id de vue
    public static final class id {
        private id() {}
        public static int etUrl = 2131230887;
        public static int btnPaste = 2131230812;
        public static int btnAnalyze = 2131230808;
        public static int etCookie = 2131230886;
        public static int cardInfo = 2131230817;
        public static int tvVideoTitle = 2131231177;
        public static int tvMeta = 2131231173;
        public static int spFormat = 2131231098;
        public static int spLang = 2131231099;
        public static int btnDownload = 2131230810;
        public static int btnPause = 2131230813;
        public static int btnCancel = 2131230809;
        public static int cardProgress = 2131230818;
        public static int tvEta = 2131231172;
        public static int tvStatus = 2131231175;
        public static int tvTitle = 2131231176;
        public static int tvProgress = 2131231174;
        public static int pbProgress = 2131231044;
        public static int cardAdvanced = 2131230816;
        public static int tvEngine = 2131231171;
        public static int tvAdvanced = 2131231170;
        public static int btnEngine = 2131230811;
    }

    // chaîne
    public static final class string {
        private string() {}
        public static int app_name = 2131689503;
        public static int tagline = 2131689672;
        public static int paste = 2131689652;
        public static int analyze = 2131689500;
        public static int download = 2131689529;
        public static int cancel = 2131689519;
        public static int link_hint = 2131689548;
        public static int cookie_hint = 2131689526;
        public static int direct_link = 2131689527;
        public static int video_info = 2131689675;
        public static int advanced = 2131689499;
        public static int quality = 2131689661;
        public static int best_quality = 2131689505;
        public static int lang_label = 2131689547;
        public static int engine_label = 2131689533;
        public static int update_engine = 2131689673;
        public static int updating = 2131689674;
        public static int ready = 2131689662;
        public static int preparing = 2131689660;
        public static int downloading = 2131689530;
        public static int paused = 2131689658;
        public static int cancelled = 2131689520;
        public static int done_title = 2131689528;
        public static int engine_missing = 2131689534;
        public static int engine_updated = 2131689536;
        public static int engine_update_failed = 2131689535;
        public static int clipboard_empty = 2131689525;
        public static int invalid_url = 2131689545;
        public static int analyzing = 2131689501;
        public static int pause = 2131689657;
        public static int resume = 2131689663;
        public static int saving = 2131689664;
        public static int engine_failed = 2131689532;
        public static int notif_channel = 2131689649;
        public static int notif_title = 2131689650;
        public static int perm_storage = 2131689659;
        public static int duration = 2131689531;
        public static int err_generic = 2131689537;
    }

    // style
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
    }

    // couleur
    public static final class color {
        private color() {}
        public static int bg = 2131034145;
        public static int surface = 2131034881;
        public static int surface2 = 2131034882;
        public static int line = 2131034209;
        public static int text = 2131034889;
        public static int text_dim = 2131034890;
        public static int brand = 2131034146;
        public static int on_brand = 2131034866;
    }

    // layout
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    // drawable
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165328;
        public static int ic_notif = 2131165336;
    }
}
