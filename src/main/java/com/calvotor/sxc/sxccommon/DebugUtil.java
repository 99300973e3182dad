/*
 * Offers two logging facades that mirror the android.util.Log method set. Log forwards to the
 * platform only while IsDebug is true, and VerboseLog always forwards. IsDebug is false, so every
 * Log call does nothing and println returns 0, though callers still build their message strings.
 */
package com.calvotor.sxc.sxccommon;

public class DebugUtil {
    /**
     * As a static final constant, this is the one switch that turns every DebugUtil.Log message on
     * or off.
     */
    public static final boolean IsDebug = false;

    /**
     * The body is empty, so it checks nothing and never throws, whichever thread calls it.
     */
    public static void requireUIThread() {
    }

    /**
     * The annotation suppresses unused warnings for the many overloads of this class.
     */
    @SuppressWarnings("unused")
    public static class Log {
        public static int println(int priority, String tag, String msg) {
            // Returns the platform's println result while debugging, and 0 otherwise, so callers
            // always get an int.
            return IsDebug ? android.util.Log.println(priority, tag, msg) : 0;
        }

        public static void v(String tag, String msg) {
            if (IsDebug) android.util.Log.v(tag, msg);
        }

        public static void v(String tag, String msg, Throwable tr) {
            if (IsDebug) android.util.Log.v(tag, msg, tr);
        }

        public static void d(String tag, String msg) {
            if (IsDebug) android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            if (IsDebug) android.util.Log.d(tag, msg, tr);
        }

        /**
         * Each method tests IsDebug itself, so callers need no guard of their own.
         */
        public static void i(String tag, String msg) {
            if (IsDebug) android.util.Log.i(tag, msg);
        }

        public static void i(String tag, String msg, Throwable tr) {
            if (IsDebug) android.util.Log.i(tag, msg, tr);
        }

        public static void w(String tag, String msg) {
            if (IsDebug) android.util.Log.w(tag, msg);
        }

        public static void w(String tag, String msg, Throwable tr) {
            if (IsDebug) android.util.Log.w(tag, msg, tr);
        }

        /**
         * Logs only the throwable, with no message text.
         */
        public static void w(String tag, Throwable tr) {
            if (IsDebug) android.util.Log.w(tag, tr);
        }

        public static void e(String tag, String msg) {
            if (IsDebug) android.util.Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable tr) {
            if (IsDebug) android.util.Log.e(tag, msg, tr);
        }

        public static void wtf(String tag, Throwable tr) {
            if (IsDebug) android.util.Log.wtf(tag, tr);
        }

        public static void wtf(String tag, String msg) {
            if (IsDebug) android.util.Log.wtf(tag, msg);
        }

        public static void wtf(String tag, String msg, Throwable tr) {
            if (IsDebug) android.util.Log.wtf(tag, msg, tr);
        }
    }

    /**
     * Ignores IsDebug, so its output appears whatever the debug switch is set to.
     */
    @SuppressWarnings("unused")
    public static class VerboseLog {
        public static int println(int priority, String tag, String msg) {
            // Returns the platform's println result unchanged.
            return android.util.Log.println(priority, tag, msg);
        }

        public static void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }

        public static void v(String tag, String msg, Throwable tr) {
            android.util.Log.v(tag, msg, tr);
        }

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }

        public static void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
        }

        public static void i(String tag, String msg, Throwable tr) {
            android.util.Log.i(tag, msg, tr);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }

        public static void w(String tag, Throwable tr) {
            android.util.Log.w(tag, tr);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }

        public static void wtf(String tag, Throwable tr) {
            android.util.Log.wtf(tag, tr);
        }

        public static void wtf(String tag, String msg) {
            android.util.Log.wtf(tag, msg);
        }

        public static void wtf(String tag, String msg, Throwable tr) {
            android.util.Log.wtf(tag, msg, tr);
        }
    }
}
