/*
 * Wraps a SharedPreferences so that typed reads never throw. Each getter checks that the key
 * exists, runs the matching platform read inside a try block, and falls back when the key is
 * absent or the read fails. The get methods fall back to the caller's default and the opt methods
 * fall back to null, so callers can tell a missing or unreadable entry from a stored value.
 * Existence checks and edits go straight to the wrapped instance.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.SharedPreferences

class AnalyticsSafeSharedPreferences(private val instance: SharedPreferences) {

    fun contains(key: String): Boolean = instance.contains(key)

    fun edit(): SharedPreferences.Editor = instance.edit()

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return getValue(key, defValue) { prefs, k, v -> prefs.getBoolean(k, v) }
    }

    fun getFloat(key: String, defValue: Float): Float {
        return getValue(key, defValue) { prefs, k, v -> prefs.getFloat(k, v) }
    }

    fun getInt(key: String, defValue: Int): Int {
        return getValue(key, defValue) { prefs, k, v -> prefs.getInt(k, v) }
    }

    fun getLong(key: String, defValue: Long): Long {
        return getValue(key, defValue) { prefs, k, v -> prefs.getLong(k, v) }
    }

    fun getString(key: String, defValue: String): String {
        // getString may return null, and the elvis falls back to defValue so the non-null return
        // type holds.
        return getValue(key, defValue) { prefs, k, v -> prefs.getString(k, v) ?: v }
    }

    fun optBoolean(key: String): Boolean? {
        return optValue(key) { prefs, k -> prefs.getBoolean(k, false) }
    }

    fun optFloat(key: String): Float? {
        return optValue(key) { prefs, k -> prefs.getFloat(k, 0.0f) }
    }

    fun optInt(key: String): Int? {
        return optValue(key) { prefs, k -> prefs.getInt(k, 0) }
    }

    fun optLong(key: String): Long? {
        return optValue(key) { prefs, k -> prefs.getLong(k, 0L) }
    }

    fun optString(key: String): String? {
        return optValue(key) { prefs, k -> prefs.getString(k, "") }
    }

    // Falls back to defValue when the key is missing or the stored value can't be read
    fun <T> getValue(key: String, defValue: T, call: (SharedPreferences, String, T) -> T) : T {
        return if (instance.contains(key)) {
            try {
                call(instance, key, defValue)
            } catch (ignored: Exception) {
                defValue
            }
        } else defValue
    }

    /**
     * Works like getValue but returns null where it would return a default. The fixed defaults in
     * the opt lambdas are never reached for a present key, because contains is checked first. For
     * example, optBoolean on a key holding an Int throws inside call and yields null, not false.
     */
    fun <T> optValue(key: String, call: (SharedPreferences, String) -> T) : T? {
        return if (instance.contains(key)) {
            try {
                call(instance, key)
            } catch (ignored: Exception) {
               null
            }
        } else null
    }
}
