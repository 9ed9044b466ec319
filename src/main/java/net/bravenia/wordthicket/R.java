package net.bravenia.wordthicket;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int icon_background = 2130837508;

    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon_art = 2130968582;

        public static int icon_foreground = 2130968583;

        public static int woodland = 2130968597;

    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;

    }

    public static final class raw {
        private raw() {
        }

        public static int tone = 2131296256;

    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;

    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131492864;

    }

}
