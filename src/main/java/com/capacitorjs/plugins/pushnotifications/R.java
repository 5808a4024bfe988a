package com.capacitorjs.plugins.pushnotifications;

/**
 * 提供必要的資源 ID 常數定義
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        
        public static int ic_action_cordova_plugin_firebase_check = 2131230886;
        
        public static int ic_action_cordova_plugin_firebase_close = 2131230887;
        
        public static int cordova_plugin_firebase_btn_submit = 2131230876;
        
        public static int cordova_plugin_firebase_btn_cancel = 2131230875;
    }

    public static final class layout {
        private layout() {}
        
        public static int activity_fullscreen = 2131492893;
    }

    public static final class id {
        private id() {}
        
        public static int callTitle = 2131296388;
        
        public static int imageView2 = 2131296542;
        
        public static int pickUpCall = 2131296683;
        
        public static int cutOffCall = 2131296435;
        
        public static int textViewAppName = 2131296798;
        
        public static int textViewClose = 2131296799;
        
        public static int textViewSubmit = 2131296800;
        
        public static int container = 2131296418;
    }
}
