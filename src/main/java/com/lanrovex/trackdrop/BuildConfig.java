package com.lanrovex.trackdrop;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanrovex.trackdrop";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "0.3.4-tv";
    public static final boolean MUSICKIT_COMPILED = true;
    public static final String APPLE_SERVICE_ID = "";
    public static final String APPLE_REDIRECT_URI = "";
}
