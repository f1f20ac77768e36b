/*
 * Serves as a fixed AdListener whose real target can be set or swapped later through adListener.
 * Each callback goes to the current target. While adListener is null, events are dropped.
 */
package com.ixtafen.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener

class PlaceHolderAdListener: AdListener {
    /**
     * Read on every callback, so a reassignment applies to the next event.
     */
    var adListener: AdListener? = null

    override fun onAdClicked(ad: Ad) {
        adListener?.onAdClicked(ad)
    }

    override fun onAdClosed(ad: Ad) {
        adListener?.onAdClosed(ad)
    }

    override fun onAdFailedToLoad(ad: Ad, e: Exception) {
        adListener?.onAdFailedToLoad(ad, e)
    }

    override fun onAdFailedToShow(ad: Ad, e: Exception) {
        adListener?.onAdFailedToShow(ad, e)
    }

    override fun onAdLoaded(ad: Ad) {
        adListener?.onAdLoaded(ad)
    }

    override fun onAdRevenue(ad: Ad) {
        adListener?.onAdRevenue(ad)
    }

    override fun onAdRewarded(ad: Ad) {
        adListener?.onAdRewarded(ad)
    }

    override fun onAdShown(ad: Ad) {
        adListener?.onAdShown(ad)
    }
}
