/*
 * Shares the logic of the remote configuration sources. A params_config JSON document is parsed
 * into per-key ValueRule entries. getConfigValue prefers a conditional value chosen by state-pool
 * flags over the subclass's raw remote value. storeValue copies a bound property's value into
 * experiment user properties. Subclasses call loadParams once their remote data is active; until
 * then configs is empty, and lookups fall back to ConfigRegistry rules or getRemoteValue.
 */
package com.ixtafen.config.platform

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.core.ConfigRegistry
import com.ixtafen.config.core.DataManager
import com.ixtafen.event.EwEventSDK
import com.ixtafen.pool.StatePool
import config.ValueRule
import config2.ConfigValue
import config2.FallbackConfigValue
import config2.StringConfigValue
import logging.AppLogger
import org.json.JSONObject

/**
 * 远程配置平台基类
 * FirebasePlatform、UmengPlatform、YifanPlatform 和 SdkXPlatform 的公共逻辑
 * 包括：
 * 1. configs 字段（键 → ValueRule 映射）
 * 2. multiAbTestJson 字段
 * 3. 抽象方法 getRemoteValue()
 * 4. 实现 getConfigValue() 的条件值过滤逻辑
 * 5. 重写 storeValue() 处理绑定属性设置逻辑
 */
abstract class RemoteConfigPlatform : ConfigPlatform() {
    // 参数键 → ValueRule 映射
    val configs = HashMap<String, ValueRule>()

    // 多属性 A/B 测试 JSON
    var multiAbTestJson: JSONObject? = null

    /**
     * 远程平台子类必须实现此方法，从各自的远程配置系统中获取值
     * @param key 配置键名
     * @return 从远程平台获取的原始值（不带条件过滤），如果不存在则返回 null
     */
    abstract fun getRemoteValue(key: String): FallbackConfigValue?

    /**
     * 从 params_config 加载配置到 configs 映射
     * 此方法在各平台初始化完成后调用，将远程参数配置加载到内存
     */
    fun loadParams() {
        // 尝试优先读取缓存
        var paramsValue = DataManager.cache.getCachedValue("params_config")
        // 失败则从远程平台获取
        if (paramsValue == null) {
            // This goes through getConfigValue, so a matching conditional rule can supply
            // params_config ahead of the remote value.
            paramsValue = getConfigValue("params_config")
        }
        // 未读取到数值则直接退出
        if (paramsValue == null) return

        val jsonStr = paramsValue.asString()
        if (jsonStr.isNullOrEmpty()) {
            return
        }

        val root: JSONObject
        // A parse failure returns before multiAbTestJson is assigned, leaving configs and any
        // earlier multiAbTestJson unchanged.
        try {
            root = JSONObject(jsonStr)
            // 额外处理：读取 "multi_abTest" 字段
            multiAbTestJson = root.optJSONObject("multi_abTest")
        } catch (e: Exception) {
            // 解析失败，保持默认值
            return
        }
        // Every top-level key whose value is a JSON object becomes a rule, including multi_abTest
        // itself; entries that are not objects are skipped. Rules are added or replaced but never
        // removed, so a key dropped from a later params_config keeps its old rule.
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val obj = root.optJSONObject(key) ?: continue
            val rule = ValueRule.fromJson(obj)
            configs[key] = rule
        }
    }

    /**
     * 获取指定 key 的布尔值（从已加载的 configs 中）
     */
    override fun getBoolean(key: String): Boolean? {
        // Returns null when the key has no rule loaded on this platform, even if ConfigRegistry
        // has one.
        return configs[key]?.changeValue
    }

    /**
     * 解析并过滤条件取值，子类可复用此逻辑
     * 优先检查当前平台的 configs，若无命中则检查 ConfigRegistry 中的规则
     * @param key 配置键名
     * @return 如果条件匹配，返回过滤后的值；否则返回 null
     */
    fun resolveFilteredValue(key: String): String? {
        // 优先从本平台 configs 查找
        var rule = configs[key]
        // 如果本平台没有，查找 Registry
        if (rule == null) {
            rule = ConfigRegistry.instance.getRules()[key] as ValueRule?
        }
        
        if (rule == null) return null

        val cvs = rule.conditionalValues
        if (cvs != null) {
            // Conditions are tried in the map's iteration order, and the first one whose flag is
            // set wins. For example, conditionalValues {vip: "10"} with flag $ft_vip set returns
            // "10"; with no flag set the result is null.
            for ((k, v) in cvs) {
                val flagKey = "\$ft_$k"
                if (StatePool.getFlag(flagKey)) {
                    AppLogger.logger?.info("参数" + key + "匹配过滤器[" + k + "]成功，值=" + v)
                    return v
                }
            }
        }
        return null
    }

    /**
     * 重写 getConfigValue：优先返回条件过滤值，否则从子类获取原始值
     */
    final override fun getConfigValue(name: String): FallbackConfigValue? {
        val filtered = resolveFilteredValue(name)
        // A conditional value takes precedence over the remote value and is tagged with the
        // CONDITION source rather than REMOTE.
        if (filtered != null) {
            return StringConfigValue(EwConfigSDK.ValueSource.CONDITION, filtered)
        }
        return getRemoteValue(name)
    }

    /**
     * 重写 storeValue：在数据存储后触发绑定属性设置
     */
    override fun storeValue(key: String, value: ConfigValue, force: Boolean) {
        // 只处理来自远程平台的写入
        if (value.getSource().value != EwConfigSDK.ValueSource.REMOTE.value) return

        // 获取该key的规则，检查是否有绑定属性
        val rule = configs[key] ?: return

        // 触发绑定属性设置
        val bindProperty = rule.bindProperty
        // 如果设定了绑定属性，必须不是其自身
        if (bindProperty != null && bindProperty != key) {
            // 获取绑定属性的值
            var bindValue = DataManager.cache.getCachedValue(bindProperty)
            // The bound value comes from the cache first, otherwise from getConfigValue, which may
            // itself return a conditional value.
            if (bindValue == null) {
                bindValue = getConfigValue(bindProperty)
            }
            if (bindValue != null) {
                val bindValueString = bindValue.asString()
                if (!bindValueString.isNullOrEmpty()) {
                    // 检查是否需要仅在首次设置时绑定
                    if (!force && rule.bindOnlyFirst) {
                        return
                    }

                    // 构建多属性 A/B 测试组合值
                    val multiAbTestValues = StringBuilder()
                    val multiAbTestJson = this.multiAbTestJson
                    // Example: with multi_abTest {"exp_a":"a_","exp_b":"b_"}, bound value "a_2"
                    // for exp_a and event parameter exp_b = "b_1", the result is "a_2,b_1". Other
                    // parameters are appended only when present and starting with their prefix.
                    if (multiAbTestJson != null && multiAbTestJson.has(bindProperty)) {
                        // 将当前属性加入组合
                        multiAbTestValues.append(bindValueString)
                        val keys = multiAbTestJson.keys()
                        while (keys.hasNext()) {
                            val otherKey = keys.next()
                            if (otherKey == bindProperty) continue
                            val otherPrefix = multiAbTestJson.optString(otherKey)
                            val otherValue = EwEventSDK.getParameter(otherKey)
                            if (otherValue == null) continue
                            if (otherValue.startsWith(otherPrefix)) {
                                multiAbTestValues.append(',').append(otherValue)
                            }
                        }
                    }

                    // 调用绑定属性设置逻辑
                    setAbTestProperty(
                        bindProperty, bindValueString, rule.appendAbTest, multiAbTestValues.toString()
                    )
                }
            }
        }
    }
}
