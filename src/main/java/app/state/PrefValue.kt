/*
 * Keeps one typed value backed by a SharedPreferences key, supporting Int, Boolean, Float, Long,
 * String, JSONObject and JSONArray. The first getValue loads it. If the key is missing, the
 * constructor value or defaultProvider's result is written. Otherwise the stored value is read,
 * with the current value's type choosing the getter. setValue writes through and marks the value
 * loaded. After that, reads return the cached value without touching preferences.
 */
package app.state

import android.content.Context
import com.ixtafen.policy.util.SharedPreferencesUtil
import org.json.JSONArray
import org.json.JSONObject

class PrefValue<T : Any>(
    private val context: Context,
    private val prefKey: String,
    private var value: T,
    private val defaultProvider: (() -> T)? = null
) {

    /**
     * Becomes true after the first load or write; after that, loadOrInit returns its argument
     * unchanged.
     */
    private var loaded: Boolean = false

    private fun loadOrInit(defaultValue: T): T {
        var current = defaultValue
        if (!loaded) {
            val sp = SharedPreferencesUtil.getSimpleSharePrefer(context)
            if (!sp.contains(prefKey)) {
                // defaultProvider is consulted only when the key is missing, and its result
                // replaces the constructor value for that first write.
                defaultProvider
                    ?.let { it() }
                    ?.also { current = it }

                sp.edit().run {
                    when (current) {
                        is Int -> {
                            putInt(prefKey, current as Int)
                        }

                        is Boolean -> {
                            putBoolean(prefKey, current as Boolean)
                        }

                        is Float -> {
                            putFloat(prefKey, current as Float)
                        }

                        is Long -> {
                            putLong(prefKey, current as Long)
                        }

                        is String -> {
                            putString(prefKey, current as String)
                        }

                        is JSONObject, is JSONArray -> {
                            putString(prefKey, current.toString())
                        }
                    }
                    apply()
                }
            } else {
                @Suppress("UNCHECKED_CAST")
                current = when (current) {
                    is Int -> {
                        sp.getInt(prefKey, 0)
                    }

                    is Boolean -> {
                        sp.getBoolean(prefKey, true)
                    }

                    is Float -> {
                        sp.getFloat(prefKey, 0f)
                    }

                    is Long -> {
                        sp.getLong(prefKey, 0)
                    }

                    is String -> {
                        sp.getString(prefKey, "")
                    }

                    is JSONObject -> {
                        JSONObject(sp.getString(prefKey, ""))
                    }

                    is JSONArray -> {
                        JSONArray(sp.getString(prefKey, ""))
                    }

                    else -> current
                } as T
            }
            loaded = true
        }
        return current
    }

    fun getValue(): T {
        // Before the first load, value is the constructor value and serves only as a type hint and
        // fallback.
        val current = loadOrInit(value)
        if (current != value) {
            value = current
        }
        return value
    }

    fun setValue(newValue: T) {
        // Equal values are skipped only once loaded, so the first setValue always persists even if
        // it matches the constructor value.
        if (newValue == value && loaded) return
        loaded = true

        SharedPreferencesUtil.getSimpleSharePrefer(context).edit().run {
            when (newValue) {
                is Int -> {
                    putInt(prefKey, newValue)
                }

                is Boolean -> {
                    putBoolean(prefKey, newValue)
                }

                is Float -> {
                    putFloat(prefKey, newValue)
                }

                is Long -> {
                    putLong(prefKey, newValue)
                }

                is String -> {
                    putString(prefKey, newValue)
                }

                is JSONObject -> {
                    putString(prefKey, newValue.toString())
                }

                is JSONArray -> {
                    putString(prefKey, newValue.toString())
                }
            }
            apply()
        }
        value = newValue
    }
}
