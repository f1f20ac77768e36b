/*
 * Loads remote config from a cached JSON file and then from a fetch, both on a background thread,
 * and passes each to IxtafenParse, which answers get. The parser reports values back as user
 * properties. loadState is 1 while loading and becomes 2 in the posted callback that notifies
 * listeners.
 */
package com.ixtafen.config.platform

import android.app.Application

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.interf.OnParamsLoadedListener
import com.ixtafen.config.log.ConfigLog
import com.ixtafen.config.util.AnalyticsFileUtil
import com.ixtafen.config.util.IxtafenParse
import com.ixtafen.config.util.HttpUtil
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.notifier.AnalyticsChangeNotifier
import com.ixtafen.remote_config.util.AnalyticsMemoryHandler
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValue

import java.io.File

import org.json.JSONObject

internal class IxtafenPlatform: Platform() {
    private val parser = IxtafenParse()
    override val spTag: String
        get() = "ixtafen_config_data"

    init {
        // Every key/value the parser reports goes to setUserProperty.
        parser.setListener { k, v ->
            setUserProperty(k, v)
        }
    }

    override fun get(key: String): InnerRemoteValue? {
        return parser.get(key)
    }

    override fun canChangeValue(key: String): Boolean? {
        // Returns null for every key, unlike PlatformWithConfig, which checks params_config.
        return null
    }

    override fun afterGetValue(key: String, value: RemoteValue, firstGet: Boolean) {
    }

    override fun initialize(application: Application, listener: AnalyticsChangeNotifier<OnParamsLoadedListener>) {
        super.initialize(application, listener)
        ConfigLog.info("initialize Ixtafen Remote Config")
        val file = File(application.filesDir, "ew_config/remote_config.json")
        val dir = file.parentFile
        if (!dir.exists()) dir.mkdirs()
        loadState = 1
        Thread {
            // The cache is parsed first so values exist before the fetch ends; a damaged file is
            // ignored.
            if (file.exists()) {
                AnalyticsFileUtil.readText(file)?.apply {
                    try {
                        parser.parse(JSONObject(this))
                    } catch (e: Exception) {
                    }
                }
            }
            val json = HttpUtil.getJson("")
            // On a null result the thread ends here: loadState stays 1 and no listener is
            // notified.
            if (json == null) return@Thread
            // An empty object neither rewrites the cache nor reparses, but loading still
            // completes.
            if (json.length() > 0) {
                AnalyticsFileUtil.writeText(json.toString(), file)
                try {
                    parser.parse(json)
                } catch (e: Exception) {
                }
            }
            ConfigLog.info("initialize Ixtafen Json File Remote Config Success!")
            // The state change and notifications go through AnalyticsMemoryHandler rather than the
            // loading thread.
            AnalyticsMemoryHandler.postDelay({
                loadState = 2
                ConfigLog.info("onParamsLoaded")
                EwAnalyticsSDK.onlineParamABController?.onParamsLoaded()
                EwConfigSDK.onParamsListener?.onParamsLoaded()
                listener.notifyListeners {
                    onParamsLoaded()
                }
            })
        }.start()
    }
    
}
