package callbacks

import config2.ConfigValue

/**
 * 用于监听配置项的变更事件
 */
interface ConfigCallback {

    /**
     * 配置项更新完成的回调
     */
    fun onFetchComplete()

    /**
     * 当配置项新增时触发回调
     * @param key 配置项键名
     * @param value 新增的配置值
     */
    fun onValueAdded(key: String, value: ConfigValue)

    /**
     * 当配置项更新时触发回调
     * @param key 配置项键名
     * @param oldValue 原配置值
     * @param newValue 更新后的配置值
     */
    fun onValueUpdated(key: String, oldValue: ConfigValue, newValue: ConfigValue)
}
