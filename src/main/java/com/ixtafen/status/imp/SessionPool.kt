/*
 * Keeps status values in a plain in-memory HashMap that serves as the raw storage behind
 * StatusPool's typed reads and change-reporting writes, so nothing outlasts the process.
 */
package com.ixtafen.status.imp

import java.util.HashMap

class SessionPool : StatusPool() {

    private val map = HashMap<String, Any>()

    override fun clear() {
        map.clear()
    }

    override fun getValue(key: String): Any? {
        return map[key]
    }

    override fun <T> setValue(key: String, value: T) {
        map[key] = value as Any
    }

    override fun remove(key: String) {
        map.remove(key)
    }

}
