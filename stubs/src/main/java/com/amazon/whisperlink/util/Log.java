/*
 * Stand-in for the WhisperLink platform's log helper: writes to android.util.Log.
 */
package com.amazon.whisperlink.util;

public class Log {

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
