/*
 * Reads and writes strings in the private lyn_sdk_lib SharedPreferences file.
 */
package lyn.com.sdklib;

import android.content.Context;

/**
 * A small string store kept in the SDK library's SharedPreferences.
 */
public class SDCard {
    private static final String NAME = "lyn_sdk_lib";

    public static String getString(String key, Context context) {
        // Returns null when the key is unset.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(String key, String value, Context context) {
        // apply writes to disk asynchronously; a null value removes the key.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
