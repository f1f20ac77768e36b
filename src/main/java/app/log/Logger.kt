/*
 * Forwards error messages to a settable log helper and drops them while no helper is set.
 */
package app.log

import com.ixtafen.debugger.util.LogHelper

object Logger {
    var logHelper: LogHelper? = null

    fun logError(msg: String, vararg outs: Any?) {
        logHelper?.error(msg, *outs)
    }
}
