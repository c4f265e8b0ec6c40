/*
 * Static getters and setters for boolean and string values, all kept in one private
 * SharedPreferences file named "iris". The file is looked up through AppUtil's context on every
 * call, so AppUtil must be initialised before any read or write.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static SharedPreferences preferences() {
        return AppUtil.getContext().getSharedPreferences("iris", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background but updates the in-memory values at once, so a
        // get that follows sees the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
