/*
 * Reads and writes the app's settings as strings and booleans in one private SharedPreferences
 * file. The key names are public constants so that every caller uses the same ones. A key that was
 * never saved reads as an empty string or as false, so an unset setting looks empty to callers.
 */
package com.mellatix.dynamicqrcode.prefrence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file.
 */
public class PrefManager {
    /**
     * Changing this name points at a different file, so settings saved under the old name would no
     * longer be read.
     */
    private static final String PREF_NAME = "dynamicqrcode";

    public static final String URL = "url";
    public static final String PREF_PORT = "port";
    public static final String PREF_PORTSTART = "portstart";
    public static final String PREF_ISUPI = "isupi";
    public static final String PREF_UPIID = "upiid";
    public static final String PREF_PAYEENAME = "payeename";
    public static final String MQQT_DOMAIN = "mqqt_domain";
    public static final String MQQT_PORT = "mqqt_port";
    public static final String MQQT_USER = "mqqt_user";
    public static final String MQQT_PASSWORD = "mqqt_password";
    public static final String MQQT_TOPIC = "mqqt_topic";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or an empty string when none is stored.
     */
    public static String getPref(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void savePref(Context context, String key, String value) {
        // apply() returns without a result and writes to disk in the background; later reads in
        // this process see the new value at once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolPref(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBoolPref(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
