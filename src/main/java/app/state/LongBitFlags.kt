/*
 * Keeps flags in an in-memory Long; restoreState copies the raw bits of any other BitFlags<Long>.
 */
package app.state

/**
 * 纯内存存储的BitFlags, 非线程安全
 */
class LongBitFlags : BitFlags<Long> {
    var bits: Long = 0

    override fun hasState(state: Long, onHit: (() -> Unit)?): Boolean {
        return hasFlag(state, onHit)
    }

    fun hasFlag(flag: Long, onHit: (() -> Unit)?): Boolean {
        // Every bit of the mask must be set, so a mask of 0 always matches and runs onHit.
        return (bits and flag == flag).also {
            when {
                it && onHit != null -> onHit()
            }
        }
    }

    fun restoreState(state: BitFlags<Long>) {
        bits = state.value()
    }

    override fun value(): Long = bits
}
