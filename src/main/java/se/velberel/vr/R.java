package se.velberel.vr;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int background_channel_name = 0x7f020001;
        public static int call_channel_name = 0x7f020002;
        public static int message_channel_name = 0x7f020004;
        public static int capture_channel_name = 0x7f020003;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_achat = 0x7f010000;
        public static int ic_achat_vr = 0x7f010002;
        public static int ic_achat_notification = 0x7f010001;

        private drawable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f040000;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_AChatVR = 0x7f030000;
        public static int Theme_AChatVR_Dialog = 0x7f030001;

        private style() {
        }
    }
}
