/*
 * Wraps one SharedPreferences file in typed getters and setters with fixed defaults: null for
 * strings, 0 for ints and false for booleans. get opens the private file named by NAME through the
 * application context, so every instance made that way reads and writes the same store. The
 * constructor accepts any SharedPreferences, so a test can pass its own. Each write commits its
 * own edit with apply, so the value is visible in memory at once and written to disk later, and
 * consecutive puts are not grouped.
 */
package com.zenratra.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracking agent's persistent key-value store (the file cache), kept in SharedPreferences.
 */
public class CacheUtils {

    public static final String NAME = "zenratra_cache";
    public final SharedPreferences prefs;

    public CacheUtils(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static CacheUtils get(Context context) {
        return new CacheUtils(context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }

    /** Returns null when the key is absent. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    /** Returns 0 when the key is absent. */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
