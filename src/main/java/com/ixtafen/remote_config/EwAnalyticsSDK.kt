/*
 * Combines a config SDK and an event SDK behind one static facade whose members carry JvmStatic
 * for Java callers. Config getters and setters forward through runConfigFun, and event calls
 * forward through runEventFun or an inline check of the same flag. Either way, one private flag
 * per group decides whether a call reaches the delegate or yields the caller's fallback. The
 * nested enums are this facade's own types; initializeConfig and initializeEvent translate them
 * into the newer SDKs' enums by matching against each entry's value property.
 */
package com.ixtafen.remote_config

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.remote_config.bean.Entry
import com.ixtafen.remote_config.interf.OnAnalyticsListener
import com.ixtafen.remote_config.interf.OnParamsListener
import com.ixtafen.remote_config.interf.OnlineJsonProvider
import com.ixtafen.remote_config.interf.OnlineParamsProvider
import com.ixtafen.remote_config.util.AnalyticsLogUtil
import com.ixtafen.remote_config.util.AnalyticsVersionInfo
import com.ixtafen.remote_config.value.RemoteValue
import com.ixtafen.remote_config.value.RemoteValueImp

object EwAnalyticsSDK {

    /**
     * Gates every config-SDK forward; when false, each config call returns the fallback handed to
     * runConfigFun instead of calling the delegate.
     */
    private var supportConfigSDK:Boolean = true
    /**
     * Same gate for event-SDK forwards, including the lifecycle hooks and setLogEnabled, which
     * test it directly rather than through runEventFun.
     */
    private var supportEventSDK:Boolean = true

    /**
     * When config support is off the result is a RemoteValueImp marked STATIC with a null value
     * rather than null itself, so callers get a non-null RemoteValue either way.
     */
    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.get", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun get(key: String): RemoteValue = runConfigFun(RemoteValueImp(ValueSource.STATIC, null)){ EwConfigSDK.get(key) }

    /**
     * The default is both passed to the delegate and used as the fallback, so with support off
     * getBooleanValue("k", true) returns true.
     */
    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.getBooleanValue", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun getBooleanValue(key: String, default:Boolean=false): Boolean = runConfigFun(default){ EwConfigSDK.getBooleanValue(key, default) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.getDoubleValue", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun getDoubleValue(key: String, default:Double=0.0): Double = runConfigFun(default){ EwConfigSDK.getDoubleValue(key, default) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.getFloatValue", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun getFloatValue(key: String, default:Float=0.0f): Float = runConfigFun(default){ EwConfigSDK.getFloatValue(key, default) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.getIntValue", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun getIntValue(key: String, default:Int=0): Int = runConfigFun(default){ EwConfigSDK.getIntValue(key, default) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.getLongValue", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun getLongValue(key: String, default:Long=0L): Long = runConfigFun(default){ EwConfigSDK.getLongValue(key, default) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.getStringValue", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun getStringValue(key: String, default:String=""): String = runConfigFun(default){ EwConfigSDK.getStringValue(key, default) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.initialize", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun initializeConfig(application: Application, remoteSource: RemoteSource) = runConfigFun(Unit){
        // Finds the newer enum entry whose value equals the given source; if no entry matches,
        // UMENG is used, so an unmatched source falls back instead of failing.
        EwConfigSDK.initialize(
            application,
            EwConfigSDK.RemoteSource.values().toList().find { remoteSource == it.value } ?: EwConfigSDK.RemoteSource.UMENG
        )
    }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.initialize", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun initializeEvent(application: Application, analyticsPlatforms: Array<AnalyticsPlatform>) = runEventFun(Unit){
        EwEventSDK.initialize(
            application,
            analyticsPlatforms.map {
                // Each platform is mapped on its own, and any without a matching entry becomes
                // UMENG, so the output array keeps the input length and can hold UMENG more than
                // once.
                EwEventSDK.EventPlatform.values().toList().find { value -> it == value.value } ?: EwEventSDK.EventPlatform.UMENG
            }.toTypedArray()
        )
    }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.logEvent", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun logEvent(context: Context, event: String) = runEventFun(Unit){ EwEventSDK.logEvent(context, event) }

    @JvmStatic
    fun onAdEvent(context: Context, eventName: String,
                  flags: String? = null,
                  adId: String? = null,
                  adType: String? = null,
                  adProvider: String? = null){

        // Only non-null arguments become keys; for example onAdEvent(ctx, "show", adId = "a1")
        // logs {"ad_id": "a1"}, and with every optional argument null the event is still logged
        // with an empty map.
        val map = HashMap<String, String>()
        flags?.let{ map.put("flags", it) }
        adId?.let{ map.put("ad_id", it) }
        adType?.let{ map.put("ad_type", it) }
        adProvider?.let{ map.put("ad_provider", it) }

        // A HashMap<String, String> fits Map<String, Any> because Kotlin's Map is covariant in its
        // value type, so this resolves to the map overload of logEvent, not the Bundle one.
        logEvent(context, eventName, map)
    }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.onCreate", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun onCreate(activity: Activity){ if(supportEventSDK) EwEventSDK.onCreate(activity) }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.onDestroy", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun onDestroy(activity: Activity){ if(supportEventSDK) EwEventSDK.onDestroy(activity) }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.onPause", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun onPause(activity: Activity){ if(supportEventSDK) EwEventSDK.onPause(activity) }

    @JvmStatic
    fun onPurchaseEvent(context: Context, eventName: String,
                        flags: String? = null,
                        payEvtKey: String? = null,
                        orderId: String? = null,
                        currency: String? = null,
                        price: String? = null,
                        itemId: String? = null,
                        itemType: String? = null){

        // Same rule as onAdEvent: each non-null argument adds one snake_case key, and price
        // travels as a string, not a number.
        val map = HashMap<String, String>()
        flags?.let{ map.put("flags", it) }
        payEvtKey?.let{ map.put("pay_evt_key", it) }
        orderId?.let{ map.put("order_id", it) }
        currency?.let{ map.put("currency", it) }
        price?.let{ map.put("price", it) }
        itemId?.let{ map.put("item_id", it) }
        itemType?.let{ map.put("item_type", it) }

        logEvent(context, eventName, map)
    }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.onResume", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun onResume(activity: Activity){ if(supportEventSDK) EwEventSDK.onResume(activity) }

    /**
     * The fallback is a fresh empty HashMap, so callers get an empty map rather than null when
     * event support is off.
     */
    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.propertiesMap", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun propertiesMap(): Map<String, String> = runEventFun(HashMap()){ EwEventSDK.propertiesMap() }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.propertyNames", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun propertyNames(): Set<String> = runEventFun(HashSet()){ EwEventSDK.propertyNames() }

    /**
     * The explicit String? type argument lets null serve as the fallback.
     */
    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.propertyValue", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun propertyValue(name: String): String? = runEventFun<String?>(null){ EwEventSDK.propertyValue(name) }

    /**
     * Returns the fallback when config support is off, otherwise the delegate's result. The
     * fallback is built by the caller before this check, so it is created on every call even when
     * unused.
     */
    private fun <T> runConfigFun(fallback: T, call:() -> T): T = if(supportConfigSDK) call() else fallback
    /**
     * Mirror of runConfigFun keyed on supportEventSDK, with the same eager construction of the
     * fallback.
     */
    private fun <T> runEventFun(fallback:T, call:() -> T): T = if(supportEventSDK) call() else fallback



    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.setOnAnalyticsListener", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun setAnalyticsListener(listener: OnAnalyticsListener) = runEventFun(Unit){ EwEventSDK.setOnAnalyticsListener(listener) }

    @JvmStatic
    fun setLogEnabled(enable: Boolean){
        // The local log flag is set first and regardless of the event gate, so this facade's own
        // logging follows the setting even when event forwarding is off.
        AnalyticsLogUtil.logEnable = enable
        if(supportEventSDK) EwEventSDK.setLogEnabled(enable)
    }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.setOnlineJsonProvider", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun setOnlineJsonProvider(provider: OnlineJsonProvider) = runConfigFun(Unit){ EwConfigSDK.setOnlineJsonProvider(provider) }

    /**
     * The single listener is forwarded to setOnParamsListener, while the deprecation points
     * callers to two separate listener APIs.
     */
    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("onParamChangeListener,addOnParamsLoadedListener", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun setOnlineParamsListener(listener: OnParamsListener) = runConfigFun(Unit){ EwConfigSDK.setOnParamsListener(listener) }

    @Deprecated("建议改用EwConfigSDK支持", replaceWith = ReplaceWith("EwConfigSDK.setOnlineParamsProvider", "com.ixtafen.config.EwConfigSDK"))
    @JvmStatic
    fun setOnlineParamsProvider(provider: OnlineParamsProvider) = runConfigFun(Unit){ EwConfigSDK.setOnlineParamsProvider(provider) }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.setUserProperty", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun setUserProperty(context: Context, propertyName: String, propertyValue: String) = runEventFun(Unit){ EwEventSDK.setUserProperty(context, propertyName, propertyValue) }

    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.logEvent", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun logEvent(context: Context, event: String, params: Bundle) = runEventFun(Unit){ EwEventSDK.logEvent(context, event, params) }

    /**
     * Both logEvent overloads with params share the same gate and differ only in whether a Bundle
     * or a Map is handed to EwEventSDK.
     */
    @Deprecated("建议改用EwEventSDK支持", replaceWith = ReplaceWith("EwEventSDK.logEvent", "com.ixtafen.event.EwEventSDK"))
    @JvmStatic
    fun logEvent(context: Context, event: String, params: Map<String, Any>) = runEventFun(Unit){ EwEventSDK.logEvent(context, event, params) }



    /**
     * 使用参数监听改用[EwConfigSDK]实现（建议弃用）*/
    var onlineParamABController: OnParamsListener? = null
    /**
     * 使用参数监听改用[EwConfigSDK]实现（建议弃用）*/
    var paramBindProperty: Entry<String, Entry<String, RemoteValue>>? = null


    /**
     * 获取用户唯一标识符
     */
    @JvmStatic
    fun UUID(): String {
        // Reads the value straight from AnalyticsVersionInfo on each call; nothing is stored here.
        return AnalyticsVersionInfo.UUID
    }



    /**
     * Serves as input to initializeConfig, where the given constant is compared with the value of
     * each EwConfigSDK.RemoteSource entry.
     */
    enum class RemoteSource {
        FIREBASE,
        UMENG,
        YIFAN,
        CONFIG_JSON_notSupportYet,
        CUSTOM;
    }
    /**
     * Input to initializeEvent, where each constant is compared with the value of each
     * EwEventSDK.EventPlatform entry.
     */
    enum class AnalyticsPlatform {
        FIREBASE,
        UMENG,
        YIFAN;
    }

    /**
     * STATIC marks the placeholder value that get returns when config support is off.
     */
    enum class ValueSource {
        STATIC, LOCAL, REMOTE
    }

}
