/*
 * Reads and writes long, int and boolean values in one private preferences file, fetched through
 * App's context on every call. Writes use apply, so they show in memory at once and reach disk in
 * the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import qrcode.codereader.qrscan.qrreader.codescanner.App;

/**
 * App-wide SharedPreferences.
 */
public class Preferences {
    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences throws ClassCastException when a key is read as a different type than it
     * was stored with, so each key must keep using one overload.
     */
    public static long get(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static int get(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static boolean get(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Same as put(key, boolean).
     */
    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }
}
