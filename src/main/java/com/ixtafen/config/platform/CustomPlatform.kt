/*
 * Serves values from the SDK's online params provider. After a delay, it reads params_config and
 * tells the AB controller, the SDK listener and registered listeners that params are loaded.
 */
package com.ixtafen.config.platform

import android.app.Application

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.interf.OnParamsLoadedListener
import com.ixtafen.config.log.ConfigLog
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.notifier.AnalyticsChangeNotifier
import com.ixtafen.remote_config.util.AnalyticsMemoryHandler
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValueImp

internal class CustomPlatform: PlatformWithConfig() {

    override fun get(key: String): InnerRemoteValue? {
        // Returns null when no provider is set or the provider has no value; otherwise the value
        // is wrapped as REMOTE.
        return EwConfigSDK.onlineParamsProvider?.getOnlineParam(key)?.let {
            RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, it)
        }
    }

    override fun initialize(application: Application, listener: AnalyticsChangeNotifier<OnParamsLoadedListener>) {
        super.initialize(application, listener)
        // initParamsConfig runs before any listener is told, so binding and change rules exist
        // when they react to the 200 ms callback.
        AnalyticsMemoryHandler.postDelayed({
            initParamsConfig()
            ConfigLog.info("onParamsLoaded")
            EwAnalyticsSDK.onlineParamABController?.onParamsLoaded()
            EwConfigSDK.onParamsListener?.onParamsLoaded()
            listener.notifyListeners {
                onParamsLoaded()
            }
        }, 200)
    }

    override val spTag: String
        get() = "custom_config_data"
    
}
