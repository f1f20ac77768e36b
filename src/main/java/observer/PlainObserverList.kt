/*
 * Observer list that holds entries of any type; K and V constrain nothing.
 */
package observer

class PlainObserverList<K, V> : ObserverList<Any>()
