/*
 * Wraps android.util.Log in static methods, each writing at one fixed level. Several names share a
 * level: d, debug and log all write at debug, and error, severe, exception, logException and
 * reportError all write at error. It keeps no state and does no filtering, so every call reaches
 * Log.
 */
package com.alsavex.common.library;

import android.util.Log;

/**
 * Static logging facade over android.util.Log.
 */
public class Log2 {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void unhandled(String tag, String msg) {
        // This writes at warn level with a fixed prefix, so such cases can be found by searching
        // the log.
        Log.w(tag, "unhandled case: " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void severe(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void reportError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void reportException(String tag, Throwable t) {
        // The throwable's string form serves as the message; a null throwable logs the text null.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    /**
     * Logs msg when the condition does not hold.
     */
    public static void check(String tag, boolean condition, String msg) {
        // Only a false condition logs, at error level; nothing is thrown, so the caller keeps
        // running.
        if (!condition) {
            Log.e(tag, "check failed: " + msg);
        }
    }
}
