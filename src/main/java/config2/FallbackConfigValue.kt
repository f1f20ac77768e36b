/*
 * Lets one value stand in front of another: when a fallback is attached, every public reader and
 * the source are answered by that fallback, otherwise by the subclass's own read methods.
 * Fallbacks can chain, so a read walks down to the last value that has no fallback. Subclasses
 * supply only the read methods, and the public getters are final, so this rule holds for every
 * subclass.
 */
package config2

import com.ixtafen.config.EwConfigSDK

public abstract class FallbackConfigValue : ConfigValue() {

    var overridden = false
    var fallback: FallbackConfigValue? = null
    var assignedSource: EwConfigSDK.ValueSource = EwConfigSDK.ValueSource.LOCAL_SAVED

    abstract fun readString(): String

    @Throws(IllegalArgumentException::class)
    abstract fun readLong(): Long

    @Throws(IllegalArgumentException::class)
    abstract fun readInt(): Int

    @Throws(IllegalArgumentException::class)
    abstract fun readDouble(): Double

    @Throws(IllegalArgumentException::class)
    abstract fun readFloat(): Float

    @Throws(IllegalArgumentException::class)
    abstract fun readBoolean(): Boolean

    abstract fun readSource(): EwConfigSDK.ValueSource

    /**
     * Detaches and returns the current fallback, so later reads go back to this value's own data;
     * returns null when none was attached.
     */
    fun takeFallback(): FallbackConfigValue? {
        val fb = fallback
        fallback = null
        return fb
    }

    final override fun getSource(): EwConfigSDK.ValueSource {
        return fallback?.getSource() ?: readSource()
    }

    @Throws(IllegalArgumentException::class)
    final override fun asString(): String {
        return fallback?.asString() ?: readString()
    }

    @Throws(IllegalArgumentException::class)
    final override fun asLong(): Long {
        return fallback?.asLong() ?: readLong()
    }

    @Throws(IllegalArgumentException::class)
    final override fun asInt(): Int {
        return fallback?.asInt() ?: readInt()
    }

    @Throws(IllegalArgumentException::class)
    final override fun asDouble(): Double {
        return fallback?.asDouble() ?: readDouble()
    }

    @Throws(IllegalArgumentException::class)
    final override fun asFloat(): Float {
        return fallback?.asFloat() ?: readFloat()
    }

    @Throws(IllegalArgumentException::class)
    final override fun asBoolean(): Boolean {
        return fallback?.asBoolean() ?: readBoolean()
    }
}
