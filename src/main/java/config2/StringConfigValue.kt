/*
 * Holds a config value as a raw string plus a changeable source, and parses it on demand into the
 * typed forms. A STATIC source with null or empty text yields zero, false or the empty string
 * instead of failing. Otherwise the text is trimmed and parsed, and a parse failure becomes an
 * IllegalArgumentException that names the text and the target type.
 */
package config2

import com.ixtafen.config.EwConfigSDK

public class StringConfigValue : FallbackConfigValue {

    private var valueSource: EwConfigSDK.ValueSource
    private val rawValue: String?

    constructor(source: EwConfigSDK.ValueSource, value: String?) {
        this.valueSource = source
        this.rawValue = value
    }

    constructor(source: EwConfigSDK.ValueSource, value: String?, defaultValue: String?) {
        this.valueSource = source
        // The default only replaces null or empty text, and only when the default is non-null:
        // value "" with default "5" stores "5", while value null with default null stores null.
        this.rawValue = if (value.isNullOrEmpty() && defaultValue != null) defaultValue else value
    }

    override fun readSource(): EwConfigSDK.ValueSource {
        return valueSource
    }

    fun updateSource(source: EwConfigSDK.ValueSource) {
        valueSource = source
    }

    override fun readString(): String {
        if (valueSource == EwConfigSDK.ValueSource.STATIC && rawValue.isNullOrEmpty()) {
            return ""
        }
        // Null text reads as the empty string for every source.
        return rawValue ?: ""
    }

    private fun getTrimmedValue(): String {
        // Goes through asString, so a value with a fallback would parse the fallback's text;
        // surrounding spaces are dropped, so " 42 " parses as 42.
        return asString().trim()
    }

    override fun readLong(): Long {
        // For a source other than STATIC, empty text reaches toLong and fails, so an empty REMOTE
        // value throws.
        if (valueSource == EwConfigSDK.ValueSource.STATIC && rawValue.isNullOrEmpty()) {
            return 0L
        }
        val value = getTrimmedValue()
        return try {
            value.toLong()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", value, "long"), e
            )
        }
    }

    override fun readInt(): Int {
        if (valueSource == EwConfigSDK.ValueSource.STATIC && rawValue.isNullOrEmpty()) {
            return 0
        }
        val value = getTrimmedValue()
        return try {
            // Decimal text fails here: "12.0" throws NumberFormatException, which is rethrown as
            // IllegalArgumentException.
            value.toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", value, "int"), e
            )
        }
    }

    override fun readDouble(): Double {
        if (valueSource == EwConfigSDK.ValueSource.STATIC && rawValue.isNullOrEmpty()) {
            return 0.0
        }
        val value = getTrimmedValue()
        return try {
            value.toDouble()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", value, "double"), e
            )
        }
    }

    override fun readFloat(): Float {
        if (valueSource == EwConfigSDK.ValueSource.STATIC && rawValue.isNullOrEmpty()) {
            return 0f
        }
        val value = getTrimmedValue()
        return try {
            value.toFloat()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", value, "float"), e
            )
        }
    }

    override fun readBoolean(): Boolean {
        if (valueSource == EwConfigSDK.ValueSource.STATIC && rawValue.isNullOrEmpty()) {
            return false
        }
        val value = getTrimmedValue()
        return try {
            // toBoolean gives true only for "true" in any letter case; any other text, such as
            // "yes" or "1", gives false.
            value.toBoolean()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", value, "boolean"), e
            )
        }
    }

    companion object

    override fun toString(): String {
        return asString()
    }
}
