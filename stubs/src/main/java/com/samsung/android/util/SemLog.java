/*
 * Stand-in for the watch platform's logging class, which no registry serves: it writes through
 * android.util.Log.
 */
package com.samsung.android.util;

import android.util.Log;

public class SemLog {
    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }
}
