/*
 * Builds the analytics manager in several steps: it checks the requested platforms, then rebuilds
 * the user property map from a JSON string kept in shared preferences, then starts the YiFan agent
 * when enabled, and only after that posts the first-version property and the ew_app_open event.
 * Activity lifecycle callbacks pass through to Umeng and YiFan when they are enabled. Resume and
 * pause are paired through screenMap, which times each screen and logs ew_screen. setUserProperty
 * keeps the in-memory map, propertiesJson and the stored JSON in step before handing off to the
 * base class.
 */
package com.ixtafen.event.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import com.ixtafen.event.EwEventSDK
import com.ixtafen.event.interf.OnEventActionListener
import com.ixtafen.event.log.EventLog
import com.ixtafen.event.util.LibVersionInfo
import com.ixtafen.remote_config.notifier.AnalyticsChangeNotifier
import com.ixtafen.remote_config.shared_preferences.AnalyticsSharedPreferencesUtil
import com.ixtafen.remote_config.util.AnalyticsMemoryHandler
import com.ixtafen.remote_config.util.AnalyticsVersionInfo
import com.ixtafen.status.EwStatusSDK
import com.zenratra.sdk.dataacqu.YFDataAgent
import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.json.JSONObject
import java.util.HashMap

class AnalyticsManagerImp(
    context: Application,
    analyticsPlatforms: Array<EwEventSDK.EventPlatform>,
    listeners: AnalyticsChangeNotifier<OnEventActionListener>
) : AnalyticsManager(listeners) {

    /**
     * Maps an activity's simple class name to the time it was resumed, in milliseconds. Activities
     * with the same simple name share one entry.
     */
    private val screenMap = HashMap<String, Long>()
    /**
     * Holds the same entries as the property map. On every change the whole object is serialized
     * back to preferences.
     */
    private val propertiesJson: JSONObject

    init {
        checkPlatform(analyticsPlatforms)

        val jsonStr = AnalyticsSharedPreferencesUtil.getSharePrefer(context).getString("properties_map", "{}")
        // Stored JSON that cannot be parsed falls back to an empty object, so construction goes on
        // with no restored properties.
        propertiesJson = try {
            JSONObject(jsonStr)
        } catch (e: Exception) {
            JSONObject()
        }
        propertiesJson.keys().forEach {
            getPropertiesMap()[it] = propertiesJson.optString(it)
        }

        // Both YiFan callbacks call initEvent, so the open event is logged whether or not the
        // agent starts.
        if (enableYiFan) {
            YFDataAgent.init(context, object : AcquInitCallBack {
                override fun onInitFailed(error: String?) {
                    EventLog.info("YFDataAgent---onInitFailed")
                    initEvent(context)
                }

                override fun onInitSuccess() {
                    EventLog.info("YFDataAgent---onInitSuccess")
                    initEvent(context)
                }
            })
        } else {
            initEvent(context)
        }

        // Reads the value that LibVersionInfo.initializeLib sets, so that call must come first.
        // Otherwise the value stays 0 and the copy into EwStatusSDK runs on every start.
        if (LibVersionInfo.libUpgradeFromVersion < 40) {
            getPropertiesMap().forEach { (k, v) ->
                EwStatusSDK.set(k, v)
            }
        }
        LibVersionInfo.applyLibVersionInfo(context)
    }

    private fun initEvent(context: Context) {
        // ew_first_version is set only when it is absent from the restored map, so it keeps the
        // first value it was given.
        AnalyticsMemoryHandler.post {
            if (!getPropertiesMap().containsKey("ew_first_version")) {
                setUserProperty(context, "ew_first_version", AnalyticsVersionInfo.firstVersionName)
            }
            logEvent(context, "ew_app_open")
        }
    }

    override fun onCreate(activity: Activity) {
        EventLog.info("onCreate", activity.javaClass.simpleName)
    }

    override fun onDestroy(activity: Activity) {
        EventLog.info("onDestroy", activity.javaClass.simpleName)
        if (enableYiFan) {
            YFDataAgent.onDestroy()
        }
    }

    override fun onPause(activity: Activity) {
        EventLog.info("onPause", activity.javaClass.simpleName)

        if (enableUmeng) {
            MobclickAgent.onPause(activity)
        }
        if (enableYiFan) {
            YFDataAgent.onPause()
        }

        val view = activity.javaClass.simpleName
        // If no resume was recorded for this screen, it returns without logging.
        val startTime = screenMap[view] ?: return
        screenMap.remove(view)

        // Example: resumed at 1,000,000 ms and paused at 1,007,500 ms gives 7 seconds, which is
        // logged. A 4.9-second visit rounds down to 4 and is skipped, and so is any visit longer
        // than three hours.
        val time: Int = ((System.currentTimeMillis() - startTime).toInt()) / 1000
        if (time in 5..10800) {
            logEvent(activity, "ew_screen", mapOf("use_time" to time, "view" to view))
        }
    }

    override fun onResume(activity: Activity) {
        EventLog.info("onResume", activity.javaClass.simpleName)

        if (enableUmeng) {
            MobclickAgent.onResume(activity)
        }
        if (enableYiFan) {
            YFDataAgent.onResume()
        }
        screenMap[activity.javaClass.simpleName] = System.currentTimeMillis()
    }

    override fun setLogEnabled(enable: Boolean) {
        if (enableYiFan) {
            YFDataAgent.setLogSwitch(enable)
        }
        if (enableUmeng) {
            UMConfigure.setLogEnabled(enable)
        }
    }

    override fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        val property = propertyValue.toString()
        // Preferences are rewritten only when the value changes. The base class is still called
        // every time.
        if (property != getPropertiesMap()[propertyName]) {
            getPropertiesMap()[propertyName] = property
            propertiesJson.put(propertyName, property)
            val str = propertiesJson.toString()
            AnalyticsSharedPreferencesUtil.setSharePreferValue(context, "properties_map", str)
        }
        super.setUserProperty(context, propertyName, propertyValue)
    }

    companion object {
        /**
         * Each setter passes the flag to its platform object before storing it.
         */
        var onlyFirebaseEvent: Boolean = false
            set(value) {
                EwEventSDK.getFIREBASE().setOnlyThisPlatform(value)
                field = value
            }

        var onlyUmengEvent: Boolean = false
            set(value) {
                EwEventSDK.getUMENG().setOnlyThisPlatform(value)
                field = value
            }

        var onlyYiFanEvent: Boolean = false
            set(value) {
                EwEventSDK.getYIFAN().setOnlyThisPlatform(value)
                field = value
            }
    }


}
