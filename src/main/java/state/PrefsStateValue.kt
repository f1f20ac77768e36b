/*
 * Backs a state value with one key in a named SharedPreferences file. load queues the stored
 * value, or else the default provider's value, as the pending value. save writes the committed
 * value back once updateState commits it.
 */
package state

import android.content.Context
import android.content.SharedPreferences
import app.prefs.PrefsManager

class PrefsStateValue(
        private val key: String,
        private val spfName: String,
        private val defaultProvider: (() -> Any)?
): BaseStateValue<String, Any>() {
    companion object

    private val context: Context? = null

    override fun load() {
        // flag 2 marks the value as already loaded
        if (entry.hasFlags(2)) return

        readPref()?.let {
            setPending(it, 200)
        } ?: run {
            // Priority 150 is below a stored value's 200, and setPending drops it if the entry's
            // weight is already above 150.
            defaultProvider?.invoke()?.let { setPending(it, 150) }
        }

        entry.addFlags(2)
    }

    override fun save() {
        val stored = current
        getPrefs()?.edit()?.apply {
            // A null value removes the key; types other than the five listed leave the file
            // unchanged, though apply still runs.
            when (stored) {
                null -> remove(key)
                is Int -> putInt(key, stored)
                is Boolean -> putBoolean(key, stored)
                is Float -> putFloat(key, stored)
                is Long -> putLong(key, stored)
                is String -> putString(key, stored)
                else -> {}
            }
        }?.apply()
    }

    fun readPref(): Any? {
        return getPrefs()?.let {
            if (it.contains(key)) {
                // Reading through all returns the value whatever type it was stored as; a missing
                // key gives null, which makes load fall back to the default.
                it.all[key]
            } else null
        }
    }

    fun getPrefs(): SharedPreferences? {
        return context?.getSharedPreferences(spfName, Context.MODE_PRIVATE)
                ?: PrefsManager.getPreferences(spfName)
    }
}
