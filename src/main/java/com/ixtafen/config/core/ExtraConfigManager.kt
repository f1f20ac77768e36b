/*
 * Keeps a local copy of an extra config string from the provider and turns it into
 * InnerRemoteValue entries looked up by key. A background thread first fills the map from the
 * stored "extra_config" string. After that, each get asks the provider again, and if the string
 * has changed it stores, reparses and replaces the map. conditionJson starts from
 * "conditionRandomMap" in preferences, is handed to every parse, and is saved again whenever a
 * parse returns a list.
 */
package com.ixtafen.config.core

import android.app.Application

import com.ixtafen.config.util.CustomConfigParse
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.shared_preferences.AnalyticsSharedPreferencesUtil
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValueImp

import org.json.JSONObject

internal class ExtraConfigManager(
    application: Application,
    private val provider: () -> String
) {

    private val sharedPreferences = AnalyticsSharedPreferencesUtil.getSharePrefer(application)
    private var data = ""
    /**
     * A stored value that is not valid JSON falls back to an empty object, so parsing can still
     * run.
     */
    private val conditionJson = try {
        JSONObject(sharedPreferences.getString("conditionRandomMap", "{}"))
    } catch (e: Exception) {
        JSONObject()
    }
    private val remoteMap = hashMapOf<String, InnerRemoteValue>()
    init {
        // Loads the stored string off the calling thread. Until this finishes, data is "" and
        // remoteMap is empty; it and get take one lock, so neither sees the other half done.
        Thread {
            synchronized(this) {
                sharedPreferences.getString("extra_config", "").let {
                    data = it
                    // An empty stored string leaves remoteMap empty.
                    if (it.isEmpty()) return@Thread
                    // If parsing throws, data is already set, so remoteMap stays empty until the
                    // provider returns a different string.
                    try {
                        val json = JSONObject(it)
                        CustomConfigParse.parse(json, conditionJson)?.let { list ->
                            sharedPreferences.edit().apply {
                                putString("conditionRandomMap", conditionJson.toString())
                                apply()
                            }
                            list.forEach { (k, v) ->
                                remoteMap[k as String] = RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, v as java.util.ArrayList<*>)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }.start()
    }

    /**
     * Only called from get, which holds the lock. Example: the provider returns "abc". That string
     * is stored, JSONObject throws, empty becomes true and the map is cleared. Later calls that
     * get "abc" again skip all of this.
     */
    private fun updateData() {
        val newData = provider()
        if (data != newData) {
            data = newData
            sharedPreferences.edit().apply {
                putString("extra_config", data)
                val empty = if (data.isEmpty()) {
                    true
                } else {
                    try {
                        val json = JSONObject(newData)
                        CustomConfigParse.parse(json, conditionJson)?.let { list ->
                            putString("conditionRandomMap", conditionJson.toString())
                            // A failed cast stops the loop but keeps the entries already put, and
                            // empty stays false.
                            try {
                                remoteMap.clear()
                                list.forEach { (k, v) ->
                                    remoteMap[k as String] = RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, v as java.util.ArrayList<*>)
                                }
                            } catch (e: Exception) {
                            }
                            false
                        } ?: true
                    } catch (e: Exception) {
                        true
                    }
                }
                // Covers an empty string, a null parse result and bad JSON, so stale values are
                // never served for them.
                if (empty) remoteMap.clear()
                apply()
            }
        }
    }

    @Synchronized
    operator fun get(key: String): InnerRemoteValue? {
        updateData()
        return remoteMap[key]
    }

}
