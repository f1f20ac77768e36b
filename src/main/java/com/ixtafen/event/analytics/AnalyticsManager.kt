/*
 * Routes analytics events and user properties to whichever of the Firebase, Umeng and DataAgent
 * SDKs are both present on the classpath and currently selected, sending through sdkX instead of
 * each SDK's own API when sdkX is enabled. Construction probes for each SDK class and registers a
 * StatePool creator. Each logEvent overload merges the shared default parameters with the
 * caller's, reports to each enabled platform, and sums the returned platform values into a handled
 * total. The same data then goes to listeners, the debugger, EventData, the logger and
 * EwEventSDK.listener.
 */
package com.ixtafen.event.analytics

import android.content.Context
import android.os.Bundle
import com.ixtafen.event.EwEventSDK
import com.ixtafen.event.debugger.DebuggerEvent
import com.ixtafen.pool.StatePool
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.sdkX
import com.google.firebase.analytics.FirebaseAnalytics
import com.umeng.analytics.MobclickAgent
import listener.AnalyticsListener
import logging.AppLogger
import com.ixtafen.status.interf.ActionNotifier
import app.prefs.PrefsManager
import proxy.ProxyStateValue
import stats.EventData
import app.tracking.DataAgent
import java.util.concurrent.ConcurrentHashMap

open class AnalyticsManager internal constructor(protected val listeners: ActionNotifier<AnalyticsListener>) {
    /**
     * The loaded flags are set by detectSdks. The enabled flags start false and are combined with
     * the loaded flags and EwEventSDK's onlyThisPlatform settings in the is*Enabled getters.
     */
    protected var firebaseLoaded = false
    protected var umengLoaded = false
    protected var yfLoaded = false
    protected var sdkxLoaded = false
    protected var firebaseEnabled = false
    protected var umengEnabled = false
    protected var yfEnabled = false
    protected var sdkxEnabled = false
    /**
     * Each event works on a HashMap copy of this concurrent map, so a default added or removed
     * mid-event does not change an event already being reported.
     */
    private val defaultParams: MutableMap<String, Any> = ConcurrentHashMap()

    /**
     * Only Firebase and DataAgent receive user properties; Umeng is never sent one here.
     */
    open fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        var handled = 0
        val stringValue = propertyValue.toString()
        if (isFirebaseEnabled) {
            // Through sdkX the raw value is passed, while the direct Firebase call takes the
            // string form.
            if (isSdkxEnabled) sdkX.setUserProperty(EventEndPoint.FIREBASE, propertyName, propertyValue) else FirebaseAnalytics.getInstance(context).setUserProperty(propertyName, stringValue)
            // handled sums the value of each platform that received the property. It is zero
            // when none did.
            handled += EwEventSDK.firebasePlatform.value
        }
        if (isYfEnabled) {
            if (isSdkxEnabled) sdkX.setUserProperty(EventEndPoint.YF, propertyName, propertyValue) else DataAgent.userSet(mapOf(propertyName to propertyValue))
            handled += EwEventSDK.yifanPlatform.value
        }

        // The value is stored even when handled is 0, so getUserProperty can still read it back.
        PrefsManager.putValueIn(propertyName, stringValue, COLLECTION_NAME)
        listeners.notifyListeners { onUserProperty(propertyName, stringValue) }
        DebuggerEvent.trackProperty(context, propertyName, propertyValue.toString())
        EventData.instance.recordProperty(propertyName, stringValue, handled)
        AppLogger.ifReady()?.info("设置用户属性", "$propertyName=$stringValue", AppLogger.formatPlatforms(handled))
    }

    fun getUserProperty(name: String): String? {
        return PrefsManager.getString(name, COLLECTION_NAME)
    }

    companion object {
        private const val COLLECTION_NAME = "ew_analytics"
        /**
         * Shared by every instance; when true it turns Umeng off unless Umeng is the exclusive
         * platform.
         */
        protected var umengBlocked = false
    }

    /**
     * Kotlin runs initializers in declaration order, so the flag fields above are already false
     * here and detectSdks' assignments are not overwritten.
     */
    init {
        detectSdks()
        // State names starting with "pp_" are served by proxy values
        StatePool.addCreator { name ->
            if (name.startsWith("pp_")) {
                // For example "pp_level" yields ProxyStateValue("level"); any other name gets null
                // from this creator.
                val simpleName = name.substring(3)
                return@addCreator ProxyStateValue(simpleName)
            }
            null
        }
    }

    /**
     * The whole map is pushed to Firebase each time, so Firebase's defaults track defaultParams
     * even when events go through sdkX.
     */
    fun addDefaultParam(context: Context, key: String, value: Any) {
        defaultParams[key] = value
        if (isFirebaseEnabled) {
            FirebaseAnalytics.getInstance(context).setDefaultEventParameters(toBundle(defaultParams))
        }
        StatePool.setValue(key, value)
        AppLogger.ifReady()?.info("添加默认埋点参数", "$key=$value")
    }

    fun removeDefaultParam(context: Context, key: String) {
        // Removing a key that was never added still resets its StatePool entry and logs a null old
        // value.
        StatePool.getEntry(key).reset(null)
        val oldValue= defaultParams.remove(key)
        if (isFirebaseEnabled) {
            FirebaseAnalytics.getInstance(context).setDefaultEventParameters(toBundle(defaultParams))
        }
        AppLogger.ifReady()?.info("移除默认埋点参数", "$key->$oldValue")
    }

    protected fun detectSdks() {
        try {
            // Touching the class literal forces it to load; a missing library raises
            // NoClassDefFoundError, a Throwable rather than an Exception, so the flag stays false.
            FirebaseAnalytics::class.java.name
            firebaseLoaded = true
        } catch (ignored: Throwable) {
        }
        try {
            MobclickAgent::class.java.name
            umengLoaded = true
        } catch (ignored: Throwable) {
        }
        try {
            DataAgent::class.java.name
            yfLoaded = true
        } catch (ignored: Throwable) {
        }
        try {
            sdkX::class.java
            sdkxLoaded = true
        } catch (ignored: Throwable) {
        }
    }

    /**
     * && binds tighter than ||, so Firebase is on when it is loaded and either exclusive, or no
     * other platform is exclusive and firebaseEnabled. For example, with Umeng exclusive and
     * firebaseEnabled true, this is false.
     */
    val isFirebaseEnabled: Boolean
        get() = firebaseLoaded && (EwEventSDK.firebasePlatform.onlyThisPlatform ||
                !EwEventSDK.umengPlatform.onlyThisPlatform &&
                !EwEventSDK.yifanPlatform.onlyThisPlatform && firebaseEnabled)
    val isUmengEnabled: Boolean
        get() = umengLoaded && (EwEventSDK.umengPlatform.onlyThisPlatform ||
                !umengBlocked &&
                !EwEventSDK.firebasePlatform.onlyThisPlatform &&
                !EwEventSDK.yifanPlatform.onlyThisPlatform && umengEnabled)
    val isYfEnabled: Boolean
        get() = yfLoaded && (EwEventSDK.yifanPlatform.onlyThisPlatform ||
                !EwEventSDK.firebasePlatform.onlyThisPlatform &&
                !EwEventSDK.umengPlatform.onlyThisPlatform && yfEnabled)
    /**
     * sdkX changes only the route events take, not which platforms receive them.
     */
    val isSdkxEnabled: Boolean
        get() = sdkxLoaded && sdkxEnabled

    /**
     * Firebase gets no parameters here because it already holds the defaults from
     * setDefaultEventParameters. Umeng and DataAgent get a copy of the defaults, or null when
     * there are none.
     */
    fun logEvent(context: Context, event: String) {
        var handled = 0
        val params: MutableMap<String, Any>? = if (defaultParams.isNotEmpty()) HashMap(defaultParams) else null
        handled += reportToFirebase(context, event, null)
        handled += reportToUmeng(context, event, params)
        handled += reportToYf(event, params)
        listeners.notifyListeners { onEvent(event, params) }
        DebuggerEvent.trackEvent(context, event, params)
        EventData.instance.record(event, params, handled)
        AppLogger.ifReady()?.info(event, AppLogger.formatPlatforms(handled))
        EwEventSDK.listener?.onEvent(event, params)
    }

    fun logEvent(context: Context, event: String, params: Bundle) {
        var handled = 0
        // The caller's values are copied after the defaults, so a caller key overrides a default
        // with the same name.
        val map: MutableMap<String, Any> = HashMap(defaultParams)
        // Bundle entries whose value is null are skipped, because the map holds only non-null
        // values.
        copyBundleInto(params, map)
        handled += reportToFirebase(context, event, map)
        handled += reportToUmeng(context, event, map)
        handled += reportToYf(event, map)
        listeners.notifyListeners { onEvent(event, map) }
        DebuggerEvent.trackEvent(context, event, map)
        EventData.instance.record(event, map, handled)
        AppLogger.ifReady()?.info(event, map, AppLogger.formatPlatforms(handled))
        EwEventSDK.listener?.onEvent(event, map)
    }

    fun logEvent(context: Context, event: String, params: Map<String, Any>) {
        var handled = 0
        val map: MutableMap<String, Any> = HashMap(defaultParams)
        map.putAll(params)
        handled += reportToFirebase(context, event, map)
        handled += reportToUmeng(context, event, map)
        handled += reportToYf(event, map)
        listeners.notifyListeners { onEvent(event, map) }
        DebuggerEvent.trackEvent(context, event, map)
        EventData.instance.record(event, map, handled)
        AppLogger.ifReady()?.info(event, map, AppLogger.formatPlatforms(handled))
        EwEventSDK.listener?.onEvent(event, map)
    }

    /**
     * Returns the platform's value when it reported and 0 otherwise; callers add this into
     * handled.
     */
    private fun reportToFirebase(context: Context, event: String, map: Map<String, Any>?): Int {
        if (!isFirebaseEnabled) {
            return 0
        }
        if (isSdkxEnabled) {
            sdkX.trackEvent(EventEndPoint.FIREBASE, event, map)
        } else {
            val bundle = if (map == null) null else toBundle(map)
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
        }
        return EwEventSDK.firebasePlatform.value
    }

    private fun reportToUmeng(context: Context, event: String, map: Map<String, Any>?): Int {
        if (!isUmengEnabled) {
            return 0
        }
        if (isSdkxEnabled) {
            sdkX.trackEvent(EventEndPoint.UMENG, event, map)
        } else if (map == null) {
            MobclickAgent.onEvent(context, event)
        } else {
            MobclickAgent.onEventObject(context, event, map)
        }
        return EwEventSDK.umengPlatform.value
    }

    private fun reportToYf(event: String, map: Map<String, Any>?): Int {
        if (!isYfEnabled) {
            return 0
        }
        if (isSdkxEnabled) {
            sdkX.trackEvent(EventEndPoint.YF, event, map)
        } else {
            DataAgent.track(event, map)
        }
        return EwEventSDK.yifanPlatform.value
    }

    /**
     * Fills dst in place; the returned map is dst itself.
     */
    private fun copyBundleInto(src: Bundle, dst: MutableMap<String, Any>): Map<String, Any> {
        for (key in src.keySet()) {
            val value = src[key] ?: continue
            dst[key] = value
        }
        return dst
    }

    /**
     * Int, Long, Boolean, String, Float and Double keep their type. Any other value is stored as
     * its toString(), so listOf(1, 2) becomes "[1, 2]".
     */
    private fun toBundle(args: Map<String, Any>): Bundle {
        val bundle = Bundle()
        for ((key, value) in args) {
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
