/*
 * Loads a Xiaomi template native ad into a FrameLayout that is added once to the activity's
 * content view, and reports load and display events to the AdListener under one Ad record. loadAd
 * starts a template load, and on success the first returned ad is kept in templateAd, which is
 * what isLoaded checks. updateParams or refreshAd then show the container, set its top or bottom
 * gravity and post showTemplate. Load errors retry with exponential backoff. Render or display
 * errors retry by destroying the ad and loading again, while a shown ad clears templateAd and
 * resets the backoff.
 */
package com.ixtafen.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.NativeAdParams
import com.xiaomi.ad.mediation.MMAdConfig
import com.xiaomi.ad.mediation.MMAdError
import com.xiaomi.ad.mediation.template.MMAdTemplate
import com.xiaomi.ad.mediation.template.MMTemplateAd
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

internal class XiaomiNativeAdController(
    activity: Activity,
    adUnitId: String,
    listener: AdListener
) : BaseXiaomiAd(activity, adUnitId, listener) {
    private val ad: Ad = Ad(AdType.NATIVE, "xiaomi", adUnitId)
    private val template = MMAdTemplate(activity.applicationContext, adUnitId).apply { onCreate() }
    /** 原生广告View容器 */
    private var container: ViewGroup? = null

    /**
     * Non-null only between a successful load and the ad being shown or destroyed; isLoaded reads
     * this.
     */
    private var templateAd: MMTemplateAd? = null
    /**
     * Exponent for the next retry delay; it starts at backoffStart and goes back there once an ad
     * is shown.
     */
    private var retryCount = backoffStart
    private var adParams: NativeAdParams? = null
    /**
     * Gravity last applied to the container; true matches the bottom gravity set in
     * attachContainer.
     */
    private var alignBottom = true

    override fun loadAd() {
        // The container is created on the first load only. Attaching it is posted to handler, so
        // it joins the view tree after this call returns, while the config below already holds it.
        if (container == null) {
            container = FrameLayout(activity)
            handler.post(::attachContainer)
        }

        val adConfig = MMAdConfig()
        adConfig.imageHeight = 1920
        adConfig.imageWidth = 1080
        adConfig.setTemplateContainer(container)
        template.load(adConfig, object : MMAdTemplate.TemplateAdListener {
            override fun onTemplateAdLoadError(error: MMAdError) {
                listener.onAdFailedToLoad(ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
                scheduleRetry()
            }

            override fun onTemplateAdLoaded(ads: List<MMTemplateAd>) {
                templateAd = ads[0]
                listener.onAdLoaded(ad)
            }

        })
    }

    fun updateParams(params: NativeAdParams) {
        // Does nothing until an ad is loaded, and the params are not stored in that case either.
        if (isLoaded()) {
            adParams = params
            // Captured outside the UI-thread block, where this.alignBottom means the field.
            // Gravity changes only when they differ: for example, field true and params false
            // gives TOP.
            val alignBottom = params.alignBottom
            activity.runOnUiThread {
                container?.let {
                    it.visibility = View.VISIBLE
                    it.bringToFront()
                    if (alignBottom != this.alignBottom) {
                        this.alignBottom = alignBottom
                        val lp = it.layoutParams as FrameLayout.LayoutParams
                        lp.gravity = if (alignBottom) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        // Assigning the layout params again makes the view take the changed
                        // gravity.
                        it.layoutParams = it.layoutParams
                    }
                }
                handler.post(::showTemplate)
            }
        }
    }

    override fun refreshAd(callback: ((AdResult) -> Unit)?) {
        // The result is fixed before updateParams runs; when nothing is loaded the update is
        // skipped and FAIL is returned.
        val result = if (isLoaded()) {
            AdResult.COMPLETE
        } else {
            AdResult.FAIL
        }
        updateParams(adParams ?: NativeAdParams(true, 0))
        callback?.invoke(result)
    }

    fun scheduleRetry(destroyFirst: Boolean = false) {
        // Clears every pending runnable and message on handler, so only the latest retry stays
        // queued.
        handler.removeCallbacksAndMessages(null)
        // The delay is 2^min(backoffCap, retryCount) seconds, and the counter is incremented
        // after it is read. For example, retryCount 3 gives 8 s.
        val retryDelay = TimeUnit.SECONDS.toMillis(2.0.pow(min(backoffCap, retryCount++)).toLong())
        // Even with destroyFirst=true, the action still waits the full delay. It then destroys the
        // ad, which in turn reloads it.
        handler.postDelayed({ if (destroyFirst) destroyOnUiThread() else loadAd() }, retryDelay)
    }

    private fun showTemplate() {
        templateAd?.showAd(InteractionListener(this))
    }

    /**
     * Runs on the UI thread through destroyOnUiThread. It empties and hides the container, frees
     * the SDK ad, and always ends with a fresh loadAd.
     */
    private fun destroyAd() {
        container?.removeAllViews()
        container?.visibility = View.GONE
        templateAd?.destroy()
        templateAd = null
        loadAd()
    }

    private fun attachContainer() {
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        activity.addContentView(container, lp)
    }

    fun destroyOnUiThread() {
        activity.runOnUiThread(::destroyAd)
    }

    override fun isLoaded(): Boolean {
        return templateAd != null
    }

    class InteractionListener(private val controller: XiaomiNativeAdController) : MMTemplateAd.TemplateAdInteractionListener {
        override fun onAdClicked() {
            controller.listener.onAdClicked(controller.ad)
        }

        override fun onAdDismissed() {
            controller.listener.onAdClosed(controller.ad)
        }

        override fun onAdLoaded() {
            controller.listener.onAdLoaded(controller.ad)
        }

        override fun onAdRenderFailed() {
            controller.listener.onAdFailedToShow(controller.ad, Exception("onAdRenderFailed"))
            controller.scheduleRetry(true)
        }

        override fun onAdShow() {
            controller.listener.onAdShown(controller.ad)
            // After a show the backoff restarts and templateAd is cleared, so isLoaded turns false
            // and no reload is started here.
            controller.retryCount = controller.backoffStart
            controller.templateAd = null
        }

        override fun onError(error: MMAdError?) {
            controller.listener.onAdFailedToShow(controller.ad, Exception("errorCode:${error?.errorCode}, msg:${error?.errorMessage}"))
            controller.scheduleRetry(true)
        }
    }
}
