/*
 * Stand-in for the hotfix SDK's log, which is not to be had here: android.util.Log with format
 * arguments.
 */
package com.lyn.boan.hotfix;

import android.util.Log;

public class PatchLog {
    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
