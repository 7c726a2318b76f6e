package com.samsung.android.watch.watchface.companionhelper;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.samsung.android.watch.watchface.companionhelper";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 100000086;
    public static final String VERSION_NAME = "1.0.00.86";
}
