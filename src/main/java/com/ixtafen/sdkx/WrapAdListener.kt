/*
 * Forwards every AdListener callback unchanged to the wrapped listener. Because the class is open,
 * a subclass can override only the callbacks it needs to intercept and call super to keep
 * delegating the rest.
 */
package com.ixtafen.sdkx

open class WrapAdListener(private var adListener: AdListener) : AdListener {
  override fun onAdShown(ad: Ad) = adListener.onAdShown(ad)

  override fun onAdFailedToShow(ad: Ad, e: Exception) = adListener.onAdFailedToShow(ad, e)

  override fun onAdClicked(ad: Ad) = adListener.onAdClicked(ad)

  override fun onAdRewarded(ad: Ad) = adListener.onAdRewarded(ad)

  override fun onAdClosed(ad: Ad) = adListener.onAdClosed(ad)

  override fun onAdRequest(ad: Ad) = adListener.onAdRequest(ad)

  override fun onAdLoaded(ad: Ad) = adListener.onAdLoaded(ad)

  override fun onAdFailedToLoad(ad: Ad, e: Exception) = adListener.onAdFailedToLoad(ad, e)

  override fun onAdRevenue(ad: Ad) = adListener.onAdRevenue(ad)
}
