/*
 * Forwards event logging, default event parameters and user properties to one AnalyticsManager,
 * which shares the listener notifier held beside it. Each platform constant wraps the same
 * forwarding calls and keeps its own onlyThisPlatform flag raised for the duration of each call.
 * The flag is lowered again once the call returns or throws.
 */
package com.ixtafen.event

import android.content.Context
import android.os.Bundle
import com.ixtafen.event.analytics.AnalyticsManager
import com.ixtafen.status.interf.ActionNotifier
import listener.AnalyticsListener

object EwEventSDK {

    @JvmStatic
    var listener: AnalyticsListener? = null

    @JvmStatic
    val firebasePlatform = EventPlatform.FIREBASE
    @JvmStatic
    val umengPlatform: EventPlatform = EventPlatform.UMENG
    @JvmStatic
    val yifanPlatform: EventPlatform = EventPlatform.YIFAN
    /** The platform that the SDKs' own events and properties go to: the tracking agent. */
    @JvmStatic
    val eventPlatform: EventPlatform = EventPlatform.YIFAN

    private var platforms = arrayOf<EventPlatform>()
    /**
     * Must be declared before analyticsManager, because object properties initialize in order and
     * the manager is built with this notifier.
     */
    val listeners = ActionNotifier<AnalyticsListener>()
    val analyticsManager = AnalyticsManager(listeners)


    @JvmStatic
    fun addDefaultParameter(context: Context, key: String, value: Any) {
        analyticsManager.addDefaultParam(context, key, value)
    }

    @JvmStatic
    fun logEvent(context: Context, event: String) {
        analyticsManager.logEvent(context, event)
    }

    @JvmStatic
    fun logEvent(context: Context, event: String, params: Bundle) {
        analyticsManager.logEvent(context, event, params)
    }

    /**
     * filterValues builds a new map, so the caller's map keeps its null entries.
     */
    @JvmStatic
    fun logEvent(context: Context, event: String, params: Map<String, Any?>) {
        // Null values are dropped, as the Bundle form drops them.
        @Suppress("UNCHECKED_CAST")
        analyticsManager.logEvent(context, event, params.filterValues { it != null } as Map<String, Any>)
    }

    /**
     * This reads a user property, not a default parameter, so a value stored with setUserProperty
     * can be read back here.
     */
    @JvmStatic
    fun getParameter(name: String) = analyticsManager.getUserProperty(name)

    @JvmStatic
    fun removeDefaultParameter(context: Context, key: String) {
        analyticsManager.removeDefaultParam(context, key)
    }

    @JvmStatic
    fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
        analyticsManager.setUserProperty(context, propertyName, propertyValue)
    }

    @JvmStatic
    fun setUserProperty(context: Context, propertyName: String, propertyValue: String) {
        // Passed as Any so the general overload is called instead of this one
        setUserProperty(context, propertyName, propertyValue as Any)
    }

    /**
     * The values 1, 2 and 4 are distinct powers of two, so any OR of them stays unique: for
     * example, FIREBASE with YIFAN gives 5.
     */
    enum class EventPlatform(val value: Int) {
        FIREBASE(1),
        UMENG(2),
        YIFAN(4);

        /**
         * True only while one of this constant's own calls is running.
         */
        var onlyThisPlatform = false

        // Runs the call while this platform is flagged as the only target
        private fun onlyThisPlatform(function: () -> Unit) {
            onlyThisPlatform = true
            try {
                function.invoke()
            } finally {
                // Lowering the flag in finally means an exception cannot leave it set for later
                // calls that were meant for every platform.
                onlyThisPlatform = false
            }
        }

        fun logEvent(context: Context, event: String) {
            // For example, UMENG.logEvent(ctx, "x") sets UMENG's flag, runs the ordinary
            // EwEventSDK.logEvent path, and then clears the flag.
            onlyThisPlatform { EwEventSDK.logEvent(context, event) }
        }

        fun logEvent(context: Context, event: String, params: Bundle) {
            onlyThisPlatform { EwEventSDK.logEvent(context, event, params) }
        }

        fun logEvent(context: Context, event: String, params: Map<String, Any?>) {
            onlyThisPlatform { EwEventSDK.logEvent(context, event, params) }
        }

        fun addDefaultEventParameters(context: Context, key: String, value: Any) {
            onlyThisPlatform { EwEventSDK.addDefaultParameter(context, key, value) }
        }

        fun removeDefaultEventParameters(context: Context, key: String) {
            onlyThisPlatform { EwEventSDK.removeDefaultParameter(context, key) }
        }

        fun setUserProperty(context: Context, propertyName: String, propertyValue: Any) {
            onlyThisPlatform {
                EwEventSDK.setUserProperty(context, propertyName, propertyValue)
            }
        }
    }
}
