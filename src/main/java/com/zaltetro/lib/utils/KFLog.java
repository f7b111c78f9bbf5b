/*
 * Sends SDK log lines to Android's Log under one fixed tag, and each method passes the message
 * through String.valueOf, so a null message is logged as the text "null".
 */
package com.zaltetro.lib.utils;

import android.util.Log;

public class KFLog {

    private static final String TAG = "zaltetro";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void dd(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg, Exception e) {
        Log.w(TAG, String.valueOf(msg), e);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
