package city.waffle.user;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060074;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800b5;
        public static int ic_launcher_foreground = 0x7f0800b6;
        public static int splash = 0x7f08010d;
        private drawable() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0c0020;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_background = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;
        private mipmap() {}
    }
    public static final class raw {
        public static int intercom_dial = 0x7f100002;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110031;
        public static int custom_url_scheme = 0x7f110046;
        public static int default_notification_channel_id = 0x7f110048;
        public static int default_web_client_id = 0x7f110049;
        public static int firebase_database_url = 0x7f11005a;
        public static int gcm_defaultSenderId = 0x7f11005c;
        public static int google_api_key = 0x7f110060;
        public static int google_app_id = 0x7f110061;
        public static int google_crash_reporting_api_key = 0x7f110062;
        public static int google_storage_bucket = 0x7f110063;
        public static int package_name = 0x7f1100d4;
        public static int project_id = 0x7f1100da;
        public static int title_activity_main = 0x7f1100e7;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000d;
        private style() {}
    }
    public static final class xml {
        public static int config = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
        private xml() {}
    }
}
