package com.fensaria.sd5naviapp.resources;

public final class R {

    private R() {}

    public static final class drawable {
    	
        private drawable() {}
        public static final int bg_pattern = 2131099724;
    }

    public static final class string {
    	
        private string() {}
        public static final int app_name = 2131427347;
        public static final int game_view_content_description = 2131427391;

    }

    public static final class style {
    	
        private style() {}
        public static final int UnityThemeSelector = 0x7f0c010b;
        public static final int UnityThemeSelector_Translucent = 0x7f0c010c;
        public static final int BaseUnityTheme = 0x7f0c0093;
    }

}
