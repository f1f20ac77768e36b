/*
 * Loads and shows a mediated full-screen interstitial, reloading after every close and retrying
 * failed loads with exponential backoff. A loaded ad gets its interaction listener attached at
 * load time. show hands the ad to the SDK and drops the reference, so each ad is shown only once.
 * The caller's callback is kept as BaseAd's one-shot callback and is answered when the ad closes
 * or fails to render.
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

class InterstitialAd(private val activity: Activity, adUnitId: String, val listener: AdListener)
    : BaseAd(activity, adUnitId, listener){

    val ad = Ad(AdType.INTERSTITIAL, "xiaomi", adUnitId)
    private val impl = MMAdFullScreenInterstitial(activity, adUnitId).apply { onCreate() }
    private var interstitialAd: MMFullScreenInterstitialAd? = null
    private var size: Pair<Int, Int>
    private var retryAttempt: Int

    init {
        val dm = activity.resources.displayMetrics
        size = (1080 / dm.density).toInt() to (1920 / dm.density).toInt()
        // This is set here because the base class constructor has already run, so initRetryCount
        // already holds its value.
        retryAttempt = initRetryCount
    }

    override fun isLoaded(): Boolean {
        return interstitialAd != null
    }

    override fun loadAd() {
        impl.load(MMAdConfig().apply {
            supportDeeplink = true
            imageWidth = 1080
            imageHeight = 1920
            viewWidth = 1080
            viewHeight = 1920
            setInsertActivity(activity)
        }, object : MMAdFullScreenInterstitial.FullScreenInterstitialAdListener {
            override fun onFullScreenInterstitialAdLoaded(loadedAd: MMFullScreenInterstitialAd?) {
                if(loadedAd != null) {
                    interstitialAd = loadedAd
                    // Once the ad is shown, its events feed the listener and finish the one-shot
                    // callback that show stored.
                    interstitialAd?.setInteractionListener(object: MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener{
                        override fun onAdShown(fullScreenAd: MMFullScreenInterstitialAd?) {
                            listener.onAdShown(ad)
                        }

                        override fun onAdClosed(fullScreenAd: MMFullScreenInterstitialAd?) {
                            // The reload is queued on the main looper, so it starts after this
                            // callback returns.
                            handler.post{
                                loadAd()
                            }
                            listener.onAdClosed(ad)
                            sendResult(AdResult.COMPLETE)
                        }

                        override fun onAdClicked(fullScreenAd: MMFullScreenInterstitialAd?) {
                            listener.onAdClicked(ad)
                        }

                        override fun onAdRenderFail(fullScreenAd: MMFullScreenInterstitialAd?, errorCode: Int, msg: String?) {
                            // A render failure also schedules a backoff reload, because show has
                            // already dropped the ad reference.
                            val retryDelay = TimeUnit.SECONDS.toMillis(
                                    2.0.pow(min(maxRetryCount, retryAttempt++)).toLong()
                            )
                            handler.postDelayed({
                                loadAd()
                            }, retryDelay)
                            listener.onAdFailedToShow(ad, Exception("interstitial errorCode:${errorCode}, msg:${msg}"))
                            sendResult(AdResult.FAIL)
                        }

                        override fun onAdVideoSkipped(fullScreenAd: MMFullScreenInterstitialAd?) {
                        }

                        override fun onAdVideoComplete(fullScreenAd: MMFullScreenInterstitialAd?) {
                        }

                    })
                    // A successful load resets the backoff, so the next failure waits from
                    // initRetryCount again.
                    retryAttempt = initRetryCount
                    listener.onAdLoaded(ad)
                } else {
                    onFullScreenInterstitialAdLoadError(MMAdError(-100))
                }
            }

            override fun onFullScreenInterstitialAdLoadError(error: MMAdError) {
                // Unlike the banner, every load failure retries. With the defaults, the delays are
                // 4, 8, 16, 32 and 64 seconds, then 128 seconds repeatedly.
                val retryDelay = TimeUnit.SECONDS.toMillis(
                        2.0.pow(min(maxRetryCount, retryAttempt++)).toLong()
                )
                handler.postDelayed({
                    loadAd()
                }, retryDelay)
                listener.onAdFailedToLoad(ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
            }
        })
    }

    override fun show(callback: ((AdResult) -> Unit)?) {
        if(isLoaded()) {
            handler.post {
                // A show posted earlier may have taken the ad: this caller gets FAIL.
                if (!isLoaded()) {
                    callback?.invoke(AdResult.FAIL)
                    return@post
                }
                // The callback is stored so that onAdClosed or onAdRenderFail can answer this
                // caller.
                oneshotCallback = callback
                interstitialAd?.showAd(activity)
                // Dropping the reference makes isLoaded false until the reload after a close or
                // failure supplies a new ad.
                interstitialAd = null
            }
        } else {
            // With nothing loaded, the caller is told FAIL at once, on the calling thread.
            callback?.invoke(AdResult.FAIL)
        }
    }
}
