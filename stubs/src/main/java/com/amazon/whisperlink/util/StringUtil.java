package com.amazon.whisperlink.util;

/**
 * Stand-in for the WhisperLink platform's string helper.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
