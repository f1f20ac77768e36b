/*
 * Wraps another AdListener so that shown and clicked ads are also reported to Adjust as one event,
 * identified by eventId. Each event carries the ad's unit id, lowercase type, network, an event
 * code and a Unix-seconds timestamp as callback parameters.
 */
package com.ixtafen.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

open class AdjustAdListener(val eventId: String, adListener: AdListener) : WrapAdListener(adListener) {

    /**
     * Uses event code 1 for shown and 2 for clicked. When logging is on, the same fields are also
     * printed as a single "adLtv key:value" line.
     */
    fun trackAdEvent(ad: Ad, event: String) {

        val adjustAdEvent = AdjustEvent(eventId)
        adjustAdEvent.addCallbackParameter("ad_pid", ad.adUnitId)
        adjustAdEvent.addCallbackParameter("ad_adtype", ad.type.toString().lowercase())
        adjustAdEvent.addCallbackParameter("ad_adnet", ad.networkName)
        adjustAdEvent.addCallbackParameter("ad_event", event)
        adjustAdEvent.addCallbackParameter("ad_date", (System.currentTimeMillis() / 1000).toInt().toString())
        if (isLogEnabled()) {
            val map = mapOf(
                "ad_pid" to ad.adUnitId,
                "ad_adtype" to ad.type.toString().lowercase(),
                "ad_adnet" to ad.networkName,
                "ad_event" to event,
                "ad_date" to (System.currentTimeMillis() / 1000).toInt().toString()
            )
            var s = "adLtv "
            map.forEach {
                s += (it.key + ":" + it.value + " ")
            }
            notice(s)
        }
        Adjust.trackEvent(adjustAdEvent)
    }

    override fun onAdClicked(ad: Ad) {
        // super is called first, and the Adjust event is sent afterwards.
        super.onAdClicked(ad)
        trackAdEvent(ad, "2")
    }

    override fun onAdShown(ad: Ad) {
        super.onAdShown(ad)
        trackAdEvent(ad, "1")
    }

}
