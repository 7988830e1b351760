package com.valvitra.spheroverse.model;

import android.util.Log;

/**
 * Debug settings shared by the SpheroVerse classes.
 */
public class SpheroVerseConfig {
    public static final String TAG = "SpheroVerse";

    /**
     * Writes a debug line to the log.
     */
    public static void d(String message) {
        Log.d(TAG, message);
    }
}
