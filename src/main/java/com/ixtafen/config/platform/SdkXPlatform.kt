/*
 * Serves remote configuration from sdkX online parameters. initialize runs synchronously: it sets
 * priority 2, loads params_config into configs, and notifies listeners and the data provider on
 * the calling thread. It does not use the main-thread post that the other remote platforms use.
 */
package com.ixtafen.config.platform

import android.app.Application
import callbacks.ParamsLoadedListener
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.sdkx.sdkX
import config2.FallbackConfigValue
import config2.StringConfigValue
import dispatch.CallSet

class SdkXPlatform : RemoteConfigPlatform() {
    override fun initialize(application: Application, listener: CallSet<ParamsLoadedListener>) {
        super.initialize(application, listener)
        setPriority(2)
        // 初始化 configs 映射
        loadParams()
        listener.notifyListeners { onParamsLoaded() }
        EwConfigSDK.getDataProvider()?.onFetchComplete()
    }

    override fun getPlatformName(): String {
        return "sdkx"
    }

    override fun getStorageName(): String {
        return "sdkx_config_data"
    }

    override fun getRemoteValue(name: String): FallbackConfigValue {
        return StringConfigValue(EwConfigSDK.ValueSource.REMOTE, sdkX.getOnlineParam(name))
    }
}
