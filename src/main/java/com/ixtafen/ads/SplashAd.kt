/*
 * Loads a splash ad into a full-screen FrameLayout that is added to the activity's content. The
 * load listener passes show, dismiss, click and error events to listener. When isDummy is true,
 * the container is never added, impl.onCreate is skipped and loadAd returns at once. show() has no
 * body, so display events arrive only through the listener that loadAd passes to impl.load.
 */
package com.ixtafen.ads

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.xiaomi.ad.mediation.MMAdConfig
import com.xiaomi.ad.mediation.MMAdError
import com.xiaomi.ad.mediation.splashad.MMAdSplash

class SplashAd(private val activity: Activity, adUnitId: String, private val listener: AdListener): BaseAd(activity, adUnitId, listener) {
    /**
     * The network name comes from SdkX.channel.
     */
    private val ad: Ad = Ad(AdType.SPLASH, SdkX.channel, adUnitId)
    /**
     * The view is added through handler.post, so it is attached only after construction.
     * MATCH_PARENT makes it fill the content area.
     */
    private val container: FrameLayout = FrameLayout(activity).also {
        if (!isDummy) {
            handler.post {
                activity.addContentView(it, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
        }
    }
    /**
     * The object is always constructed, but onCreate runs only when isDummy is false.
     */
    private val impl = MMAdSplash(activity, adUnitId).also {
        if (!isDummy) {
            it.onCreate()
        }
    }
    override fun isLoaded(): Boolean = !isDummy

    override fun loadAd() {
        if (isDummy) {
            return
        }
        // Posted through handler after the container post queued in the constructor, so the
        // container is queued to be added first.
        handler.post {
            impl.load(MMAdConfig().apply {
                supportDeeplink = true
                imageWidth = 1080
                imageHeight = 1920
                viewWidth = 1080
                viewHeight = 1920
                splashAdTimeOut = 1500
                // The splash is rendered into the container added above, with insertActivity set
                // to this activity.
                splashContainer = container
                insertActivity = activity
            }, object : MMAdSplash.SplashAdInteractionListener {
                override fun onAdSkip() {

                }

                override fun onAdShow() {
                    listener.onAdShown(ad)
                }

                override fun onAdDismissed() {
                    listener.onAdClosed(ad)
                }

                override fun onAdClicked() {
                    listener.onAdClicked(ad)
                }

                override fun onError(error: MMAdError) {
                    // Errors are reported as load failures only. Unlike RewardedAd, no retry is
                    // scheduled here.
                    listener.onAdFailedToLoad(ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
                }
            })
        }
    }

    override fun show(callback: ((result: AdResult) -> Unit)?) {

    }
}
