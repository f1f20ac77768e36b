/*
 * Computes the value on every read by calling the supplied function with
 * StatePool.getApplication(), ignoring the committed value; attaching sets FLAG_ENABLE on the
 * entry.
 */
package state

import android.content.Context
import com.ixtafen.pool.PoolEntry
import com.ixtafen.pool.StatePool

class ComputedStateValue<K, V>(
    private val getValue: ((Context?) -> V?)
): BaseStateValue<K, V>() {

    override fun attach(entry: PoolEntry<K, V>) {
        super.attach(entry)
        entry.addFlags(PoolEntry.FLAG_ENABLE)
    }

    override val value: V?
        get() {
            return getValue(StatePool.getApplication())
        }
}
