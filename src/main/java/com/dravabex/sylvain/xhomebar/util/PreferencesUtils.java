/*
 * A static wrapper around the one SharedPreferences instance that the activities, the service and
 * the tests share. Reads return the default when a key is missing; a key stored with another type
 * throws ClassCastException. Writes use apply, which updates memory at once and writes to disk in
 * the background, so a getPref right after a save sees the new value.
 */
package com.dravabex.sylvain.xhomebar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences. initPreferences must run before any
 * getPref or savePref.
 */
public class PreferencesUtils {

    private static SharedPreferences preferences;

    /**
     * A second call only replaces the reference; any context of the app yields the same default
     * preferences.
     */
    public static void initPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getPref(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static boolean getPref(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static String getPref(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void savePref(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void savePref(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void savePref(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
