/*
 * Writes error messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

public class Logger {
    private static final String TAG = "CodeScanner";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
