/*
 * Loads the value on its first read by calling the loader with StatePool.getApplication(), then
 * returns the cached result on later reads. With no loader, the value passed to the constructor is
 * returned instead. The committed value from the base class is not read.
 */
package state

import android.content.Context
import com.ixtafen.pool.PoolEntry
import com.ixtafen.pool.StatePool

class LazyStateValue<K, V>(
    private val loader: ((Context?) -> V)?,
    value: V?
): BaseStateValue<K, V>() {

    constructor(loadValue: (Context?) -> V) : this(loadValue, null)

    private var cached = value
    private var loaded = false

    override val value: V?
        get() {
            if (!loaded) {
                loader?.let { cached = it(StatePool.getApplication()) }
                loaded = true
            }
            return cached
        }

    override fun attach(entry: PoolEntry<K, V>) {
        super.attach(entry)
        // FLAG_DISABLE is set on every entry this class attaches to.
        entry.addFlags(PoolEntry.FLAG_DISABLE)
    }
}
