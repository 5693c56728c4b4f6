package kz.soltalor.wordy;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int retry = 0x7f060038;
    }

    public static final class layout {
        private layout() {}
        public static int connection_error = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int retry = 0x7f0b0026;
        public static int reminder_channel_name = 0x7f0b001b;
        public static int reminder_turn_off = 0x7f0b0024;
        public static int reminder_turned_off = 0x7f0b0025;
        public static int app_name = 0x7f0b0001;
        public static int no_connection = 0x7f0b0009;
        public static int reminder_channel_description = 0x7f0b001a;
        public static int reminder_n1_title = 0x7f0b001d;
        public static int reminder_n1_text = 0x7f0b001c;
        public static int reminder_n2_title = 0x7f0b001f;
        public static int reminder_n2_text = 0x7f0b001e;
        public static int reminder_r1_title = 0x7f0b0021;
        public static int reminder_r1_text = 0x7f0b0020;
        public static int reminder_r2_title = 0x7f0b0023;
        public static int reminder_r2_text = 0x7f0b0022;
        public static int reminder_b1_title = 0x7f0b000b;
        public static int reminder_b1_text = 0x7f0b000a;
        public static int reminder_b2_title = 0x7f0b000d;
        public static int reminder_b2_text = 0x7f0b000c;
        public static int reminder_b3_title = 0x7f0b000f;
        public static int reminder_b3_text = 0x7f0b000e;
        public static int reminder_b4_title = 0x7f0b0011;
        public static int reminder_b4_text = 0x7f0b0010;
        public static int reminder_b5_title = 0x7f0b0013;
        public static int reminder_b5_text = 0x7f0b0012;
        public static int reminder_b6_title = 0x7f0b0015;
        public static int reminder_b6_text = 0x7f0b0014;
        public static int reminder_b7_title = 0x7f0b0017;
        public static int reminder_b7_text = 0x7f0b0016;
        public static int reminder_b8_title = 0x7f0b0019;
        public static int reminder_b8_text = 0x7f0b0018;
    }

    public static final class style {
        private style() {}
        public static int Theme_Wordy = 0x7f0c0005;
    }

    public static final class plurals {
        private plurals() {}
        public static int reminder_words = 0x7f0a0000;
    }

    public static final class color {
        private color() {}
        public static int wordy_background = 0x7f030009;
        public static int wordy_sky = 0x7f03000a;
        public static int wordy_text = 0x7f03000b;
        public static int wordy_action = 0x7f030007;
        public static int wordy_action_text = 0x7f030008;
        public static int wordy_accent = 0x7f030006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_notification = 0x7f050007;
    }

    public static final class bool {
        private bool() {}
        public static int light_system_bars = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0e0000;
    }
}
