/*
 * Adds typed reads and change-reporting writes on top of raw storage that subclasses supply. A
 * typed read registers the key with StatusFlag, then casts the stored value, giving null when the
 * value is missing or of another type. A typed write stores a value only when it differs from the
 * old one, and reports the change to EwTriggerSDK before storing it.
 */
package com.ixtafen.status.imp

import com.ixtafen.status.EwTriggerSDK
import com.ixtafen.status.util.StatusFlag

abstract class StatusPool {

    fun getString(key: String): String? {
        StatusFlag.create(key)
        return getValue(key) as? String
    }

    fun getInt(key: String): Int? {
        StatusFlag.create(key)
        return getValue(key) as? Int
    }

    fun getLong(key: String): Long? {
        StatusFlag.create(key)
        return getValue(key) as? Long
    }

    fun getFloat(key: String): Float? {
        StatusFlag.create(key)
        return getValue(key) as? Float
    }

    fun getBoolean(key: String): Boolean? {
        StatusFlag.create(key)
        return getValue(key) as? Boolean
    }

    private inline fun <reified T> get(key: String): T? {
        StatusFlag.create(key)
        return getValue(key) as? T
    }

    /**
     * The old value comes through the typed getter, so writing Int 5 over a stored String counts
     * as a change whose old value is null.
     */
    private fun <T> set(key: String, value: T, get: (String) -> T?) {
        val oldValue = get(key)
        if (value != oldValue) {
            EwTriggerSDK.triggerStatusChange(key, value as Any, oldValue, this)
            setValue(key, value)
        }
    }

    abstract fun remove(key: String)

    abstract fun getValue(key: String): Any?

    internal abstract fun <T> setValue(key: String, value: T)

    operator fun set(key: String, value: String) { set(key, value, ::getString) }

    fun set(key: String, value: Int) { set(key, value, ::getInt) }

    fun set(key: String, value: Long) { set(key, value, ::getLong) }

    fun set(key: String, value: Float) { set(key, value, ::getFloat) }

    fun set(key: String, value: Boolean) { set(key, value, ::getBoolean) }

    abstract fun clear()

}
