/*
 * Loads and shows a Xiaomi rewarded video, keeping at most one loaded ad in rewardVideoAd. loadAd
 * hands the single RewardLoadListener to the SDK. On success it stores the ad, attaches a fresh
 * RewardInteractionListener and resets the backoff; on failure it schedules a delayed reload.
 * showAd posts showLoadedAd, which parks the caller's callback in the base class and consumes the
 * ad. The interaction listener reloads after close or error and delivers REWARD, COMPLETE or FAIL
 * through deliverResult.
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

class VideoAdLoader(
    activity: Activity,
    unitId: String,
    listener: AdListener
) : BaseXiaomiAd(activity, unitId, listener) {
    private val video = MMAdRewardVideo(activity, unitId)
    var rewardVideoAd: MMRewardVideoAd? = null
    val ad = Ad(AdType.VIDEO, "xiaomi", unitId)
    private val loadListener = RewardLoadListener(this)

    init {
        video.onCreate()
    }

    /**
     * Every call reuses loadListener, so its error counter grows across failed loads.
     */
    override fun loadAd() {
        val mmAdConfig = MMAdConfig()
        mmAdConfig.supportDeeplink = true
        mmAdConfig.imageWidth = 1080
        mmAdConfig.imageHeight = 1920
        mmAdConfig.viewWidth = 1080
        mmAdConfig.viewHeight = 1920
        mmAdConfig.setRewardVideoActivity(this.activity)
        video.load(mmAdConfig, loadListener)
    }

    fun showAd(callback: ((AdResult) -> Unit)?) {
        if (isAdLoaded()) {
            handler.post { showLoadedAd(callback) }
        } else {
            callback?.invoke(AdResult.FAIL)
        }
    }

    private fun showLoadedAd(callback: ((AdResult) -> Unit)?) {
        // A show posted earlier may have taken the video: this caller gets FAIL.
        if (!isAdLoaded()) {
            callback?.invoke(AdResult.FAIL)
            return
        }
        // Replaces any earlier callback that had no result yet; deliverResult later invokes only
        // this one.
        this.callback = callback
        rewardVideoAd?.showAd(activity)
        // Cleared right after showing, so isAdLoaded stays false until the reload that follows
        // close or error succeeds.
        rewardVideoAd = null
    }

    fun isAdLoaded(): Boolean = rewardVideoAd != null

    private class RewardLoadListener(private val loader: VideoAdLoader) : MMAdRewardVideo.RewardVideoAdListener {
        var retryCount = loader.backoffStart

        /**
         * The retry delay is 2^min(backoffCap, retryCount) seconds, and the counter is
         * increased afterwards. With the defaults the first delay is 2^2 = 4 s, and it never
         * exceeds 2^7 = 128 s.
         */
        override fun onRewardVideoAdLoadError(error: MMAdError) {
            val time = TimeUnit.SECONDS.toMillis(2.0.pow(min(loader.backoffCap, retryCount++)).toLong())
            loader.handler.postDelayed({ reloadAd() }, time)
            loader.listener.onAdFailedToLoad(loader.ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
        }

        override fun onRewardVideoAdLoaded(rewardVideoAd: MMRewardVideoAd?) {
            if (rewardVideoAd != null) {
                loader.rewardVideoAd = rewardVideoAd
                // Each loaded ad gets its own interaction listener, so rewarded starts false for
                // every ad.
                loader.rewardVideoAd?.setInteractionListener(RewardInteractionListener(loader, this))
                retryCount = loader.backoffStart
                loader.listener.onAdLoaded(loader.ad)
            } else {
                // A null ad is treated as error -100 and retried with the same backoff.
                onRewardVideoAdLoadError(MMAdError(-100))
            }
        }

        private fun reloadAd() {
            loader.loadAd()
        }
    }

    /**
     * rewarded only records whether onAdReward fired during this showing.
     */
    private class RewardInteractionListener(
        private val loader: VideoAdLoader,
        private val loadListener: RewardLoadListener,
    ) : MMRewardVideoAd.RewardVideoAdInteractionListener {
        private var rewarded = false

        override fun onAdVideoComplete(rewardVideoAd: MMRewardVideoAd?) = Unit
        override fun onAdShown(rewardVideoAd: MMRewardVideoAd?) {
            loader.listener.onAdShown(loader.ad)
        }

        override fun onAdClosed(rewardVideoAd: MMRewardVideoAd?) {
            // The reload is posted, not run inline, so it starts only after this callback returns.
            loader.handler.post { reloadAfterClose() }
            loader.listener.onAdClosed(loader.ad)
            // REWARD only if onAdReward fired before this close. Otherwise the result is COMPLETE,
            // even for a video watched to the end, since onAdVideoComplete sets nothing.
            loader.deliverResult(if (rewarded) AdResult.REWARD else AdResult.COMPLETE)
            rewarded = false
        }

        override fun onAdError(rewardVideoAd: MMRewardVideoAd?, error: MMAdError?) {
            // Uses the load listener's counter, so show errors and load errors push the same
            // backoff, and only a successful load resets it. With the defaults, a show error right
            // after a fresh load waits 4 s.
            val time = TimeUnit.SECONDS.toMillis(2.0.pow(min(loader.backoffCap, loadListener.retryCount++)).toLong())
            loader.handler.postDelayed({ reloadAfterError() }, time)
            loader.listener.onAdFailedToShow(loader.ad,
                Exception(if (error == null) "video error" else "video errorCode:${error.errorCode}, msg:${error.errorMessage}"))
            // If a close follows this error, its deliverResult finds callback already null and
            // gives the caller no second result.
            loader.deliverResult(AdResult.FAIL)
        }

        override fun onAdReward(rewardVideoAd: MMRewardVideoAd?, reward: MMAdReward?) {
            loader.listener.onAdRewarded(loader.ad)
            rewarded = true
        }

        override fun onAdClicked(rewardVideoAd: MMRewardVideoAd?) {
            loader.listener.onAdClicked(loader.ad)
        }

        override fun onAdVideoSkipped(rewardVideoAd: MMRewardVideoAd?) = Unit

        private fun reloadAfterClose() {
            loader.loadAd()
        }

        private fun reloadAfterError() {
            loader.loadAd()
        }
    }
}
