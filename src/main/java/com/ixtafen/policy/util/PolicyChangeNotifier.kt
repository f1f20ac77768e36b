/*
 * Keeps a thread-safe set of listeners and runs a given action on each of them.
 */
package com.ixtafen.policy.util

import java.util.concurrent.CopyOnWriteArraySet

open class PolicyChangeNotifier<CALL> : PolicyListenable<CALL> {

    val listeners = CopyOnWriteArraySet<CALL>()

    fun hasListeners() = listeners.isNotEmpty()

    override fun addListener(listener: CALL) {
        listeners.add(listener)
    }

    override fun removeListener(listener: CALL) {
        listeners.remove(listener)
    }

    /**
     * Iterates over a snapshot, so listeners can add or remove themselves during the call; a
     * listener added twice is held once.
     */
    fun notifyListeners(onlyMainThread: Boolean = true, call: CALL.() -> Unit) {
        if (listeners.isEmpty()) return
        for (listener in listeners) {
            call.invoke(listener)
        }
    }
}
