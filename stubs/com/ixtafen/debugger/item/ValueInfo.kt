// Stand-in for the debugger library's value row (the maker's, not served): a value that is kept
// under its key in the debugger's store, so that it outlives the process; parse reads typed text.
package com.ixtafen.debugger.item

import android.view.View
import com.ixtafen.debugger.DebuggerDataManager

open class ValueInfo<T>(
    val title: String,
    default: T,
    private val parse: (String) -> T,
    val key: String,
    click: ((View) -> Unit)?
) : RecyclerItem(click) {

    var value: T = load() ?: default
        set(value) {
            field = value
            DebuggerDataManager.store()?.edit()?.apply {
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Float -> putFloat(key, value)
                    else -> putString(key, value.toString())
                }
            }?.apply()
        }

    @Suppress("UNCHECKED_CAST")
    private fun load(): T? = when (val stored = DebuggerDataManager.store()?.all?.get(key)) {
        null -> null
        is String -> parse(stored)
        else -> stored as T
    }
}
