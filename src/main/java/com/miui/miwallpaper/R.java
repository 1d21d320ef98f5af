package com.miui.miwallpaper;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int mi_wallpaper=0x7f020000;
    }
    public static final class layout {
        public static final int mi_wallpaper_loading=0x7f030000;
    }
    public static final class string {
        public static final int mi_wallpaper_loading=0x7f050001;
        public static final int mi_wallpaper_title=0x7f050000;
    }
    public static final class style {
        public static final int mi_wallpaper_preview=0x7f060000;
    }
    public static final class xml {
        public static final int mi_wallpaper=0x7f040000;
    }
}
