// Stand-in for the debugger library's log helper (the maker's, not served): it writes to Android's
// log under its tag; info lines only while its debug switch is on, errors always.
package com.ixtafen.debugger.util

import android.util.Log
import com.ixtafen.debugger.item.BoolValueInfo

class LogHelper(val tag: String, title: String) {
    val debugSwitch = BoolValueInfo("$title log", false, "log_$tag")

    /** This helper while its info lines are on, else null. */
    fun getI(): LogHelper? = if (debugSwitch.value) this else null

    fun info(msg: String, vararg outs: Any?) {
        getI()?.let { Log.i(tag, line(msg, outs)) }
    }

    fun error(msg: String, vararg outs: Any?) {
        Log.e(tag, line(msg, outs))
    }

    private fun line(msg: String, outs: Array<out Any?>) = (listOf(msg) + outs).joinToString(" ")
}
