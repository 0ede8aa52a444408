package com.dormelin.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int aa_table_settings_default=0x7f01000d;
        public static int aa_table_settings_example=0x7f01000e;
        public static int ic_cloud=0x7f01000f;
        public static int ic_launcher_background=0x7f010010;
        public static int ic_launcher_foreground=0x7f010011;
        public static int ic_launcher_monochrome=0x7f010012;
        public static int ic_launcher_sl_background=0x7f010013;
        public static int ic_launcher_sl_foreground=0x7f010014;
        public static int ic_launcher_sl_monochrome=0x7f010015;
        public static int ic_notify_sl=0x7f010016;
        public static int ic_sl_back=0x7f010017;
        public static int ic_sl_bolt=0x7f010018;
        public static int ic_sl_calendar=0x7f010019;
        public static int ic_sl_check=0x7f01001a;
        public static int ic_sl_chevron=0x7f01001b;
        public static int ic_sl_copy=0x7f01001c;
        public static int ic_sl_cross=0x7f01001d;
        public static int ic_sl_dot=0x7f01001e;
        public static int ic_sl_info=0x7f01001f;
        public static int ic_sl_mark=0x7f010020;
        public static int ic_sl_progress=0x7f010021;
        public static int ic_sl_radio_off=0x7f010022;
        public static int ic_sl_radio_on=0x7f010023;
        public static int ic_sl_refresh=0x7f010024;
        public static int ic_sl_warn=0x7f010025;
        public static int table_settings_default=0x7f010026;
        public static int table_settings_example=0x7f010027;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f020000;
        public static int ic_launcher_round=0x7f020001;
        public static int ic_launcher_sl=0x7f020002;
        public static int ic_launcher_sl_round=0x7f020003;

        private mipmap() {}
    }

    public static final class raw {
        public static int brand_keep=0x7f030000;

        private raw() {}
    }

    public static final class style {
        public static int Theme_DormeLin=0x7f040000;
        public static int Theme_DormeLin_SL=0x7f040001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules=0x7f050000;

        private xml() {}
    }
}
