/*
 * Ad operations whose defaults mostly do nothing, with hasAd false and bannerHeight 0, so an
 * implementation overrides only what it supports.
 */
package com.ixtafen.sdkx

import android.app.Activity

interface AdsComponent {

    /**
     * 关闭指定类型的广告
     */
    fun disableAd(type: AdType?) {}

    fun hasAd(type: AdType): Boolean = false

    /**
     * 展示广告
     */
    fun showAd(type: AdType, callback: ((AdResult) -> Unit)? = null) {}

    val bannerHeight: Int get() = 0

    /**
     * By default the height is ignored and the banner is shown through showAd.
     */
    fun showBanner(height: Int) {
        showAd(AdType.BANNER)
    }

    /**
     * 隐藏
     */
    fun hideBanner() {}

    fun showNative(params: NativeAdParams) {}

    fun hideNative() {}

    fun skipSplashAdOnce() {}

    fun showDebugger(activity: Activity) {}

    fun setAdListener(adListener: AdListener) {}
}
