package com.aldatia.niceplaygb;

import android.util.Log;

/** Billing log: d and i only print in debug mode, e always prints. */
public class NPGBLog {
    private static final String TAG = "NicePlayGBilling";
    private static boolean debugMode = false;

    public static void SetDebugMode(boolean mode) {
        debugMode = mode;
    }

    public static void i(String msg) {
        if (debugMode) Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (debugMode) Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
