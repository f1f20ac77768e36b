/*
 * Extension helpers that compare and convert loosely typed config values. Numbers of mixed boxed
 * types compare by value, other values fall back to equality and then a Semver check, and Int or
 * Long conversion accepts numbers and numeric strings, giving null otherwise.
 */
package values

import com.ixtafen.config.semver4j.Semver

fun Number.compareNumbers(other: Number): Int {
    // Covers Long, Int, Float and Double only; any other Number type on either side, such as
    // Short, gives -1. Mixed pairs compare numerically, so 3L against 3.0 gives 0.
    return when (this) {
        is Long -> when (other) {
            is Long -> this.compareTo(other)
            is Int -> this.compareTo(other)
            is Float -> this.compareTo(other)
            is Double -> this.compareTo(other)
            else -> -1
        }

        is Int -> when (other) {
            is Long -> this.compareTo(other)
            is Int -> this.compareTo(other)
            is Float -> this.compareTo(other)
            is Double -> this.compareTo(other)
            else -> -1
        }

        is Float -> when (other) {
            is Long -> this.compareTo(other)
            is Int -> this.compareTo(other)
            is Float -> this.compareTo(other)
            is Double -> this.compareTo(other)
            else -> -1
        }

        is Double -> when (other) {
            is Long -> this.compareTo(other)
            is Int -> this.compareTo(other)
            is Float -> this.compareTo(other)
            is Double -> this.compareTo(other)
            else -> -1
        }

        else -> -1
    }
}


fun Any.compareVersionedValues(other: Any?): Int = when {
    this is Number && other is Number -> this.compareNumbers(other)
    this == other -> 0
    Semver(this.toString()).m(other.toString()) -> 1
    else -> -1
}

/**
 * A Double 2.9 truncates to 2, and text such as "1.5" gives null.
 */
fun Any?.toIntValue(): Int? = when (this) {
    is Int -> this
    is Number -> this.toInt()
    is String -> this.toIntOrNull()
    else -> null
}

fun Any?.toLongValue(): Long? = when (this) {
    is Long -> this
    is Number -> this.toLong()
    is String -> this.toLongOrNull()
    else -> null
}

infix fun Any.compareValues(other: Any?): Int = this.compareVersionedValues(other)

infix fun Any?.valuesEqual(other: Any?): Boolean = this isEqual other

fun Any?.asInt(): Int? = toIntValue()

fun Any?.asLong(): Long? = toLongValue()

infix fun Any?.isEqual(other: Any?): Boolean {
    return if (this is Number && other is Number) {
        // Lets boxed numbers of different types match by value: Int 1 and Long 1 are equal here,
        // though == on Any treats them as unequal.
        this.compareNumbers(other) == 0
    } else {
        this == other
    }
}
