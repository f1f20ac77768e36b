/*
 * Reads configuration from Firebase Remote Config. initialize sets priority 1, fetches, and
 * activates after a successful fetch. Once activation succeeds, it loads params_config into
 * configs and raises priority to 2. It then posts listener notification and the data provider's
 * fetch-complete call to the main-thread dispatcher.
 */
package com.ixtafen.config.platform

import android.app.Application
import callbacks.ParamsLoadedListener
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.util.MainThread
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import config2.FallbackConfigValue
import config2.FirebaseConfigValue
import dispatch.CallSet
import logging.AppLogger

class FirebasePlatform : RemoteConfigPlatform() {
    override fun initialize(application: Application, listener: CallSet<ParamsLoadedListener>) {
        super.initialize(application, listener)
        setPriority(1)
        AppLogger.info("initialize Firebase Remote Config")
        val builder = FirebaseRemoteConfigSettings.Builder()
        // Firebase reuses fetched values younger than 3600 seconds instead of fetching again.
        builder.setMinimumFetchIntervalInSeconds(3600)

        val config = FirebaseRemoteConfig.getInstance()
        config.setConfigSettingsAsync(builder.build())
        val task = config.fetch()
        // Only success listeners are attached, so a failed fetch or activation leaves priority at
        // 1 and notifies no listener.
        task.addOnSuccessListener {
            val activeTask = config.activate()
            activeTask.addOnSuccessListener {
                // 初始化 configs 映射
                loadParams()
                setPriority(2)
                AppLogger.info("firebase" + "初始化成功!")
                MainThread.dispatcher.post {
                    AppLogger.info("onParamsLoaded")
                    listener.notifyListeners { onParamsLoaded() }
                    EwConfigSDK.getDataProvider()?.onFetchComplete()
                }
            }
        }
    }

    override fun getPlatformName(): String {
        return "firebase"
    }

    override fun getStorageName(): String {
        return "firebase_config_data"
    }

    override fun getRemoteValue(name: String): FallbackConfigValue {
        // The non-null return type means a missing key still yields a value object here, never
        // null.
        val value = FirebaseRemoteConfig.getInstance().getValue(name)
        return FirebaseConfigValue(value)
    }
}
