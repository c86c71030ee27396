/*
 * Wraps android.util.Log behind one static switch that starts off. The one-argument forms use the
 * shared tag, and each message passes through String.valueOf, so a null prints as "null".
 */
package com.solnevik.core.utils;

import android.util.Log;

/**
 * 日志工具，setLogEnable(true) 之前不输出
 */
public class LogUtils {
    private static final String TAG = "SolneVik";
    /**
     * Static and unsynchronized, so it applies to every caller in the process.
     */
    private static boolean logEnable = false;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (logEnable) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (logEnable) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (logEnable) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (logEnable) Log.w(tag, String.valueOf(msg));
    }
}
