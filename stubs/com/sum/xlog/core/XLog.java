// Stand-in for the XLog logging library: static logging front end that writes to
// android.util.Log, honouring the console level given to init() (before init
// everything is logged). File logging and the crash handler are not reproduced.
package com.sum.xlog.core;

import android.util.Log;

import java.util.Arrays;

public final class XLog {
    private static volatile XLogConfiguration config;

    private XLog() {
    }

    public static void init(XLogConfiguration configuration) {
        config = configuration;
    }

    public static void v(String tag, String msg, Object... args) {
        if (enabled(LogLevel.V)) {
            Log.v(tag, format(msg, args));
        }
    }

    public static void d(String tag, String msg, Object... args) {
        if (enabled(LogLevel.D)) {
            Log.d(tag, format(msg, args));
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (enabled(LogLevel.I)) {
            Log.i(tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (enabled(LogLevel.W)) {
            Log.w(tag, format(msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (enabled(LogLevel.E)) {
            Log.e(tag, format(msg, args));
        }
    }

    public static void e(String tag, String msg, Throwable t, Object... args) {
        if (enabled(LogLevel.E)) {
            Log.e(tag, format(msg, args), t);
        }
    }

    public static void e(String tag, Throwable t) {
        if (enabled(LogLevel.E)) {
            Log.e(tag, String.valueOf(t), t);
        }
    }

    public static void startMethod(String tag, String method) {
        if (enabled(LogLevel.D)) {
            Log.d(tag, "=== " + method + " ===");
        }
    }

    private static boolean enabled(LogLevel level) {
        XLogConfiguration c = config;
        if (c == null || c.consoleLogLevel == null) {
            return true;
        }
        return level.ordinal() >= c.consoleLogLevel.ordinal();
    }

    private static String format(String msg, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg + " " + Arrays.toString(args);
        }
    }
}
