/*
 * Mutable generic key/value pair whose key and value both default to null.
 */
package config

data class Entry<K, V>(
        var key: K? = null,
        var value: V? = null
)
