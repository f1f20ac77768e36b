package logging

import com.ixtafen.debugger.util.LogHelper
import com.ixtafen.event.EwEventSDK

/**
 * Holds the optional LogHelper; while it is null, every call here does nothing.
 */
object AppLogger {

    var logger: LogHelper? = null

    /**
     * Returns this only when logger is set and its getI() is non-null, so callers can chain with
     * ?. and skip the whole call otherwise.
     */
    fun ifReady(): AppLogger? {
        return if (logger?.getI() != null) {
            this
        } else {
            null
        }
    }

    fun info(msg: String, vararg outs: Any?) {
        logger?.info(msg, *outs)
    }

    /** The platforms in a sum of EventPlatform values, e.g. 5 gives "[FIREBASE, YIFAN]". */
    fun formatPlatforms(mask: Int) = EwEventSDK.EventPlatform.values().filter { mask and it.value != 0 }.toString()
}
