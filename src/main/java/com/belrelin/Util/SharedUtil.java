/*
 * Reads and writes strings in the app's default SharedPreferences; MainActivity stores the
 * signed-in uid here.
 */
package com.belrelin.Util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Strings kept in the app's default SharedPreferences.
 */
public class SharedUtil {

    public static void setDefaults(String key, String value, Context context) {
        // apply() writes to disk in the background, but a following getDefaults already sees the
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getDefaults(String key, Context context) {
        // null when the key was never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
