package renvotix

import com.ixtafen.pool.PoolEntry

/**
 * 对象池事件监听器接口
 *
 * @param K 键的类型
 * @param V 值的类型
 * @see PoolEntry
 */
interface PoolEventListener<K, V> {
    /**
     * 当对象从对象池中被获取时调用，默认空操作
     *
     * @param target 目标条目
     * @param value 获取的值
     */
    fun onAcquired(target: PoolEntry<K, V>, value: V?) {
    }

    /**
     * 当对象被释放回对象池时调用，默认空操作
     *
     * @param target 目标条目
     * @param value 被释放的值
     */
    fun onReleased(target: PoolEntry<K, V>, value: V?) {
    }

    /**
     * 当对象在池中被替换时调用
     *
     * @param target 目标条目
     * @param oldValue 被替换掉的旧值
     * @param newValue 替换后的新值
     */
    fun onReplaced(target: PoolEntry<K, V>, oldValue: V?, newValue: V?)
}
