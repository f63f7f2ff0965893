package de.rallarix.gedaechtnistraining;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int back_exit = 2131296258;
        public static int back_round = 2131296259;
        public static int cancel = 2131296267;
        public static int exit = 2131296268;
        public static int licenses_missing = 2131296269;
        public static int licenses_title = 2131296270;
        public static int ok = 2131296271;
        public static int pilot_lock = 2131296272;
        public static int pilot_verification_failed = 2131296273;
        public static int webview_update = 2131296275;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int full_backup_content = 2131492865;
        public static int network_security_config = 2131492866;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Rho = 2131361797;

        private style() {
        }
    }
}
