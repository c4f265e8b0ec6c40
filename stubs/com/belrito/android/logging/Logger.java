// Stand-in for the belrito logging library's Logger (hands on to android.util.Log).
package com.belrito.android.logging;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
