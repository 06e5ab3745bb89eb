/*
 * Reads and writes int values in one app-private preferences file, which is reopened by name on
 * every call.
 */
package com.torvirel.personalVehicleSUV.Common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    private static final String PREFS_NAME = "personalVehicleSUV";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getValueInt(Context context, String key) {
        // A missing key reads as 0, so a never-saved value and a saved 0 look the same.
        return preferences(context).getInt(key, 0);
    }

    public static void saveInt(Context context, int value, String key) {
        // apply() writes to disk later, but getValueInt sees the new value at once.
        preferences(context).edit().putInt(key, value).apply();
    }
}
