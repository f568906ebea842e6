package sdk.util;

import android.util.Log;

/**
 * The chat library's log, on only when initSDK is called with debug set.
 */
public final class Logger {
    private static final String TAG = "53SDK";
    public static boolean enabled;

    public static void d(String message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void e(String message) {
        if (enabled) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void log(String message) {
        d(message);
    }
}
