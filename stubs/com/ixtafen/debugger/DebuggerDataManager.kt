// Stand-in for the debugger library's data manager (the maker's, not served): it keeps the groups
// of rows that the app registers by name, and the store that rows keep their values in. No screen
// shows them.
package com.ixtafen.debugger

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.debugger.item.Group
import java.util.concurrent.ConcurrentHashMap

object DebuggerDataManager {
    /** Whether the debugger is on: the app builds its groups only then. */
    @JvmStatic
    var enable = true

    private val groups = ConcurrentHashMap<String, Group>()

    @JvmStatic
    operator fun get(name: String): Group? = groups[name]

    @JvmStatic
    operator fun set(name: String, group: Group) {
        groups[name] = group
    }

    /** The running application's "debugger_info" preferences, or null before it runs. */
    internal fun store(): SharedPreferences? = try {
        (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?)
            ?.getSharedPreferences("debugger_info", Context.MODE_PRIVATE)
    } catch (e: ReflectiveOperationException) {
        null
    }
}
