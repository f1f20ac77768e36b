/*
 * Acts as the singleton ad front end. scheduleInit posts SDK setup to the main thread 800 ms
 * later, and initMiMoSdk builds the listener chain and starts the Xiaomi mediation SDK.
 * MiMoInitListener.onSuccess then creates and loads one loader per type not yet disabled and sets
 * initialized. Until that flag is set, hasAd answers false and showAd does nothing. The app
 * listener reaches the loaders through listenerProxy, so it can be set at any time.
 */
package com.ixtafen.ads

import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.AdsComponent
import com.ixtafen.sdkx.NativeAdParams
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk

internal typealias NativeAdLoader = XiaomiNativeAdController

object AdManager : AdsComponent {
    /**
     * Only grows; nothing shown removes a type once it is disabled.
     */
    private val disabledAdTypes = mutableSetOf<AdType>()

    /**
     * 禁用某类广告；传 null 时全部禁用
     */
    override fun disableAd(type: AdType?) {
        // Disabling after init leaves the loader in place, but hasAd then returns false and showAd
        // reports FAIL.
        if (type != null) {
            disabledAdTypes.add(type)
        } else {
            AdType.values().forEach {
                disabledAdTypes.add(it)
            }
        }
    }

    /**
     * 65 dp in pixels from the system density, e.g. density 3 gives 195; scheduleInit may raise
     * it.
     */
    override var bannerHeight: Int = (Resources.getSystem().displayMetrics.density * 65).toInt()
    private var videoAd: VideoAdLoader? = null
    private var interstitialAd: InterstitialAdLoader? = null
    private var bannerAd: BannerAdLoader? = null
    private var nativeAd: NativeAdLoader? = null
    private var initialized = false
    private var initScheduled = false
    private var splashAdEnabled = true

    /**
     * Loaders receive this proxy through the listener chain instead of the app listener, so
     * setAdListener works before or after init.
     */
    private val listenerProxy = ForwardingAdListener()

    val currentBannerHeight: Int
        get() = bannerHeight


    override fun setAdListener(adListener: AdListener) {
        listenerProxy.delegate = adListener
    }

    override fun skipSplashAdOnce() {
        markSplashSkipped(true)
    }

    override fun hasAd(type: AdType): Boolean {
        if (!initialized || disabledAdTypes.contains(type)) {
            return false
        }
        return when (type) {
            AdType.BANNER -> bannerAd != null && (bannerAd?.isLoaded() == true)
            AdType.INTERSTITIAL -> interstitialAd != null && (interstitialAd?.isLoaded() == true)
            AdType.NATIVE -> nativeAd != null && (nativeAd?.isLoaded() == true)
            AdType.VIDEO -> videoAd != null && (videoAd?.isAdLoaded() == true)
            else -> false
        }
    }

    override fun hideBanner() {
        if (!initialized) {
            return
        }
        bannerAd?.hideBanner()
    }

    override fun showNative(params: NativeAdParams) {
        nativeAd?.updateParams(params)
    }

    override fun hideNative() {
        nativeAd?.destroyOnUiThread()
    }

    /**
     * Runs once for the singleton; later calls return at once, even if the first init failed.
     */
    fun scheduleInit(activity: Activity) {
        if (initScheduled) {
            return
        }
        initScheduled = true
        val dm = activity.resources.displayMetrics
        // Uses integer division: 2400/1080 is 2, so tall screens get a 109 dp banner, while
        // 1920/1080 is 1 and keeps 65 dp.
        if (dm.heightPixels / dm.widthPixels >= 2) {
            bannerHeight = (dm.density * 109).toInt()
        }
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ initMiMoSdk(activity) }, 800L)
    }

    fun initMiMoSdk(activity: Activity) {
        // Loaders get the outermost wrapper: AdjustAdListener when an ltv key is set, around
        // LoggingAdListener, around listenerProxy.
        var listener: AdListener = LoggingAdListener(listenerProxy)
        var adLtvKey = getConfig("sdkX_adLtvKey")
        if (adLtvKey.isValidValue()) {
            listener = AdjustAdListener(adLtvKey, listener)
        }

        val sdkConfig = MIMOAdSdkConfig.Builder()
            .setDebug(isLogEnabled())
            .build()
        MiMoNewSdk.init(
            activity,
            getConfig("sdkX_appId"),
            getAppName(activity),
            sdkConfig,
            MiMoInitListener(activity, listener)
        )
    }

    /**
     * Loaders are created only here, so a type disabled before this callback never gets one.
     */
    class MiMoInitListener(private val activity: Activity, private val listener: AdListener) : IMediationConfigInitListener {
        override fun onSuccess() {
            if (!disabledAdTypes.contains(AdType.VIDEO)) {
                val videoAdId = getConfig("sdkX_videoId")
                videoAd = VideoAdLoader(activity, videoAdId, listener)
            }
            if (!disabledAdTypes.contains(AdType.INTERSTITIAL)) {
                val interstitialId = getConfig("sdkX_interstitialId")
                interstitialAd = InterstitialAdLoader(activity, interstitialId, listener)
            }
            if (!disabledAdTypes.contains(AdType.BANNER)) {
                val bannerId = getConfig("sdkX_bannerId")
                bannerAd = BannerAdLoader(activity, bannerId, listener)
            }
            // Loading starts only after all loaders exist; a null loader is skipped.
            videoAd?.loadAd()
            interstitialAd?.loadAd()
            bannerAd?.loadBanner()
            val nativeId = getConfig("sdkX_nativeId")
            // Native ads also need a valid configured id; without one, nativeAd stays null.
            if (nativeId.isValidValue()) {
                if (!disabledAdTypes.contains(AdType.NATIVE)) {
                    nativeAd = NativeAdLoader(activity, nativeId, listener).also { it.loadAd() }
                }
            }
            // Set last, so hasAd and showAd only see loaders that are fully built.
            initialized = true
            notice("ads init onSuccess")
        }

        /**
         * Only logs the failure; initialized stays false, and scheduleInit will not try again.
         */
        override fun onFailed(errorCode: Int) {
            notice("ads init onFailed errorCode: $errorCode")
        }
    }

    /**
     * Can only turn splash ads off; passing false leaves the flag unchanged.
     */
    fun markSplashSkipped(skipped: Boolean) {
        if (skipped) {
            splashAdEnabled = false
        }
    }

    override fun showAd(type: AdType, callback: ((AdResult) -> Unit)?) {
        // Disabled types fail at once through the callback, while an uninitialized manager returns
        // without ever calling it.
        if (disabledAdTypes.contains(type)) {
            callback?.invoke(AdResult.FAIL)
            return
        }
        if (!initialized) {
            return
        }
        when (type) {
            AdType.BANNER -> {
                bannerAd?.showAd(callback)
            }
            AdType.INTERSTITIAL -> {
                interstitialAd?.show(callback)
            }
            AdType.NATIVE -> {
                nativeAd?.refreshAd(callback)
            }
            AdType.VIDEO -> {
                videoAd?.showAd(callback)
            }
            else -> {}
        }
    }
}
