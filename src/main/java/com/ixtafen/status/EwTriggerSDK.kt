/*
 * Dispatches named events to three listener lists: generic trigger listeners, ad listeners and
 * status listeners. trigger takes an event name and a parameter map, notifies the generic
 * listeners, and for Ad and ParamChange events also turns the map into typed callbacks. The typed
 * helpers work in the other direction: they notify typed listeners first, then build a map with
 * the shared Params keys for the generic listeners. triggerAbTest and triggerUserProperty also
 * store their value in EwStatusSDK before notifying.
 */
package com.ixtafen.status

import com.ixtafen.status.imp.StatusPool
import com.ixtafen.status.interf.ActionNotifier
import com.ixtafen.status.interf.AdListener
import com.ixtafen.status.interf.OnStatusChangeListener
import com.ixtafen.status.interf.OnTriggerListener
import java.util.HashMap

object EwTriggerSDK {

    object Event {
        const val Ad = "ad"
        const val AbTest = "AbTest"
        const val ParamChange = "paramChange"
        const val UserProperty = "userProperty"
    }

    object Params {
        const val AdType = "adType"
        const val AdResult = "adResult"
        const val AdPlatform = "adPlatform"
        const val ParamKey = "paramKey"
        const val ParamValue = "paramValue"
        const val ParamOldValue = "paramOldValue"
        const val UserPropertyName = "userPropertyName"
        const val UserPropertyValue = "userPropertyValue"
        const val AbTestName = "abTestName"
        const val AbTestVariant = "abTestVariant"
    }

    val Listeners = ActionNotifier<OnTriggerListener>()
    val AdListeners = ActionNotifier<AdListener>()
    val StatusListeners = ActionNotifier<OnStatusChangeListener>()

    /**
     * Tolerant integer lookup. An Int is returned as is and any other value is parsed from
     * toString, so "3" gives 3. "abc", 3.5 or a missing key give null.
     */
    private fun Map<String, Any?>.getIntParam(key: String): Int? {
        val value = get(key) ?: return null
        if (value is Int) return value
        return try {
            value.toString().toInt()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Notifies only the generic listeners; callers notify the typed lists themselves.
     */
    private fun innerDoAction(action: String, params: Map<String, Any?>) {
        Listeners.notifyListeners { onTrigger(action, params) }
    }

    fun addActionListener(actionListener: OnTriggerListener) {
        Listeners.addListener(actionListener)
    }

    fun removeActionListener(actionListener: OnTriggerListener) {
        Listeners.removeListener(actionListener)
    }

    fun trigger(event: String, params: Map<String, Any?>) {
        Listeners.notifyListeners { onTrigger(event, params) }
        when(event) {
            Event.Ad -> AdListeners.notifyListeners {
                onAdAction(
                    params.getIntParam(Params.AdType),
                    params.getIntParam(Params.AdResult),
                    params[Params.AdPlatform]?.toString()
                )
            }
            // A missing paramKey or paramValue becomes "unknown", and statusPool is null because
            // the map carries none. EwStatusSDK is registered here, so a paramKey of InstallDate
            // refreshes Days.
            Event.ParamChange -> StatusListeners.notifyListeners {
                onStatusChange(
                    params[Params.ParamKey]?.toString() ?: "unknown",
                    params[Params.ParamValue]?.toString() ?: "unknown",
                    params[Params.ParamOldValue]?.toString(),
                    null
                )
            }
        }
    }

    /**
     * Stores the variant under the AbTest status key. The map carries the test name only when one
     * is given.
     */
    fun triggerAbTest(variant: String, abTestName: String? = null) {
        EwStatusSDK[EwStatusSDK.Params.AbTest] = variant
        innerDoAction(Event.AbTest, HashMap<String, Any?>().apply {
            abTestName?.let {
                put(Params.AbTestName, abTestName)
            }
            put(Params.AbTestVariant, variant)
        })
    }

    /**
     * Null arguments are left out of the map rather than stored as null, so listeners reading it
     * with getIntParam also get null for them.
     */
    fun triggerAd(@AdListener.ADType adType: Int?, @AdListener.ADResult adResult: Int?, adPlatform: String?) {
        AdListeners.notifyListeners { onAdAction(adType, adResult, adPlatform) }
        innerDoAction(Event.Ad, HashMap<String, Any?>().apply {
            adType?.let { put(Params.AdType, adType) }
            adResult?.let { put(Params.AdResult, adResult) }
            adPlatform?.let { put(Params.AdPlatform, adPlatform) }
        })
    }

    /**
     * The statusPool reaches the typed listeners but is not put in the generic map, and oldValue
     * is added only when it is non-null.
     */
    fun triggerStatusChange(key: String, newValue: Any, oldValue: Any?, statusPool: StatusPool) {
        StatusListeners.notifyListeners { onStatusChange(key, newValue, oldValue, statusPool) }
        innerDoAction(Event.ParamChange, HashMap<String, Any?>().apply {
            put(Params.ParamKey, key)
            put(Params.ParamValue, newValue)
            oldValue?.let {
                put(Params.ParamOldValue, oldValue)
            }
        })
    }

    /**
     * The property name itself is used as the status key, so it can share a key with the Params
     * constants.
     */
    fun triggerUserProperty(propertyName: String, propertyValue: String) {
        EwStatusSDK[propertyName] = propertyValue
        innerDoAction(Event.UserProperty, mapOf(
            Params.UserPropertyName to  propertyName,
            Params.UserPropertyValue to  propertyValue
        ))
    }
}
