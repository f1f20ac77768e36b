package state

import com.ixtafen.pool.PoolEntry
import com.ixtafen.pool.StatePool

object ForegroundTime: BaseStateValue<String, Any>() {

    override val value: Any?
        get() {
            // While "foreground" is true (and when it is absent), reads return live seconds
            // instead of the committed value.
            return if (StatePool.getBoolean("foreground", true)) {
                getForegroundSeconds()
            } else {
                super.value
            }
        }

    override fun attach(entry: PoolEntry<String, Any>) {
        super.attach(entry)
        entry.addFlags(PoolEntry.FLAG_ENABLE)
    }

    fun reportTime() {
        setPending(getForegroundSeconds(), 400)
        updateState()
    }

    // stored seconds plus the seconds since the last resume
    fun getForegroundSeconds(): Int {
        // The millisecond gap is divided and then narrowed to Int, so 5,500 ms adds 5 seconds.
        return (current as? Int ?: 0) +
                ((System.currentTimeMillis()
                        - StatePool.getLong("resumeTime", System.currentTimeMillis())
                ) / 1000).toInt()
    }
}
