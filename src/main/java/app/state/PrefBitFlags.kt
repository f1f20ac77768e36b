/*
 * Persists a Long of flags through PrefValue, using spName as the preference key. As a result,
 * every instance built with the same key shares the same bits.
 */
package app.state

import android.content.Context

/**
 * 基于SharedPreferences存储的BitFlags
 */
class PrefBitFlags(
    context: Context,
    spName: String,
    defVal: Long = 0L
) : BitFlags<Long> {

    private val store: PrefValue<Long> = PrefValue(context, spName, defVal)

    override fun hasState(state: Long, onHit: (() -> Unit)?): Boolean = hasFlag(state, onHit)

    fun addFlag(flag: Long) {
        // Re-adding a flag that is already set writes nothing, because the loaded PrefValue skips
        // equal values.
        store.setValue(store.getValue() or flag)
    }

    fun hasFlag(flag: Long, onHit: (() -> Unit)?): Boolean {
        return (store.getValue() and flag == flag).also {
            when {
                it && onHit != null -> onHit()
            }
        }
    }

    fun addFlagIfAbsent(flag: Long, onHit: (() -> Boolean)?): Boolean {
        // Returns true when no bit of the mask is set. For example, mask 4 on stored 3 gives 0, so
        // it is absent. The flag is added only if onHit exists and returns true.
        return (store.getValue() and flag == 0L).also {
            when {
                it && onHit != null && onHit() -> addFlag(flag)
            }
        }
    }

    override fun value(): Long {
        return store.getValue()
    }
}
