/*
 * Decorates an AdListener. Each callback first passes the event to the wrapped listener through
 * the superclass, then logs it with the ad type in lowercase. The two failure events go to
 * logError and the rest to logInfo. The class is open, so subclasses can add handling while
 * keeping the logging.
 */
package com.ixtafen.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

open class LoggingAdListener(adListener: AdListener) : WrapAdListener(adListener) {
    override fun onAdShown(ad: Ad) {
        super.onAdShown(ad)
        logInfo("${ad.type.toString().lowercase()} onAdShown")
    }

    override fun onAdClosed(ad: Ad) {
        super.onAdClosed(ad)
        logInfo("${ad.type.toString().lowercase()} onAdClosed")
    }

    override fun onAdClicked(ad: Ad) {
        super.onAdClicked(ad)
        logInfo("${ad.type.toString().lowercase()} onAdClicked")
    }

    override fun onAdRequest(ad: Ad) {
        super.onAdRequest(ad)
        logInfo("${ad.type.toString().lowercase()} onAdRequest")
    }

    override fun onAdLoaded(ad: Ad) {
        super.onAdLoaded(ad)
        logInfo("${ad.type.toString().lowercase()} onAdLoaded")
    }

    override fun onAdRewarded(ad: Ad) {
        super.onAdRewarded(ad)
        logInfo("${ad.type.toString().lowercase()} onAdRewarded")
    }

    override fun onAdFailedToLoad(ad: Ad, e: Exception) {
        super.onAdFailedToLoad(ad, e)
        // Only the exception's message is logged, which prints "null" when the exception carries
        // none.
        logError("${ad.type.toString().lowercase()} onAdFailedToLoad msg:${e.message}")
    }

    override fun onAdFailedToShow(ad: Ad, e: Exception) {
        super.onAdFailedToShow(ad, e)
        logError("${ad.type.toString().lowercase()} onAdFailedToShow msg:${e.message}")
    }

    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        logInfo("${ad.type.toString().lowercase()} onAdRevenue")
    }
}
