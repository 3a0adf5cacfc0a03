// Stand-in for the outside logging library com.tfg.libs.core: only the calls this project makes.
// Messages go to android.util.Log, tagged with the caller's class, and only while enabled.
package com.tfg.libs.core;

import android.util.Log;

public final class Logger {
    private static volatile boolean enabled;

    private Logger() {
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object caller, String message, Object... args) {
        if (enabled) {
            Log.d(tag(caller), format(message, args));
        }
    }

    public static void warn(Object caller, Throwable throwable) {
        if (enabled) {
            Log.w(tag(caller), throwable);
        }
    }

    public static void warn(Object caller, String message, Object... args) {
        if (enabled) {
            Log.w(tag(caller), format(message, args));
        }
    }

    private static String tag(Object caller) {
        Class<?> type = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        return type.getSimpleName();
    }

    private static String format(String message, Object... args) {
        if (message == null || args.length == 0) {
            return String.valueOf(message);
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
