/*
 * Tracks total usage time in seconds, stored as an Int under "useTime" in the default preferences
 * file. While the "foreground" flag is true, reads add the seconds since "resumeTime" to the
 * committed count. reportTime folds that sum into the committed value through setPending and
 * updateState, and updateState also saves it.
 */
package state

import app.prefs.PrefsManager
import com.ixtafen.pool.PoolEntry
import com.ixtafen.pool.StatePool

object UseTimeStateValue: BaseStateValue<String, Any>() {

    override val value: Any?
        get() {
            return if (StatePool.getBoolean("foreground", true)) {
                getForegroundSeconds()
            } else {
                super.value
            }
        }

    override fun load() {
        // flag 2 marks the value as already loaded
        if (entry.hasFlags(2)) return

        PrefsManager.getPreferences(PrefsManager.defaultSpName)?.run {
            if (contains("useTime")) {
                when (val stored = all["useTime"]) {
                    is Long -> {
                        // A Long is taken as milliseconds and narrowed to whole seconds, so 90,500
                        // becomes 90; stored values of any other type are ignored.
                        setPending((stored / 1000L).toInt(), 400)
                    }
                    is Int -> {
                        setPending(stored, 400)
                    }
                }
            }
        }

        entry.addFlags(2)
    }

    override fun save() {
        PrefsManager.getPreferences(PrefsManager.defaultSpName)?.edit()?.run {
            putInt("useTime", current as? Int ?: 0)
        }?.apply()
    }

    override fun attach(entry: PoolEntry<String, Any>) {
        super.attach(entry)
        entry.addFlags(PoolEntry.FLAG_ENABLE)
    }

    fun reportTime() {
        setPending(getForegroundSeconds(), 400)
        updateState()
    }

    // stored seconds plus the seconds since the last resume
    fun getForegroundSeconds(): Int {
        // Example: a committed 120 and a resumeTime 7,800 ms ago give 127; with no resumeTime
        // stored, the gap is about 0.
        return (current as? Int ?: 0) +
                ((System.currentTimeMillis()
                        - StatePool.getLong("resumeTime", System.currentTimeMillis())
                ) / 1000).toInt()
    }
}
