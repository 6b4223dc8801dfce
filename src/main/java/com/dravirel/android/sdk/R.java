package com.dravirel.android.sdk;

public final class R {
    /**
     * String resources.
     */
    public static final class string {
        /**
         * The resource identifier of `@string/game_view_content_description`.
         */
        public static int game_view_content_description = 2131689629;
        /**
         * The resource identifier of `@string/app_name`.
         */
        public static int app_name = 2131689514;
        private string() {}
    }
    /**
     * XML file resources.
     */
    public static final class xml {
        /**
         * The resource identifier of `@xml/network_security_config`.
         */
        public static int network_security_config = 2131886084;
        /**
         * The resource identifier of `@xml/seltezo_file_paths`.
         */
        public static int seltezo_file_paths = 2131886086;
        private xml() {}
    }
    private R() {}
}
