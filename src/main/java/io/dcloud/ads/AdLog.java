/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package io.dcloud.ads;

import android.util.Log;

public class AdLog {
    private static final String TAG = "AdLoader";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
