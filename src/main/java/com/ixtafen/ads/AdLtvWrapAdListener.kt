/*
 * Reports ad impressions and clicks to Adjust as one configured event, after first passing each
 * callback on to the wrapped listener. Each report carries the ad unit, the lowercased ad type,
 * the network, an event code and a timestamp, and is also written to the log when logging is
 * enabled.
 */
package com.ixtafen.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

class AdLtvWrapAdListener(private val eventId: String, adListener: AdListener) : WrapAdListener(adListener) {

    private fun adLtv(ad: Ad, event: String){
        val adjustEvent = AdjustEvent(eventId)
        adjustEvent.addCallbackParameter("ad_pid", ad.adUnitId)
        adjustEvent.addCallbackParameter("ad_adtype", ad.type.toString().lowercase())
        adjustEvent.addCallbackParameter("ad_adnet", ad.networkName)
        adjustEvent.addCallbackParameter("ad_event", event)
        // The timestamp is Unix time in whole seconds, built separately for the event and for the
        // log line.
        adjustEvent.addCallbackParameter("ad_date", (System.currentTimeMillis()/1000).toInt().toString())
        if(isLogEnabled()) {
            val params = mapOf(
                "ad_pid" to ad.adUnitId,
                "ad_adtype" to ad.type.toString().lowercase(),
                "ad_adnet" to ad.networkName,
                "ad_event" to event,
                "ad_date" to (System.currentTimeMillis()/1000).toInt().toString()
            )
            val sb = StringBuilder("adLtv ")
            for (key in params.keys) {
                sb.append(key).append(":").append(params[key]).append(" ")
            }
            logInfo(sb.toString())
        }
        Adjust.trackEvent(adjustEvent)
    }

    override fun onAdClicked(ad: Ad) {
        super.onAdClicked(ad)
        // Clicks are sent with event code 2, and shown ads below with code 1.
        adLtv(ad, "2")
    }

    override fun onAdShown(ad: Ad) {
        super.onAdShown(ad)
        adLtv(ad, "1")
    }
}
