package com.zaltetro.lib.utils;

import android.util.Log;

public class KFLog {

    private static final String TAG = "zaltetro";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
