package com.ixtafen.policy.state

import app.state.BitFlags
import app.state.LongBitFlags
import app.state.PrefBitFlags

/**
 * The policy flags of this process, held in memory and written through to the preferences once a
 * store is attached.
 */
class PolicyStaticState : BitFlags<Long> {
    private val flags = LongBitFlags()
    private var store: PrefBitFlags? = null

    /**
     * Flags added before the store was attached are kept in it too.
     */
    fun attachStore(store: PrefBitFlags) {
        store.addFlag(flags.bits)
        flags.restoreState(store)
        this.store = store
    }

    fun addFlag(flag: Long) {
        flags.bits = flags.bits or flag
        store?.addFlag(flag)
    }

    override fun hasState(state: Long, onHit: (() -> Unit)?) = flags.hasFlag(state, onHit)

    override fun value() = flags.value()
}
