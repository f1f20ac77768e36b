/*
 * Reads configuration from Umeng remote config with auto-update disabled. initialize sets priority
 * 1 and registers a status listener. When a fetch completes, the listener activates it. When
 * activation completes, it loads params_config into configs and posts a block to the main-thread
 * dispatcher that raises priority to 2 and notifies listeners and the data provider.
 */
package com.ixtafen.config.platform

import android.app.Application
import callbacks.ParamsLoadedListener
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.debugger.Debugger
import com.ixtafen.config.util.MainThread
import com.umeng.cconfig.RemoteConfigSettings
import com.umeng.cconfig.UMRemoteConfig
import com.umeng.cconfig.listener.OnConfigStatusChangedListener
import config2.FallbackConfigValue
import config2.StringConfigValue
import dispatch.CallSet
import logging.AppLogger

class UmengPlatform : RemoteConfigPlatform() {
    override fun initialize(application: Application, listener: CallSet<ParamsLoadedListener>) {
        super.initialize(application, listener)
        AppLogger.info("initialize Umeng Remote Config")

        val config = UMRemoteConfig.getInstance()
        val settings = RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(false).build()
        config.setConfigSettings(settings)

        Debugger.instance.addUmengVersion()

        setPriority(1)
        // initialize requests no fetch itself; loading depends entirely on this listener being
        // called.
        config.setOnNewConfigfecthed(object : OnConfigStatusChangedListener {
            override fun onFetchComplete() {
                config.activeFetchConfig()
                AppLogger.info("Umeng Remote Config Fetch Complete!")
            }

            override fun onActiveComplete() {
                // loadParams runs on the callback's thread while the priority change happens later
                // on the main thread, so lookups in between see the new rules at priority 1.
                loadParams()

                MainThread.dispatcher.post {
                    setPriority(2)
                    AppLogger.info("onParamsLoaded")
                    listener.notifyListeners { onParamsLoaded() }
                    EwConfigSDK.getDataProvider()?.onFetchComplete()
                }

                AppLogger.info("initialize Umeng Remote Config Success!")
            }
        })
    }

    override fun getPlatformName(): String {
        return "umeng"
    }

    override fun getStorageName(): String {
        return "umeng_config_data"
    }

    override fun getRemoteValue(name: String): FallbackConfigValue? {
        val config = UMRemoteConfig.getInstance()
        // A null instance or a missing key returns null instead of a value object.
        if (config != null) {
            val value = config.getConfigValue(name)
            if (value != null) {
                return StringConfigValue(EwConfigSDK.ValueSource.REMOTE, value)
            }
        }
        return null
    }

}
