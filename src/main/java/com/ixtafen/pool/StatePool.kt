/*
 * Global string-keyed pool that builds special handlers for useTime, sessionTime and useDays and
 * plain state values for other keys. It holds the application only weakly. The typed getters seed
 * a default and then read back the committed value.
 */
package com.ixtafen.pool

import android.app.Application
import app.prefs.PrefsManager
import boottime.BootClock
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic
import state.BaseStateValue
import state.ForegroundTime
import state.ComputedStateValue
import state.UseTimeStateValue

object StatePool : ObjectPool<String, Any>() {
    val intPool = ObjectPool<Int, Any>()
    val longPool = ObjectPool<Long, Any>()
    var applicationRef: WeakReference<Application?>? = null

    override fun createProxy(key: String): BaseStateValue<String, Any> {
        return when (key) {
            "useTime" -> UseTimeStateValue
            "sessionTime" -> ForegroundTime
            "useDays" -> ComputedStateValue {
                getApplication()?.let {
                    val today = BootClock.getCurrentDay(it)
                    val firstDate = PrefsManager.getInt("first_date")
                    // The first day counts as 1, so first_date 100 and today 102 give 3. The
                    // result is null until a first date is stored.
                    if (firstDate != 0) today - firstDate + 1
                    else null
                }
            }
            else -> super.createProxy(key)
        }
    }

    fun getApplication(): Application? = applicationRef?.get()

    @JvmStatic
    fun getBoolean(key: String, default: Boolean = false): Boolean {
        // putEntry stages the default at priority 100 and commits it, and a null read falls back
        // to the default.
        val entry = putEntry(key, default)
        return entry.getBoolean() ?: default
    }

    @JvmStatic
    fun getLong(key: String, default: Long = 0): Long {
        val entry = putEntry(key, default)
        return entry.getLong() ?: default
    }

}
