/*
 * Loads one rewarded video at a time through impl and keeps it in rewardVideo until show hands it
 * off. A failed load or show schedules loadAd again after 2^min(maxRetryCount, retryAttempt)
 * seconds. The retryAttempt counter is shared by both paths and reset after a successful load.
 * After a successful load, an interaction listener is attached that forwards events to listener.
 * When the ad closes, that listener posts a reload and reports REWARD or COMPLETE through
 * sendResult. show() posts the display to handler and clears rewardVideo, so isLoaded stays false
 * until the next load succeeds.
 */
package com.ixtafen.ads

import android.app.Activity
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.xiaomi.ad.mediation.MMAdConfig
import com.xiaomi.ad.mediation.MMAdError
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class RewardedAd(
    private val activity: Activity,
    adUnitId: String,
    private val listener: AdListener
): BaseAd(activity, adUnitId, listener) {
    /**
     * The same Ad descriptor is passed to every listener callback for this unit.
     */
    private val ad = Ad(AdType.VIDEO, "xiaomi", adUnitId)
    /**
     * Non-null only between a successful load and the show that consumes it.
     */
    private var rewardVideo: MMRewardVideoAd? = null
    // Kept across loads, so the retry delay grows with each failed load until one succeeds.
    private var retryAttempt = initRetryCount
    /**
     * Created and given onCreate once at construction; every loadAd call reuses this instance.
     */
    private val impl: MMAdRewardVideo = MMAdRewardVideo(activity, adUnitId).also {
        it.onCreate()
    }

    override fun isLoaded(): Boolean = rewardVideo != null

    override fun loadAd() {
        impl.load(MMAdConfig().apply {
            supportDeeplink = true
            imageWidth = 1080
            imageHeight = 1920
            viewWidth = 1080
            viewHeight = 1920
            rewardVideoActivity = activity
        }, object : MMAdRewardVideo.RewardVideoAdListener {
            override fun onRewardVideoAdLoadError(error: MMAdError) {
                // The counter is read and then incremented. For example, with retryAttempt at 2
                // the delay is 2^2 = 4 s (4000 ms) and the counter becomes 3. Once the counter
                // passes maxRetryCount, the exponent stays at maxRetryCount.
                val delayMillis = TimeUnit.SECONDS
                    .toMillis(2.0.pow(min(maxRetryCount, retryAttempt++)).toLong())
                handler.postDelayed({
                    loadAd()
                }, delayMillis)
                // The reload is scheduled before the failure is reported, with the SDK's code and
                // message in the exception text.
                listener.onAdFailedToLoad(ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
            }

            override fun onRewardVideoAdLoaded(rewardVideoAd: MMRewardVideoAd?) {
                when(rewardVideoAd) {
                    null -> {
                        // A null ad is treated as a load error with code -100, so it goes through
                        // the same backoff and failure report.
                        onRewardVideoAdLoadError(MMAdError(-100))
                    }
                    else -> {
                        this@RewardedAd.rewardVideo = rewardVideoAd
                        rewardVideo?.setInteractionListener(object : MMRewardVideoAd.RewardVideoAdInteractionListener {
                            // Belongs to this listener instance. onAdReward sets it, and
                            // onAdClosed reads it and then clears it.
                            private var reward = false
                            override fun onAdShown(rewardVideoAd: MMRewardVideoAd?) {
                                listener.onAdShown(ad)
                            }

                            override fun onAdReward(rewardVideoAd: MMRewardVideoAd?, reward: MMAdReward?) {
                                listener.onAdRewarded(ad)
                                this.reward = true
                            }

                            override fun onAdClicked(rewardVideoAd: MMRewardVideoAd?) {
                                listener.onAdClicked(ad)
                            }

                            override fun onAdVideoComplete(rewardVideoAd: MMRewardVideoAd?) {

                            }

                            override fun onAdVideoSkipped(rewardVideoAd: MMRewardVideoAd?) {

                            }

                            override fun onAdClosed(rewardVideoAd: MMRewardVideoAd?) {
                                // Posting the reload on close requests a fresh video. rewardVideo
                                // was already cleared by show.
                                handler.post(::loadAd)
                                listener.onAdClosed(ad)
                                // REWARD only if onAdReward fired before the close; otherwise
                                // COMPLETE.
                                sendResult(if (reward) AdResult.REWARD else AdResult.COMPLETE)
                                reward = false
                            }

                            // A show error schedules a reload with the same counter as load
                            // errors, which increases the backoff.
                            override fun onAdError(rewardVideoAd: MMRewardVideoAd?, error: MMAdError?) {
                                val delayMillis = TimeUnit.SECONDS
                                    .toMillis(2.0.pow(min(maxRetryCount, retryAttempt++)).toLong())

                                handler.postDelayed({
                                    loadAd()
                                }, delayMillis)
                                if (error == null) {
                                    listener.onAdFailedToShow(ad, Exception("video error"))
                                } else {
                                    listener.onAdFailedToShow(ad, Exception("video errorCode:${error.errorCode}, msg:${error.errorMessage}"))
                                }
                                // The result is FAIL after the show failure has been reported to
                                // listener.
                                sendResult(AdResult.FAIL)
                            }
                        })
                        // Success resets the backoff, so the next failure starts again from
                        // initRetryCount.
                        retryAttempt = initRetryCount
                        listener.onAdLoaded(ad)
                    }
                }
            }
        })
    }

    override fun show(callback: ((result: AdResult) -> Unit)?) {
        if (isLoaded()) {
            // The display runs later on handler, so isLoaded is checked again inside the posted
            // block.
            handler.post {
                // A show posted earlier may have taken the video: this caller gets FAIL.
                if (!isLoaded()) {
                    callback?.invoke(AdResult.FAIL)
                    return@post
                }
                // The callback is stored before showAd, ahead of any interaction events from the
                // displayed ad.
                oneshotCallback = callback
                rewardVideo?.run {
                    showAd(activity)
                }
                // Clearing the field makes each loaded video show at most once.
                rewardVideo = null
            }
        } else {
            // With nothing loaded, the callback gets FAIL at once, on the caller's thread.
            callback?.invoke(AdResult.FAIL)
        }
    }
}
