/*
 * Holds a version, an optional end-time flag, a time and optional string properties.
 */
package config

data class Condition(
        var version: Int = 0,
        var limitEndTime: Boolean? = null,
        var time: Long = 0,
        var properties: Map<String, String>? = null
)
