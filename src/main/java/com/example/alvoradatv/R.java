package com.example.alvoradatv;

/**
 * Classe R com os identificadores dos recursos deste projeto.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int alvorada_home_wallpaper = 0x7f08004f;
        public static int alvorada_tv_banner = 0x7f080057;
        public static int alvorada_ic_tv = 0x7f080056;
        public static int alvorada_ic_home = 0x7f080052;
        public static int alvorada_ic_guide = 0x7f080051;
        public static int alvorada_ic_movies = 0x7f080053;
        public static int alvorada_ic_series = 0x7f080054;
        public static int alvorada_ic_favorites = 0x7f080050;
        public static int alvorada_ic_settings = 0x7f080055;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0001;
        public static int alvorada_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class xml {
        public static int alvorada_debug_network = 0x7f100000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_AlvoradaTV = 0x7f0e00f6;
        private style() {}
    }
}
