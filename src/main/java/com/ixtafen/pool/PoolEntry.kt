/*
 * Wraps one keyed value whose storage and update logic live in a replaceable BaseStateValue
 * handler. The entry stages values with a priority and tells the handler when to apply, load or
 * save them. The observer list is created on the first addObserver. Flag bits can lock the enabled
 * state and record that a proxy was forced in.
 */
package com.ixtafen.pool

import observer.PlainObserverList
import observer.StateObservers
import renvotix.PoolEventListener
import state.BaseStateValue

class PoolEntry<K, V>(val key: K, proxyHandler: BaseStateValue<K, V>) {

    var observers: StateObservers<K, V>? = null
        private set
    private var flags: Int = 0
    var isEnabled = true
        set(value) {
            // FLAG_DISABLE keeps the entry off and FLAG_ENABLE keeps it on, so a set toward the
            // other state is silently ignored.
            if (value && hasFlags(FLAG_DISABLE)) {
                return
            }
            if (!value && hasFlags(FLAG_ENABLE)) {
                return
            }
            field = value
        }
    var priority = 0
    var weight = 0
    var handler: BaseStateValue<K, V>

    init {
        handler = proxyHandler
        proxyHandler.attach(this)
    }

    fun setProxy(proxy: BaseStateValue<K, V>) {
        // The new proxy copies the old handler's state before it replaces and attaches to it, and
        // FLAG_FORCE records the swap.
        proxy.copyFrom(handler)
        handler = proxy
        proxy.attach(this)
        addFlags(FLAG_FORCE)
    }

    fun commitAndNotify(notifyIfUnchanged: Boolean = false) {
        // Saving and the loaded notification happen only when notifyIfUnchanged is true and
        // updateState reports no change. With the default false, only updateState runs.
        val updated = handler.updateState()
        if (!updated && notifyIfUnchanged) {
            handler.save()
            val v = getValue()
            if (v != null) {
                observers?.notifyLoaded(this, v)
            }
        }
    }

    fun addObserver(observer: PoolEventListener<K, V>) {
        var list = observers
        if (list == null) {
            list = StateObservers()
            observers = list
        }
        list.add(observer)
    }

    fun addFlags(flags: Int) {
        this.flags = this.flags or flags
    }

    fun getBoolean(): Boolean? = handler.asBoolean()

    fun getEntryCreator(): PlainObserverList<K, V>? {
        return null
    }

    fun getInteger(): Int? {
        return handler.asInteger()
    }

    fun getLong(): Long? {
        return handler.asLong()
    }

    fun getString(): String? {
        return handler.asString()
    }

    fun getValue(): V? {
        return handler.value
    }

    fun hasFlags(mask: Int): Boolean {
        // True only when every bit in mask is set. With flags 1, mask 5 (FORCE plus ENABLE) gives
        // false.
        return (mask and flags) == mask
    }

    fun invalidate() {
        handler.load()
    }

    fun lacksFlags(mask: Int): Boolean {
        // True only when no bit of mask is set. With flags 1, mask 5 gives false and mask 12 gives
        // true.
        return (mask and flags) == 0
    }

    fun putValue(value: V) {
        // Applied at once, unlike putValueWithPriority with commit false.
        handler.setPending(value, 400)
        handler.updateState()
    }

    /**
     * Starts the entry over with the given value, whatever priority earlier values were staged at;
     * null clears it.
     */
    fun reset(value: V?) {
        priority = 0
        weight = 0
        handler.setPending(value, 0)
        handler.updateState()
    }

    fun putValueWithPriority(value: V, priority: Int, commit: Boolean) {
        // With commit false, the value waits for a later updateState, such as the one ObjectPool
        // runs on commit.
        handler.setPending(value, priority)
        if (commit) {
            handler.updateState()
        }
    }

    companion object {
        const val FLAG_DISABLE = 8
        const val FLAG_ENABLE = 4
        const val FLAG_FORCE = 1
    }
}
