/*
 * Provides static helpers over one private preferences file named by spTag. Reads go through
 * AnalyticsSafeSharedPreferences, so a missing or wrongly typed key yields the caller's default.
 * Writes open an editor on the same file, put one value and save it with apply. Every method
 * reopens the file from the given Context by the same name, so all helpers share one store.
 */
package com.ixtafen.remote_config.shared_preferences

import android.content.Context
import android.content.SharedPreferences

object AnalyticsSharedPreferencesUtil {
    /**
     * This is the file name used by every method here. Changing it points all reads and writes at
     * a different store, which starts empty.
     */
    private const val spTag = "ew_analytics"

    fun getSharePrefer(context: Context): AnalyticsSafeSharedPreferences {
        return AnalyticsSafeSharedPreferences(context.getSharedPreferences(spTag, Context.MODE_PRIVATE))
    }

    fun getSharePreferValue(context: Context, key: String, defaultValue: String): String {
        return getSharePrefer(context).getString(key, defaultValue)
    }

    /**
     * Returns the raw instance, whose getters throw on a type mismatch instead of falling back.
     */
    fun getSimpleSharePrefer(context: Context): SharedPreferences = context.getSharedPreferences(spTag, Context.MODE_PRIVATE)

    fun setSharePreferValue(
        context: Context,
        key: String,
        boolValue: Boolean? = null,
        intValue: Int? = null,
        strValue: String? = null,
        longValue: Long? = null
    ) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()

        // Only the first non-null argument is stored, checked in the order bool, int, string,
        // long. For example, intValue = 3 with strValue = "a" writes only the Int 3. If all are
        // null, nothing is put but apply still runs.
        if (boolValue != null) editor.putBoolean(key, boolValue)
        else if (intValue != null) editor.putInt(key, intValue)
        else if (strValue != null) editor.putString(key, strValue)
        else if (longValue != null) editor.putLong(key, longValue)

        // apply updates memory at once and disk in the background, so an immediate read sees the
        // value even before it is on disk.
        editor.apply()

    }

    fun getSharePreferValue(context: Context, key: String, defaultValue: Int): Int {
        return getSharePrefer(context).getInt(key, defaultValue)
    }

    fun getSharePreferValue(context: Context, key: String, defaultValue: Boolean): Boolean {
        return getSharePrefer(context).getBoolean(key, defaultValue)
    }

    fun getSharePreferValue(context: Context, key: String, defaultValue: Long): Long {
        return getSharePrefer(context).getLong(key, defaultValue)
    }

    /**
     * Each typed setter replaces any earlier value under key, whatever its type. A later read of a
     * different type then gets its default.
     */
    fun setSharePreferValue(context: Context, key: String, value: Boolean) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Int) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Long) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putLong(key, value)
        editor.apply()
    }
}
