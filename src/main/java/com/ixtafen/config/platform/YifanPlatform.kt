/*
 * Reads configuration from the Yifan remote config SDK with auto-update disabled, in the same
 * sequence as the Umeng source. initialize sets priority 1 and registers a YifanStatusListener.
 * Fetch completion triggers activation. Activation completion loads params_config, then posts
 * priority 2 plus listener and data-provider notification to the main-thread dispatcher.
 */
package com.ixtafen.config.platform

import android.app.Application
import callbacks.ParamsLoadedListener
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.debugger.Debugger
import com.ixtafen.config.util.MainThread
import com.zenratra.sdk.cconfig.RemoteConfigSettings
import com.zenratra.sdk.cconfig.YFRemoteConfig
import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener
import config2.FallbackConfigValue
import config2.StringConfigValue
import dispatch.CallSet
import logging.AppLogger

class YifanPlatform : RemoteConfigPlatform() {
    override fun initialize(application: Application, listener: CallSet<ParamsLoadedListener>) {
        super.initialize(application, listener)
        AppLogger.info("initialize Yifan Remote Config")

        val config = YFRemoteConfig.getInstance()

        val builder = RemoteConfigSettings.Builder()
            .setAutoUpdateModeEnabled(false)
        config.setConfigSettings(builder.build())

        Debugger.instance.addYfVersion()

        setPriority(1)
        // initialize requests no fetch itself; the platform becomes ready only when the SDK calls
        // this listener.
        config.setOnNewConfigfecthed(YifanStatusListener(config, this, listener))
    }

    override fun getPlatformName(): String {
        return "yifan"
    }

    override fun getStorageName(): String {
        return "yifan_config_data"
    }

    override fun getRemoteValue(name: String): FallbackConfigValue? {
        val config = YFRemoteConfig.getInstance()
        // Returns null when the instance or the key is missing, rather than an empty value object.
        if (config != null) {
            val value = config.getConfigValue(name)
            if (value != null) {
                return StringConfigValue(EwConfigSDK.ValueSource.REMOTE, value)
            }
        }
        return null
    }

    /**
     * Holds the SDK instance, the owning platform and the listener set so the callbacks can reach
     * them. It updates the platform only through its public loadParams and setPriority.
     */
    class YifanStatusListener(
        private val config: YFRemoteConfig,
        private val platform: YifanPlatform,
        private val listener: CallSet<ParamsLoadedListener>
    ) : ConfigStatusChangedListener {
        override fun onFetchComplete() {
            config.activeFetchConfig()
            AppLogger.info("Yifan Remote Config Fetch Complete!")
        }

        override fun onActiveComplete() {
            // Rules are loaded on the callback's thread before the post, so for a short time they
            // are visible while priority is still 1.
            platform.loadParams()

            MainThread.dispatcher.post {
                platform.setPriority(2)
                AppLogger.info("onParamsLoaded")
                listener.notifyListeners { onParamsLoaded() }
                EwConfigSDK.getDataProvider()?.onFetchComplete()
            }

            AppLogger.info("initialize Yifan Remote Config Success!")
        }
    }
}
