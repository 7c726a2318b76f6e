/*
 * Sends all app logging through one fixed tag, CompanionHelper, and moves the caller's tag into
 * the message as a prefix: WFLog.d("IPCMessenger", "x") writes "[IPCMessenger] x". Methods without
 * the s prefix use android.util.Log, and the s-prefixed ones make the same calls through SemLog. d
 * and i both write at info priority, and nothing checks BuildConfig.DEBUG, so release builds log
 * as well.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.util.Log;

import com.samsung.android.util.SemLog;

public class WFLog {

    private static final String TAG = "CompanionHelper";

    public static void e(String tag, String msg) {
        Log.e(TAG, "[" + tag + "] " + msg);
    }

    public static void d(String tag, String msg) {
        Log.i(TAG, "[" + tag + "] " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, "[" + tag + "] " + msg);
    }

    public static void v(String tag, String msg) {
        Log.v(TAG, "[" + tag + "] " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, "[" + tag + "] " + msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(TAG, "[" + tag + "] " + msg);
    }

    public static int w(String tag, Throwable tr) {
        return Log.w(TAG, "[" + tag + "] " + tr);
    }

    public static void se(String tag, String msg) {
        SemLog.e(TAG, "[" + tag + "] " + msg);
    }

    public static void sd(String tag, String msg) {
        SemLog.i(TAG, "[" + tag + "] " + msg);
    }

    public static void si(String tag, String msg) {
        SemLog.i(TAG, "[" + tag + "] " + msg);
    }

    public static void sv(String tag, String msg) {
        SemLog.v(TAG, "[" + tag + "] " + msg);
    }

    public static void sw(String tag, String msg) {
        SemLog.w(TAG, "[" + tag + "] " + msg);
    }

    public static void sw(String tag, String msg, Throwable tr) {
        SemLog.w(TAG, "[" + tag + "] " + msg);
    }

    public static int sw(String tag, Throwable tr) {
        return SemLog.w(TAG, "[" + tag + "] " + tr);
    }

}
