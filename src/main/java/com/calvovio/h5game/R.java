package com.calvovio.h5game;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}
        public static int webView = 2131231161;
    }
    
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
}
