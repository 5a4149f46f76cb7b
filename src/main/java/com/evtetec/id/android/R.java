package com.evtetec.id.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int did_background_color=0x7f0c0034;
        public static final int transparent=0x7f0c0063;
    }
    public static final class drawable {
        public static final int did_background=0x7f0200e4;
    }
    public static final class id {
        public static final int did_background=0x7f0d00f6;
        public static final int did_progress_bar=0x7f0d00f8;
        public static final int did_webview_group=0x7f0d00f7;
    }
    public static final class layout {
        public static final int did_activity_layout=0x7f030039;
        public static final int did_progress_layout=0x7f03003a;
    }
    public static final class raw {
        public static final int did_en_us=0x7f060000;
        public static final int did_es_es=0x7f060001;
    }
    public static final class style {
        public static final int DisneyIDTheme=0x7f0900ae;
        public static final int DisneyIDTheme_NoStatusBar=0x7f0900af;
    }
}
