/*
 * Thin wrapper over android.util.Log that gates debug lines on JalvaTo.isDebugMode.
 */
package io.jalvato;

import android.util.Log;

/**
 * Log lines under Constants.LOG_TAG. Debug lines are written only while JalvaTo.setDebugMode(true).
 */
public class Logger {

    public static void d(String message) {
        if (JalvaTo.isDebugMode) {
            Log.d(Constants.LOG_TAG, message);
        }
    }

    /**
     * Errors are written whatever the debug mode.
     */
    public static void e(String message, Throwable throwable) {
        Log.e(Constants.LOG_TAG, message, throwable);
    }
}
