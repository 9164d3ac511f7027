/*
 * Static wrappers that forward a tag, a message and, where given, a throwable to android.util.Log
 * at debug, info, warn or error level. They keep no state of their own.
 */
package app.core;

import android.util.Log;

/**
 * 日志工具：按给定 tag 写入 android.util.Log
 */
public abstract class AdLogger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * e, exception and the three-argument error all log the same way, at error level with the
     * throwable's stack trace.
     */
    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
