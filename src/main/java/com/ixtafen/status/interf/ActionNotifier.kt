/*
 * Keeps a duplicate-free set of listeners and runs a supplied call on each of them.
 */
package com.ixtafen.status.interf

class ActionNotifier<CALL> {

    private val listeners = HashSet<CALL>()

    private fun hasListeners() = listeners.isNotEmpty()

    fun addListener(listener: CALL) {
        listeners.add(listener)
    }

    fun notifyListeners(call: CALL.() -> Unit) {
        if (hasListeners()) {
            val copySet = HashSet<CALL>()
            copySet.addAll(listeners)
            copySet.forEach {
                // A listener removed by an earlier call in the same pass is skipped, and one added
                // during the pass waits for the next pass.
                if (listeners.contains(it)) {
                    call(it)
                }
            }
        }
    }

    fun removeListener(listener: CALL) {
        listeners.remove(listener)
    }

}
