/*
 * Defines the common base for configuration sources. initialize stores the Application, subclasses
 * supply names, booleans, values and storage, and each instance keeps a mutable priority number.
 * setAbTestProperty reads the stored Application, so it only does something after initialize has
 * run.
 */
package com.ixtafen.config.platform

import android.app.Application
import androidx.annotation.CallSuper
import callbacks.ParamsLoadedListener
import com.ixtafen.config.util.ConfigDebugUtil
import com.ixtafen.event.EwEventSDK
import config2.ConfigValue
import config2.FallbackConfigValue
import dispatch.CallSet

// 配置来源平台抽象
abstract class ConfigPlatform {
    protected var application: Application? = null
    /**
     * Starts at 3 and stays there unless a subclass calls setPriority; EmptyPlatform never calls
     * it.
     */
    private var priority = 3

    /**
     * 初始化平台
     */
    @CallSuper
    open fun initialize(application: Application, listener: CallSet<ParamsLoadedListener>) {
        this.application = application
    }

    /**
     * 获取平台名称
     */
    abstract fun getPlatformName(): String

    /**
     * 获取存储名称
     */
    abstract fun getStorageName(): String

    /**
     * 获取布尔值
     */
    abstract fun getBoolean(name: String): Boolean?

    /**
     * 获取配置值
     */
    abstract fun getConfigValue(name: String): FallbackConfigValue?

    /**
     * 存储值（仅远程平台有用）
     */
    abstract fun storeValue(key: String, value: ConfigValue, force: Boolean)

    /**
     * 设置平台优先级
     */
    fun setPriority(value: Int) {
        this.priority = value
    }

    /**
     * 获取平台优先级
     */
    fun getPriority(): Int {
        return priority
    }

    /**
     * 设置绑定属性
     */
    fun setAbTestProperty(
        propertyName: String,
        propertyValue: String,
        singleProperty: Boolean,
        multiValue: String?
    ) {
        val app = application ?: return
        // User properties are written only while the debug util reports enabled; otherwise the
        // call does nothing.
        if (!ConfigDebugUtil.instance.isEnabled) {
            return
        }

        val currentValue = EwEventSDK.getParameter(propertyName)
        // Skips every write when the event SDK already holds the same value for this property
        // name.
        if (propertyValue == currentValue) {
            return
        }
        
        EwEventSDK.setUserProperty(app, propertyName, propertyValue)
        if (singleProperty) {
            EwEventSDK.yifanPlatform
                .setUserProperty(app, "abtest", propertyValue)
        }
        
        // An empty multi value, which storeValue passes when no combination applies, writes
        // nothing to abtest_multi.
        multiValue?.let {
            if (it.isNotEmpty()) {
                EwEventSDK.yifanPlatform
                    .setUserProperty(app, "abtest_multi", it)
            }
        }
    }
}
