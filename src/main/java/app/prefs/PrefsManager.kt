/*
 * Routes preference reads and writes through StatePool entries, and caches SharedPreferences
 * instances in the pool under their file name. openEntry builds the pool key and may attach a
 * PrefsStateValue proxy. It then invalidates the entry, optionally seeds a value at priority 100
 * and optionally commits it. The typed getters seed their default and commit. The writers open
 * without a seed and without committing, then call putValue.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.pool.PoolEntry
import com.ixtafen.pool.StatePool
import state.PrefsStateValue

/**
 * 偏好设置管理器
 * 基于StatePool提供统一的偏好设置存取能力
 */
object PrefsManager {
    /**
     * 默认的偏好设置文件名
     */
    var defaultSpName: String = "sp_ixtafen"

    /**
     * 获取偏好设置实例, 如果不存在则尝试从Application中获取, 获取成功则自动添加到StatePool中
     */
    @JvmStatic
    fun getPreferences(spfName: String = defaultSpName): SharedPreferences? {
        // A pooled value that is not a SharedPreferences is treated as absent, so the file is
        // reopened from the application and cached again.
        return StatePool.getValue(spfName).run {
            this as? SharedPreferences
        } ?: StatePool.getApplication()?.run {
            getSharedPreferences(spfName, Context.MODE_PRIVATE)
                ?.also {
                    StatePool.setValue(spfName, it)
                }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun openEntry(
        key: String,
        value: Any?,
        spfName: String,
        commit: Boolean
    ): PoolEntry<String, Any> {
        val poolKey = buildKey(key, spfName)
        val entry = StatePool.getEntry(poolKey, false)

        // The preference-backed proxy is attached only when the entry lacks FLAG_FORCE.
        if (entry.lacksFlags(PoolEntry.FLAG_FORCE)) {
            entry.setProxy(PrefsStateValue(key, spfName, null))
        }

        entry.invalidate()
        if (value != null) {
            // A null value puts nothing, so getString never seeds the entry.
            entry.putValueWithPriority(value, 100, false)
        }

        if (commit) {
            entry.commitAndNotify()
        }

        return entry as PoolEntry<String, Any>
    }

    @JvmStatic
    fun getBoolean(key: String, default: Boolean = false, spfName: String = defaultSpName): Boolean {
        // The default is seeded into the entry and is also returned whenever the entry yields
        // null.
        return getEntry(key, default, spfName).getBoolean() ?: default
    }

    @JvmStatic
    fun getInt(key: String, default: Int = 0, spfName: String = defaultSpName): Int {
        return getEntry(key, default, spfName).getInteger() ?: default
    }

    @JvmStatic
    fun getLong(key: String, default: Long = 0, spfName: String = defaultSpName): Long {
        return getEntry(key, default, spfName).getLong() ?: default
    }

    @JvmStatic
    fun getString(key: String, spfName: String): String? {
        return getEntry(key, null, spfName).getString()
    }

    @JvmStatic
    fun getEntry(key: String, value: Any?, spfName: String): PoolEntry<String, Any> {
        return openEntry(key, value, spfName, true)
    }

    @JvmStatic
    fun putValue(key: String, value: Any) {
        // Opens the entry in the default file without a seed or commit, so putValue alone sets the
        // new value.
        openEntry(key, null, defaultSpName, false).putValue(value)
    }

    @JvmStatic
    fun putValueIn(key: String, value: Any, spfName: String) {
        openEntry(key, null, spfName, false).putValue(value)
    }

    /**
     * Keys in the default file stay bare, while other files get a prefix. For example, key "a" in
     * file "x" becomes "x-a", which keeps equal keys from different files apart in the pool.
     */
    fun buildKey(key: String, spfName: String): String = when (spfName) {
        defaultSpName -> key
        else -> "$spfName-$key"
    }
}
