/*
 * Defines a config value as text with typed readers and a source. Equality, hashing and printing
 * all go through asString, so two values match when their text matches, whatever subclass holds
 * them. The typed readers throw IllegalArgumentException when the text does not convert.
 */
package config2

import com.ixtafen.config.EwConfigSDK

public abstract class ConfigValue {

    abstract fun getSource(): EwConfigSDK.ValueSource?

    abstract fun asString(): String

    @Throws(IllegalArgumentException::class)
    abstract fun asLong(): Long

    @Throws(IllegalArgumentException::class)
    abstract fun asInt(): Int

    @Throws(IllegalArgumentException::class)
    abstract fun asDouble(): Double

    @Throws(IllegalArgumentException::class)
    abstract fun asFloat(): Float

    @Throws(IllegalArgumentException::class)
    abstract fun asBoolean(): Boolean

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Text comparison only, so "1" and "1.0" are unequal even if both read as the same number.
        return other is ConfigValue && this.asString() == other.asString()
    }

    /**
     * Taken from the text, as equals is, so equal values of different subclasses hash alike.
     */
    override fun hashCode(): Int {
        return asString().hashCode()
    }

    override fun toString(): String {
        return asString()
    }

    companion object
}
