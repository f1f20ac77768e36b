/*
 * Holds one PoolEntry per key in a concurrent map and builds it on first request, using the
 * registered creators when they supply a handler and createProxy otherwise. Reads, puts and
 * lookups all go through obtainEntry. A commit calls load and then updateState on the entry's
 * handler.
 */
package com.ixtafen.pool

import observer.KeyedStateFinder
import state.BaseStateValue
import java.util.concurrent.ConcurrentHashMap

open class ObjectPool<K, V> {

    private val entries: ConcurrentHashMap<K, PoolEntry<K, V>> = ConcurrentHashMap()
    private var creators: KeyedStateFinder<K, V>? = null

    fun obtainEntry(key: K, defaultValue: V?, commit: Boolean): PoolEntry<K, V> {
        var entry = entries[key]
        if (entry == null) {
            val newHandler = creators?.findState(key) ?: createProxy(key)

            entry = PoolEntry(key, newHandler)
            if (defaultValue != null) {
                // The default is only staged at priority 100 here and is not applied yet.
                entry.putValueWithPriority(defaultValue, 100, false)
            }

            // If two threads create the same key, putIfAbsent keeps whichever entry was stored
            // first, so both callers get that same entry.
            entry = entries.putIfAbsent(key, entry) ?: entry
        }
        if (commit) {
            entry.invalidate()
            entry.commitAndNotify()
        }
        return entry
    }

    fun addCreator(creator: Function1<K, BaseStateValue<K, V>?>) {
        var creators = creators
        if (creators == null) {
            creators = KeyedStateFinder()
            this.creators = creators
        }
        creators.add(creator)

    }

    fun getEntry(key: K, commit: Boolean = false): PoolEntry<K, V> {
        return obtainEntry(key, null, commit)
    }

    fun getValue(key: K): V? {
        return getEntry(key, true).getValue()
    }

    open fun createProxy(key: K): BaseStateValue<K, V> {
        return BaseStateValue<K, V>()
    }

    fun putEntry(key: K, value: V): PoolEntry<K, V> {
        return obtainEntry(key, value, true)
    }

    fun setValue(key: K, value: V) {
        getEntry(key).putValue(value)
    }
}
