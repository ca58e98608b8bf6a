/*
 * Static debug and error logging for the library, passing each tag and message on to the Android
 * log at that level.
 */
package com.solralio.vmf;

/**
 * Logging for the library's classes, handed on to android.util.Log. A null message, such as the
 * one of an exception without one, is logged as "null".
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
