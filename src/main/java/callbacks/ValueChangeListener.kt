package callbacks

import config2.ConfigValue

/**
 * 配置值变更监听器
 */
interface ValueChangeListener {
    /**
     * 配置值变更回调
     * @param key 配置键
     * @param oldValue 旧值
     * @param newValue 新值
     */
    fun onValueChanged(key: String, oldValue: ConfigValue, newValue: ConfigValue)
    
    /**
     * 配置值被移除回调
     * @param key 配置键
     * @param oldValue 被移除的旧值
     */
    fun onValueRemoved(key: String, oldValue: ConfigValue)
}
