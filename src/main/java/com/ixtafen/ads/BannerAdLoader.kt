/*
 * Shows a Xiaomi mediation banner pinned to the bottom of the activity and keeps one loaded ad
 * ready. loadBanner creates the container once, posts attaching it to the content view, and loads
 * into it; failures retry after an exponential delay taken from retryCount. showAd posts
 * showBannerAd when isReadyToShow allows. The action listener reports events and records banner
 * height; on dismissal it destroys the ad, stamps lastHideTime and reloads. hideBanner only hides
 * the container.
 */
package com.ixtafen.ads

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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

class BannerAdLoader(
    activity: Activity,
    unitId: String,
    listener: AdListener
) : BaseXiaomiAd(activity, unitId, listener) {
    private val banner = MMAdBanner(activity, unitId)
    var container: FrameLayout? = null
    var bannerAd: MMBannerAd? = null
    val ad = Ad(AdType.BANNER, "xiaomi", unitId)

    //错误重连时间指数
    private var retryCount = backoffStart

    //关闭BANNER后再次展示的最小间隔(毫秒)30s
    private val hideBannerInterval = 30000

    private var lastHideTime=0L
    /**
     * Set by hideBanner and cleared by the next load error, which then schedules a retry even
     * though bannerAd is still held.
     */
    private var closeExecuted=false
    private var loaded=false
    /**
     * After the first shown banner, the stored height never drops below
     * AdManager.currentBannerHeight.
     */
    private var bannerHeightSet=false

    init {
        banner.onCreate()
        retryCount = backoffStart
    }

    private fun initBanner() {
        //添加BANNER的容器到页面
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        activity.addContentView(container, params)
    }

    private fun showBannerAd() {
        container?.visibility = View.VISIBLE
        // Elvis binds tighter than <=, so a null container counts as 0 children. The ad is shown
        // only into an empty container, and later calls just make it visible again.
        if (container?.childCount?:0<=0) {
            bannerAd?.show(object : MMBannerAd.AdBannerActionListener {
                override fun onAdDismissed() {
                    listener.onAdClosed(ad)
                    container?.visibility = View.GONE
                    // With bannerAd dropped, isReadyToShow stays false until the posted reload
                    // succeeds and 30 s have passed since lastHideTime.
                    bannerAd?.destroy()
                    bannerAd = null
                    container?.removeAllViews()
                    lastHideTime = SystemClock.elapsedRealtime()
                    handler.post { loadBanner() }
                }

                override fun onAdShow() {
                    var height = container?.height ?: 0
                    if (height > 0) {
                        //优先取广告视图自身的高度
                        val layout = container
                        if (layout != null && layout.childCount > 0) {
                            // Without a mimo_banner_root view, this uses the first child, or that
                            // child's first child when it is a ViewGroup.
                            var view: View? = layout.findViewById(R.id.mimo_banner_root)
                            if (view == null) {
                                view = layout.getChildAt(0)
                                if (view is ViewGroup && view.childCount > 0) {
                                    view = view.getChildAt(0)
                                }
                            }
                            val viewHeight = view?.height ?: 0
                            if (viewHeight > 0) {
                                height = viewHeight
                            }
                        }
                        if(!bannerHeightSet) {
                            bannerHeightSet=true
                            AdManager.bannerHeight = height
                        }else{
                            AdManager.bannerHeight = height.coerceAtLeast(AdManager.currentBannerHeight)
                        }
                    }
                    activity.runOnUiThread {
                        container?.setBackgroundColor(Color.WHITE)
                    }

                    listener.onAdShown(ad)
                }

                override fun onAdClicked() {
                    listener.onAdClicked(ad)
                }

                override fun onAdRenderFail(errorCode: Int, errorMsg: String?) {
                    listener.onAdFailedToShow(ad, Exception("banner errorCode:${errorCode}, $errorMsg"))
                }
            })
        }
    }

    fun loadBanner() {
        // isLoaded reports false during a reload, even while an older bannerAd is still held.
        loaded=false
        //防止重复创建容器
        if (container == null) {
            container = FrameLayout(activity)
            handler.post { initBanner() }
        }

        val mmAdConfig = MMAdConfig()
        mmAdConfig.supportDeeplink = true
        mmAdConfig.imageWidth = 640
        mmAdConfig.imageHeight = 320
        mmAdConfig.viewWidth = 600
        mmAdConfig.viewHeight = 90
        mmAdConfig.setBannerContainer(container)
        mmAdConfig.setBannerActivity(activity)

        banner.load(mmAdConfig, object : MMAdBanner.BannerAdListener {
            override fun onBannerAdLoadError(error: MMAdError) {
                // A retry is scheduled only when no ad is held or hideBanner ran. Otherwise the
                // held ad stays usable and the failure is just reported.
                if(bannerAd==null||closeExecuted) {
                    closeExecuted=false
                    // min sees retryCount before the increment. With the defaults, exponents 2, 3,
                    // 4… give delays of 4 s, 8 s, 16 s, capped at 2^7 = 128 s from the sixth
                    // failure on.
                    val time = TimeUnit.SECONDS.toMillis(2.0.pow(min(backoffCap, retryCount++)).toLong())
                    handler.postDelayed({ retryLoad() }, time)
                }
                listener.onAdFailedToLoad(ad, Exception("errorCode:${error.errorCode}, msg:${error.errorMessage}"))
            }

            override fun onBannerAdLoaded(mmBannerAd: List<MMBannerAd>?) {
                if (mmBannerAd != null&&mmBannerAd.isNotEmpty()) {
                    bannerAd = mmBannerAd[0]
                    retryCount = backoffStart
                    loaded=true
                    listener.onAdLoaded(ad)
                } else {
                    logWarning("banner empty")
                    // A null or empty list is handled as error -100, so it is retried and reported
                    // like a real failure.
                    onBannerAdLoadError(MMAdError(-100))
                }
            }

            private fun retryLoad() {
                loadBanner()
            }
        })
    }

    fun showAd(callback: ((AdResult) -> Unit)?) {
        if (isReadyToShow()) {
            handler.post {
                showBannerAd()
            }
            // COMPLETE is given before the posted show runs, so it does not mean the ad rendered.
            callback?.invoke(AdResult.COMPLETE)
        }else{
            callback?.invoke(AdResult.FAIL)
        }
    }

    fun hideBanner() {
        closeExecuted=true
        handler.post { container?.visibility=View.GONE }
    }

    override fun isLoaded():Boolean=loaded

    /**
     * For example, a banner dismissed at elapsedRealtime 100000 ms can be shown again from 130000
     * ms.
     */
    fun isReadyToShow(): Boolean =bannerAd!=null&&SystemClock.elapsedRealtime() - lastHideTime >= hideBannerInterval
}
