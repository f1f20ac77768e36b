/*
 * Passes pool entry events to every registered PoolEventListener while holding the list's lock.
 * Each notify method maps to one listener callback: notifyChanged to onReplaced, notifyUpdated to
 * onAcquired and notifyLoaded to onReleased.
 */
package observer

import com.ixtafen.pool.PoolEntry
import renvotix.PoolEventListener

class StateObservers<K, V> : ObserverList<PoolEventListener<K, V>>() {

    fun notifyChanged(target: PoolEntry<K, V>, newValue: V?, oldValue: V?) {
        synchronized(mObservers) {
            for (listener in mObservers) {
                // Arguments go to the listener as old then new, the reverse of this method's
                // parameter order.
                listener.onReplaced(target, oldValue, newValue)
            }
        }
    }

    fun notifyUpdated(target: PoolEntry<K, V>, value: V?) {
        synchronized(mObservers) {
            for (listener in mObservers) {
                listener.onAcquired(target, value)
            }
        }
    }

    fun notifyLoaded(target: PoolEntry<K, V>, value: V?) {
        synchronized(mObservers) {
            for (listener in mObservers) {
                listener.onReleased(target, value)
            }
        }
    }
}
