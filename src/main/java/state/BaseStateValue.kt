package state

import com.ixtafen.pool.PoolEntry

/**
 * Holds a committed value and a pending one. setPending stages it with a priority; updateState
 * commits it, saves it and notifies the entry's observers.
 */
open class BaseStateValue<K, V> {

    var current: V? = null
        private set
    private var pending: V? = null
    private lateinit var _stateValue: PoolEntry<K, V>

    val stateValue: PoolEntry<K, V>
        get() = _stateValue

    open val value: V?
       get() = current

    fun asBoolean() = value as? Boolean
    fun asInteger() = value as? Int
    fun asLong() = value as? Long
    fun asString() = value as? String

    fun copyFrom(vh: BaseStateValue<K, V>) {
        current = vh.current
        pending = vh.pending
    }

    /**
     * Commits the pending value and notifies the observers.
     * Returns false only when the pending value equals the current one.
     */
    fun updateState(): Boolean {
        if (!_stateValue.isEnabled) {
            return true
        }

        val last = pending

        // weight is the priority of the staged value; priority is the level left by the last
        // commit.
        val weight = _stateValue.weight
        val old = current

        val ok: Boolean
        when {
            // A null pending value clears the stored value and sends no notification.
            last == null -> {
                _stateValue.priority = weight
                current = null
                save()
                _stateValue.isEnabled = false
                return true
            }
            // Reached only while the last commit left priority at 100 or below, and the staged
            // weight is under 200. It raises both to 200, so later setPending calls below 200 are
            // dropped.
            _stateValue.priority <= 100 && weight < 200 -> {
                ok = true
            }
            old != last -> {
                ok = false
            }
            else -> {
                _stateValue.priority = weight
                _stateValue.isEnabled = false
                return false
            }
        }

        _stateValue.getEntryCreator()
        _stateValue.priority = weight
        current = last
        pending = last
        save()
        if (ok) {
            _stateValue.observers?.notifyUpdated(_stateValue, last)
            _stateValue.priority = 200
            _stateValue.weight = 200
        } else {
            _stateValue.observers?.notifyChanged(_stateValue, last, old)
        }
        _stateValue.isEnabled = false
        return true
    }

    fun setPending(newValue: V?, priority: Int) {
        // An equal priority replaces the staged value; a lower one is ignored. With weight 200, a
        // value staged at 150 is dropped.
        if (priority < _stateValue.weight) return

        _stateValue.weight = priority
        pending = newValue
        _stateValue.isEnabled = true
    }

    open fun load() {}

    open fun save() {}

    open fun attach(stateValue: PoolEntry<K, V>) {
        this._stateValue = stateValue
    }
}
