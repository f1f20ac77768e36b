/*
 * Acts as a configuration source that holds nothing: every lookup returns null and storeValue
 * ignores its input. initialize is not overridden, so the priority stays at the base default of 3.
 */
package com.ixtafen.config.platform

import config2.ConfigValue
import config2.FallbackConfigValue

class EmptyPlatform : ConfigPlatform() {
    override fun getPlatformName(): String {
        return "empty"
    }

    override fun getStorageName(): String {
        return "empty_config_data"
    }

    override fun getBoolean(name: String): Boolean? {
        return null
    }

    override fun getConfigValue(name: String): FallbackConfigValue? {
        return null
    }

    override fun storeValue(key: String, value: ConfigValue, force: Boolean) {
        // 空实现，不做任何操作
    }
}
