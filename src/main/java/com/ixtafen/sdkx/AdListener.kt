/*
 * Ad lifecycle callbacks. Only shown, clicked, rewarded and closed must be implemented; the load,
 * request, failure and revenue callbacks do nothing by default.
 */
package com.ixtafen.sdkx

interface AdListener {
    fun onAdLoaded(ad: Ad) {}

    fun onAdFailedToLoad(ad: Ad, e: Exception) {}

    fun onAdRequest(ad: Ad) {}

    /**
     * 显示成功
     */
    fun onAdShown(ad: Ad)

    /**
     * 显示失败
     */
    fun onAdFailedToShow(ad: Ad, e: Exception) {}

    fun onAdClicked(ad: Ad)

    /**
     * 获取广告奖励
     */
    fun onAdRewarded(ad: Ad)

    /**
     * 广告被关闭
     */
    fun onAdClosed(ad: Ad)

    /**
     * 有广告收入的回调
     */
    fun onAdRevenue(ad: Ad) {}
}
