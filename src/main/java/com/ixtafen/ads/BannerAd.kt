/*
 * Loads and shows a mediated banner at the bottom of the screen, inside a full-width FrameLayout
 * added to the activity's content view. loadAd creates the container once and requests a banner,
 * retrying with exponential backoff on failure. show makes the container visible and displays the
 * held banner. Dismissal destroys the banner, records the close time and reloads, and isLoaded
 * keeps a closed banner hidden for a cooldown.
 */
package com.ixtafen.ads

import android.app.Activity
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.xiaomi.ad.mediation.MMAdConfig
import com.xiaomi.ad.mediation.MMAdError
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class BannerAd(private val activity: Activity, adUnitId: String, val listener: AdListener)
    : BaseAd(activity, adUnitId, listener){

    val ad = Ad(AdType.BANNER, "xiaomi", adUnitId)
    private var bannerAd: MMBannerAd? = null
    private var container: FrameLayout? = null
    /**
     * The SDK loader is created and initialised once per BannerAd and reused for every reload.
     */
    private val impl = MMAdBanner(activity, adUnitId).apply { onCreate() }
    /**
     * This is the exponent for the next retry delay, and it is reset to initRetryCount after a
     * successful load.
     */
    private var retryAttempt = initRetryCount
    private var closeTime = 0L

    // A closed banner is not reported as loaded again for 30 seconds
    override fun isLoaded(): Boolean {
        return bannerAd != null && SystemClock.elapsedRealtime()-closeTime >= 30000
    }

    override fun loadAd() {
        // The container is made once and reused. It is attached on a later main-looper turn, so
        // the first load may receive it before it is in the view tree.
        if (container == null) {
            container = FrameLayout(activity)
            handler.post {
                val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.BOTTOM
                activity.addContentView(container, layoutParams)
            }
        }

        impl.load(MMAdConfig().apply {
            supportDeeplink = true
            imageWidth = 640
            imageHeight = 320
            viewWidth = 600
            viewHeight = 90
            setBannerContainer(container)
            setBannerActivity(activity)
        }, object : MMAdBanner.BannerAdListener {
            override fun onBannerAdLoaded(ads: List<MMBannerAd>?) {
                if (ads != null && ads.isNotEmpty()) {
                    bannerAd = ads[0]
                    retryAttempt = initRetryCount
                    listener.onAdLoaded(ad)
                } else {
                    logInfo("banner empty")
                    // An empty or null result is treated as a load failure, so it goes through the
                    // same retry path.
                    onBannerAdLoadError(MMAdError(-100))
                }
            }

            override fun onBannerAdLoadError(error: MMAdError) {
                // A retry is scheduled only while no banner is held, but the failure is reported
                // to the listener either way.
                if(bannerAd == null) {
                    // With the defaults (initRetryCount 2, maxRetryCount 7), the delays run 4, 8,
                    // 16, 32, 64 and 128 seconds, then stay at 128.
                    val retryDelay = TimeUnit.SECONDS.toMillis(
                            2.0.pow(min(maxRetryCount, retryAttempt++)).toLong()
                    )
                    handler.postDelayed({
                        loadAd()
                    }, retryDelay)
                }
                listener.onAdFailedToLoad(ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
            }
        })
    }

    override fun show(callback: ((AdResult) -> Unit)?) {
        if (isLoaded()) {
            handler.post {
                container?.visibility = View.VISIBLE
                bannerAd?.show(object : MMBannerAd.AdBannerActionListener {
                    override fun onAdShow() {
                        listener.onAdShown(ad)
                        // The height is recorded only once the container has been laid out with a
                        // positive size.
                        val height = container?.height ?: 0
                        if (height > 0)
                            AdManager.bannerHeight = height
                    }

                    override fun onAdClicked() {
                        listener.onAdClicked(ad)
                    }

                    // Clearing bannerAd and setting closeTime keep isLoaded false for at least 30
                    // seconds, even if the reload finishes sooner.
                    override fun onAdDismissed() {
                        listener.onAdClosed(ad)
                        container?.visibility = View.GONE
                        bannerAd?.destroy()
                        bannerAd = null
                        closeTime = SystemClock.elapsedRealtime()
                        handler.post {
                            loadAd()
                        }
                    }

                    override fun onAdRenderFail(errorCode: Int, msg: String?) {
                        listener.onAdFailedToShow(ad, Exception("banner errorCode:${errorCode}, $msg"))
                    }

                })
            }
            // COMPLETE means the show was queued, not that the banner has been displayed.
            callback?.invoke(AdResult.COMPLETE)
        } else {
            callback?.invoke(AdResult.FAIL)
        }
    }

    fun hide() {
        handler.post {
            container?.visibility = View.GONE
        }
    }

}
