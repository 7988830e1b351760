/*
 * Writes formatted messages to the Android log under one tag.
 */
package com.valvitra.common;

import android.util.Log;

/**
 * The robot library's log, with format strings as in String.format.
 */
public class DLog {
    private static final String TAG = "RobotLib";

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text skips String.format, so a literal percent sign in it is
        // logged as is.
        return args.length == 0 ? format : String.format(format, args);
    }
}
