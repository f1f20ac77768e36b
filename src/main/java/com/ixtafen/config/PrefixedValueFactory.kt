/*
 * Acts as a key-to-value function whose only test is the case-sensitive $ft_ prefix, so the bare
 * key $ft_ also matches.
 */
package com.ixtafen.config

import state.BaseStateValue
import values.PrefixedValue

/**
 * 以 \$ft_ 开头的键生成 PrefixedValue，其余返回 null
 */
internal object PrefixedValueFactory : (String) -> BaseStateValue<String, Any>? {
    override fun invoke(key: String): BaseStateValue<String, Any>? {
        if (key.startsWith("\$ft_")) return PrefixedValue(key)
        return null
    }
}
