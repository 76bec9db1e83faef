/*
 * Typed wrappers around one private SharedPreferences file, shared by the data manager and the
 * skin activity.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's settings, all in one SharedPreferences file.
 */
public final class PrefsUtils {

    private static final String PREFS_NAME = "weather_widget";

    private PrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a following get
        // already sees the value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        // Reading a key stored with another type throws ClassCastException.
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
