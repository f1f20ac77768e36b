/*
 * Holds a committed value and a pending one for a pool entry, and uses the entry's weight and
 * priority to decide how a pending value is committed. Callers attach an entry first, queue a
 * value with setPending, which enables the entry, and then call updateState, which commits the
 * value, calls save, notifies the entry's observers and disables the entry again. Subclasses
 * override value, load, save and attach.
 */
package state

import com.ixtafen.pool.PoolEntry

open class BaseStateValue<K, V> {

    var current: V? = null
        private set
    private var pending: V? = null
    /**
     * Set only by attach; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var _entry: PoolEntry<K, V>

    val entry: PoolEntry<K, V>
        get() = _entry

    open val value: V?
       get() = current

    fun asBoolean() = value as? Boolean
    fun asInteger() = value as? Int
    fun asLong() = value as? Long
    fun asString() = value as? String

    fun copyFrom(other: BaseStateValue<K, V>) {
        current = other.current
        pending = other.pending
    }

    /**
     * Commits the pending value and notifies the observers.
     * Returns false only when the pending value equals the current one.
     */
    fun updateState(): Boolean {
        if (!_entry.isEnabled) {
            return true
        }

        val last = pending

        val weight = _entry.weight
        val old = current

        val ok: Boolean
        // Example: after setPending(x, 150) on an entry with priority 100 and weight 100, the
        // second branch applies, observers get notifyUpdated, and priority and weight both end at
        // 200.
        when {
            // A null pending value clears current and saves it without notifying any observer.
            last == null -> {
                _entry.priority = weight
                current = null
                save()
                _entry.isEnabled = false
                return true
            }
            _entry.priority <= 100 && weight < 200 -> {
                ok = true
            }
            old != last -> {
                ok = false
            }
            else -> {
                _entry.priority = weight
                _entry.isEnabled = false
                return false
            }
        }

        _entry.getEntryCreator()
        _entry.priority = weight
        current = last
        pending = last
        save()
        if (ok) {
            _entry.observers?.notifyUpdated(_entry, last)
            _entry.priority = 200
            _entry.weight = 200
        } else {
            _entry.observers?.notifyChanged(_entry, last, old)
        }
        _entry.isEnabled = false
        return true
    }

    fun setPending(newValue: V?, priority: Int) {
        // A priority equal to the current weight still replaces the pending value; only a lower
        // one is dropped.
        if (priority < _entry.weight) return

        _entry.weight = priority
        pending = newValue
        _entry.isEnabled = true
    }

    open fun load() {}

    open fun save() {}

    open fun attach(entry: PoolEntry<K, V>) {
        this._entry = entry
    }
}
