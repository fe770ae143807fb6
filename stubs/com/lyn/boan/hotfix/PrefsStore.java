/*
 * Stand-in for the hotfix SDK's preference store, which is not to be had here: plain
 * SharedPreferences. Missing numbers read as 0, missing flags as false, anything else as null.
 */
package com.lyn.boan.hotfix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsStore {
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("lyn_hotfix", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, Context ctx) {
        return prefs(ctx).getInt(key, 0);
    }

    public static String getString(String key, Context ctx) {
        return prefs(ctx).getString(key, null);
    }

    public static boolean getBoolean(String key, Context ctx) {
        return prefs(ctx).getBoolean(key, false);
    }

    public static Set<String> getStringSet(String key, Context ctx) {
        return prefs(ctx).getStringSet(key, null);
    }

    public static void putInt(String key, int value, Context ctx) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value, Context ctx) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static void putStringSet(String key, Set<String> value, Context ctx) {
        prefs(ctx).edit().putStringSet(key, value).apply();
    }
}
