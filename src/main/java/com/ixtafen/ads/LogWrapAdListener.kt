/*
 * Wraps another AdListener so each ad event is handled by the WrapAdListener superclass first and
 * then passed to logInfo or logError. Each log message starts with the ad's type in lower case,
 * followed by the event name. The class is open, so subclasses can extend the same chain.
 */
package com.ixtafen.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

open class LogWrapAdListener(adListener: AdListener): WrapAdListener(adListener) {


    override fun onAdClicked(ad: Ad) {
        super.onAdClicked(ad)
        logInfo("${ad.type.toString().lowercase()} onAdClicked")
    }

    override fun onAdClosed(ad: Ad) {
        super.onAdClosed(ad)
        logInfo("${ad.type.toString().lowercase()} onAdClosed")
    }

    override fun onAdFailedToLoad(ad: Ad, e: Exception) {
        super.onAdFailedToLoad(ad, e)
        // Failure events go to logError instead of logInfo and add the exception message, e.g.
        // "video onAdFailedToLoad msg:timeout".
        logError("${ad.type.toString().lowercase()} onAdFailedToLoad msg:${e.message}")
    }

    override fun onAdFailedToShow(ad: Ad, e: Exception) {
        super.onAdFailedToShow(ad, e)
        logError("${ad.type.toString().lowercase()} onAdFailedToShow msg:${e.message}")
    }

    override fun onAdLoaded(ad: Ad) {
        super.onAdLoaded(ad)
        logInfo("${ad.type.toString().lowercase()} onAdLoaded")
    }

    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        logInfo("${ad.type.toString().lowercase()} onAdRevenue")
    }

    override fun onAdRewarded(ad: Ad) {
        super.onAdRewarded(ad)
        logInfo("${ad.type.toString().lowercase()} onAdRewarded")
    }

    override fun onAdShown(ad: Ad) {
        super.onAdShown(ad)
        logInfo("${ad.type.toString().lowercase()} onAdShown")
    }
}
