package uk.co.obdara.app;

public final class R {
    public static final class color {
        public static final int brand_red = 0x7f020000;
    }

    public static final class drawable {
        public static final int brand_logo = 0x7f030000;
    }

    public static final class anim {
        public static final int pack_picker_enter = 0x7f010000;
        public static final int pack_picker_exit = 0x7f010001;
    }

    public static final class raw {
        public static final int pack_open = 0x7f050000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class style {
        public static final int ObdaRaTheme = 0x7f060001;
        public static final int PackPickerAnimation = 0x7f060000;
    }
}
