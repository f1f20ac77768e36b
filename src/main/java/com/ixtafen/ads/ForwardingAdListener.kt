/*
 * Passes each callback it overrides on to a replaceable delegate. AdManager hands this object to
 * the ad loaders once, so the app's listener can be set or swapped later without rebuilding them.
 */
package com.ixtafen.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener

class ForwardingAdListener : AdListener {
    /**
     * Null until set; events that arrive meanwhile are dropped, not queued.
     */
    var delegate: AdListener? = null

    override fun onAdClicked(ad: Ad) {
        delegate?.onAdClicked(ad)
    }

    override fun onAdClosed(ad: Ad) {
        delegate?.onAdClosed(ad)
    }

    override fun onAdFailedToLoad(ad: Ad, error: Exception) {
        delegate?.onAdFailedToLoad(ad, error)
    }

    override fun onAdFailedToShow(ad: Ad, error: Exception) {
        delegate?.onAdFailedToShow(ad, error)
    }

    override fun onAdLoaded(ad: Ad) {
        delegate?.onAdLoaded(ad)
    }

    override fun onAdRequest(ad: Ad) {
        delegate?.onAdRequest(ad)
    }

    override fun onAdRevenue(ad: Ad) {
        delegate?.onAdRevenue(ad)
    }

    override fun onAdRewarded(ad: Ad) {
        delegate?.onAdRewarded(ad)
    }

    override fun onAdShown(ad: Ad) {
        delegate?.onAdShown(ad)
    }
}
