package ai.lorlatro.voice;

/**
 * Resource identifiers for the Android shell.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash = 2131165314;
        public static int yaah_ic_attach = 2131165318;
        public static int yaah_ic_keyboard = 2131165319;
        public static int yaah_ic_mic = 2131165320;
        public static int yaah_ic_mic_off = 2131165321;
        public static int yaah_ic_plus = 2131165322;
        public static int yaah_ic_send = 2131165323;
        public static int yaah_ic_stop = 2131165324;
        public static int yaah_ic_waveform = 2131165325;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034183;
        public static int yaah_black = 2131034220;
        public static int yaah_mint = 2131034221;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131623997;
        public static int title_activity_main = 2131624000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }
}
