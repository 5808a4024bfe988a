package app.calnovo.capacitor.camera.preview.capacitorcamerapreview;

public final class R {
    private R() {}

    public static final class id {
        public static int camera_container = 0x7f090085;
        public static int camera_loader = 0x7f090086;
        public static int camera_loader_spinner = 0x7f090087;
        public static int frame_camera_cont = 0x7f0900fd;
        public static int frame_container = 0x7f0900fe;
        public static int frame_view = 0x7f0900ff;
        public static int picture_view = 0x7f0901ac;
        public static int video_view = 0x7f090249;
        public static int webview = 0x7f090254;

        private id() {}
    }
    public static final class layout {
        public static int bridge_layout_main = 0x7f0c0022;
        public static int camera_activity = 0x7f0c0025;

        private layout() {}
    }
    public static final class string {
        public static int my_string = 0x7f1100d0;
        private string() {}
    }
    public static final class style {
        public static int CameraPreviewTheme = 0x7f12012c;
        private style() {}
    }
}
