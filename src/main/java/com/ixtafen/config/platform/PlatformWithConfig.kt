/*
 * Adds per-key rules read from the params_config value. initParamsConfig fills paramConfigs, which
 * afterGetValue and canChangeValue consult; before it runs, both find no rules.
 */
package com.ixtafen.config.platform

import com.ixtafen.config.bean.Param
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.value.RemoteValue

import org.json.JSONObject

internal abstract class PlatformWithConfig: Platform() {
    private val paramConfigs = hashMapOf<String, Param>()

    override fun afterGetValue(key: String, value: RemoteValue, firstGet: Boolean) {
        if (value.source != EwAnalyticsSDK.ValueSource.REMOTE) return
        val param = paramConfigs[key] ?: return
        val bindProperty = param.bindProperty ?: return
        // A key bound to itself is skipped.
        if (bindProperty == key) return
        val propertyValue = get(bindProperty)?.asString() ?: return
        // Example: if bindOnlyFirst is true, only the first read sets the property; if false,
        // every REMOTE read with a non-empty value does.
        if (propertyValue.isNotEmpty() && (firstGet || !param.bindOnlyFirst)) {
            setUserProperty(bindProperty, propertyValue)
        }
    }

    override fun canChangeValue(key: String): Boolean? {
        // Null when the key has no rule.
        return paramConfigs[key]?.changeValue
    }

    fun initParamsConfig() {
        val value = get("params_config")
        val data = value?.asString() ?: return
        if (data.isNotEmpty()) {
            val json = try {
                JSONObject(data)
            } catch (e: Exception) {
                return
            }
            json.keys().forEach {
                // Entries that are not JSON objects are skipped.
                val item = json.optJSONObject(it) ?: return@forEach
                paramConfigs[it] = Param.getInstance(item)
            }
        }
    }
}
