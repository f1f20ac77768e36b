/*
 * Formats the RGB part of a color as #rrggbb in lowercase hex and drops alpha; 0xFF00FF00 masks to
 * ff00, which pads to #00ff00.
 */
package com.ixtafen.policy.util

/**
 * Description: 16进制颜色转换类
 */
object PolicyColorUtil {

    fun transferColor(color: Int): String {
        return StringBuilder().apply {
            append('#')
            (color and 0xffffff).toString(16).let {
                if (it.length < 6) {
                    for (i in 0 until 6 - it.length) {
                        append(0)
                    }
                }
                append(it)
            }
        }.toString()
    }
}
