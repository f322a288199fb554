package net.lantavik.android.preference;

public final class R {
    public static final class id {
        public static final int slider_preference_layout=0x7f060060;
        public static final int slider_preference_message=0x7f060061;
        public static final int slider_preference_seekbar=0x7f060062;
    }
    public static final class layout {
        public static final int slider_preference_dialog=0x7f030021;
    }
    public static final class styleable {
        public static final int[] SliderPreference = { 0x010101e9 };
        public static final int SliderPreference_android_summary = 0;
    }
}
