package id.lormetra.carremote;

public final class R {
    public static final class style {
        public static final int HcrLightTheme = 0x7f020000;
        public static final int HcrTheme = 0x7f020001;
    }
    public static final class drawable {
        public static final int car_studio = 0x7f010000;
        public static final int hcr_logo = 0x7f010001;
        public static final int ic_launcher = 0x7f010002;
        public static final int ic_notification = 0x7f010003;
    }
}
