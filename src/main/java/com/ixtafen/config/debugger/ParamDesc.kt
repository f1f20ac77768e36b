/*
 * Holds a config key with a display name and an optional description.
 */
package com.ixtafen.config.debugger

data class ParamDesc(
    val key: String,
    val name: String,
    val desc: String? = null
)
