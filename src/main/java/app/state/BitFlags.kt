/*
 * Contract for testing flag masks and reading the raw numeric value.
 */
package app.state

interface BitFlags<T : Number> {
    /**
     * 是否拥有某状态, 如果命中则回调
     */
    fun hasState(state: T, onHit: (() -> Unit)? = null): Boolean

    /**
     * 获取当前的实际值
     */
    fun value(): T
}
