/*
 * Asks each registered finder function in turn for a key's state while holding the list's lock,
 * and returns the first non-null result, or null if none gives one.
 */
package observer

import state.BaseStateValue

class KeyedStateFinder<K, V>: ObserverList<(K) -> BaseStateValue<K, V>?>() {

    fun findState(key: K): BaseStateValue<K, V>? {
        synchronized(mObservers) {
            for (finder in mObservers) {
                finder(key)?.let {
                    return it
                }
            }
        }
        return null
    }
}
