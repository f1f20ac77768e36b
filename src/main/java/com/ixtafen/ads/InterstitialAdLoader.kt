/*
 * Loads and shows a full-screen interstitial through the Xiaomi mediation SDK and reports each
 * stage to the AdListener with one fixed Ad descriptor. loadAd keeps a successful ad in
 * interstitialAd and resets the retry counter. On a failure it schedules a retry on the handler
 * with an exponential delay. show hands the held ad to the activity on the handler and clears it,
 * so each loaded ad is shown once. Closing starts a fresh load and delivers COMPLETE, while a
 * render failure schedules a delayed reload and delivers FAIL.
 */
package com.ixtafen.ads

import android.app.Activity
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.xiaomi.ad.mediation.MMAdConfig
import com.xiaomi.ad.mediation.MMAdError
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class InterstitialAdLoader(
    activity: Activity,
    adUnitId: String,
    listener: AdListener,
) : BaseXiaomiAd(activity, adUnitId, listener) {
    private val adInfo = Ad(AdType.INTERSTITIAL, "xiaomi", adUnitId)
    private val interstitial = MMAdFullScreenInterstitial(activity, adUnitId)

    private var retryCount = 0
    private val size = run {
        val density = activity.resources.displayMetrics.density
        Pair((1080 / density).toInt(), (1920 / density).toInt())
    }

    private var interstitialAd: MMFullScreenInterstitialAd? = null

    init {
        interstitial.onCreate()
        // Starting at backoffStart means the first failure waits 2^backoffStart seconds.
        retryCount = backoffStart
    }

    override fun loadAd() {
        val config = MMAdConfig().apply {
            supportDeeplink = true
            imageWidth = 1080
            imageHeight = 1920
            viewWidth = 1080
            viewHeight = 1920
            setInsertActivity(activity)
        }
        interstitial.load(config, object : MMAdFullScreenInterstitial.FullScreenInterstitialAdListener {
            override fun onFullScreenInterstitialAdLoaded(ad: MMFullScreenInterstitialAd?) {
                if (ad == null) {
                    // A null ad is turned into a load error with code -100, so it takes the same
                    // retry path as a real failure.
                    onFullScreenInterstitialAdLoadError(MMAdError(-100))
                    return
                }
                interstitialAd = ad
                interstitialAd?.setInteractionListener(object : MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener {
                    override fun onAdShown(ad: MMFullScreenInterstitialAd?) {
                        listener.onAdShown(adInfo)
                    }

                    override fun onAdVideoComplete(ad: MMFullScreenInterstitialAd?) {
                    }

                    override fun onAdVideoSkipped(ad: MMFullScreenInterstitialAd?) {
                    }

                    override fun onAdClosed(ad: MMFullScreenInterstitialAd?) {
                        // The reload is posted, so it runs after this close callback has returned.
                        handler.post {
                            loadAd()
                        }
                        listener.onAdClosed(adInfo)
                        deliverResult(AdResult.COMPLETE)
                    }

                    override fun onAdRenderFail(ad: MMFullScreenInterstitialAd?, errorCode: Int, errorMsg: String?) {
                        // The delay is 2^min(backoffCap, retryCount) seconds, and the counter
                        // grows after each use. With a start of 0 and a cap of 3, the waits run 1,
                        // 2, 4, 8, 8 s.
                        val timeout = TimeUnit.SECONDS.toMillis(2.0.pow(min(backoffCap, retryCount++)).toLong())
                        handler.postDelayed({
                            loadAd()
                        }, timeout)
                        val msg = "interstitial errorCode:$errorCode, msg:$errorMsg"
                        listener.onAdFailedToShow(adInfo, Exception(msg))
                        deliverResult(AdResult.FAIL)
                    }

                    override fun onAdClicked(ad: MMFullScreenInterstitialAd?) {
                        listener.onAdClicked(adInfo)
                    }
                })
                // The counter is reset only once an ad has loaded, so the next failure waits from
                // the shortest delay again.
                retryCount = backoffStart
                listener.onAdLoaded(adInfo)
            }

            override fun onFullScreenInterstitialAdLoadError(mmAdError: MMAdError) {
                val timeout = TimeUnit.SECONDS.toMillis(2.0.pow(min(backoffCap, retryCount++)).toLong())
                handler.postDelayed({
                    loadAd()
                }, timeout)
                listener.onAdFailedToLoad(adInfo, Exception("errorCode:" + mmAdError.errorCode + ", msg:" + mmAdError.errorMessage))
            }
        })
    }

    override fun show(callback: ((AdResult) -> Unit)?) {
        // This early check gives an immediate FAIL when nothing is loaded, without waiting for the
        // handler.
        if (!isLoaded()) {
            callback?.invoke(AdResult.FAIL)
            return
        }
        handler.post {
            // A show posted earlier may have taken the ad: this caller gets FAIL.
            if (!isLoaded()) {
                callback?.invoke(AdResult.FAIL)
                return@post
            }
            // The callback is stored so that deliverResult in the close or render-fail handler
            // reports to this caller.
            this.callback = callback
            interstitialAd?.showAd(activity)
            // Clearing right after showAd makes isLoaded false, so a second show fails until
            // another load succeeds.
            interstitialAd = null
        }
    }

    override fun isLoaded(): Boolean = interstitialAd != null
}
