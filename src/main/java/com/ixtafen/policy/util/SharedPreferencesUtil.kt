/*
 * Reads and writes the private ew_policy preferences file through typed overloads. Reads go
 * through PolicySafeSharedPreferences, and getSimpleSharePrefer gives raw access. Every write
 * edits the raw file and commits with apply, which updates memory at once and writes to disk in
 * the background. Each call looks the file up by name, so all helpers see the same data.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.remote_config.shared_preferences.AnalyticsSafeSharedPreferences

typealias PolicySafeSharedPreferences = AnalyticsSafeSharedPreferences

object SharedPreferencesUtil {
    private const val spTag = "ew_policy"

    fun getSharePrefer(context: Context): PolicySafeSharedPreferences =
        PolicySafeSharedPreferences(context.getSharedPreferences(spTag, Context.MODE_PRIVATE))

    /**
     * The overload is chosen by the static type of defaultValue.
     */
    fun getSharePreferValue(context: Context, key: String, defaultValue: String): String =
        getSharePrefer(context).getString(key, defaultValue)

    fun getSharePreferValue(context: Context, key: String, defaultValue: Int): Int =
        getSharePrefer(context).getInt(key, defaultValue)

    fun getSharePreferValue(context: Context, key: String, defaultValue: Boolean): Boolean =
        getSharePrefer(context).getBoolean(key, defaultValue)

    fun getSharePreferValue(context: Context, key: String, defaultValue: Long): Long =
        getSharePrefer(context).getLong(key, defaultValue)

    fun getSimpleSharePrefer(context: Context): SharedPreferences =
        context.getSharedPreferences(spTag, Context.MODE_PRIVATE)

    fun setSharePreferValue(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Int) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Boolean) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Long) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * Stores only the first non-null value in the order boolean, int, string, long, so intValue =
     * 3 passed with strValue stores just the int 3. If every value is null, apply commits an empty
     * edit and nothing changes.
     */
    fun setSharePreferValue(
        context: Context,
        key: String,
        boolValue: Boolean? = null,
        intValue: Int? = null,
        strValue: String? = null,
        longValue: Long? = null
    ) {
        val editor = context.getSharedPreferences(spTag, Context.MODE_PRIVATE).edit()
        when {
            boolValue != null -> editor.putBoolean(key, boolValue)
            intValue != null -> editor.putInt(key, intValue)
            strValue != null -> editor.putString(key, strValue)
            longValue != null -> editor.putLong(key, longValue)
        }
        editor.apply()
    }
}
