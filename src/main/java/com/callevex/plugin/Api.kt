/*
 * Declares the operations a host layer offers to plugin callers, covering sharing, store links,
 * device and locale queries, ads, purchases, analytics events, level progress, content fetching
 * and real-name checks. The interface fixes only signatures, so all behaviour comes from the
 * implementing class. Several event methods take an event name plus keys and values as separate
 * strings, which caller and implementation must pair up the same way.
 */
package com.callevex.plugin

import android.content.pm.PackageManager
import java.io.IOException

interface Api {
    fun share()

    fun rate()

    /**
     * The annotation adds NameNotFoundException to the Java throws clause, so Java callers must
     * catch it, while Kotlin callers are not forced to.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun feedback()

    fun gotoSetting()

    fun hasMoreGame(): Boolean

    fun showMoreGame()

    fun gotoAppStore(packageName: String)

    fun isTablet(): Boolean

    fun getVersion(): String

    fun language(): String

    fun getChannel(): String

    fun getAssetPath(): String

    fun toast(content: String)

    fun reportException(msg: String, log: String)

    fun shareImage(radio: Int)

    fun log(msg: String)

    fun leaveBreadcrumb(crumb: String)

    fun hasInterstitial(): Boolean

    fun showInterstitial(reward: Boolean)

    fun hasVideo(): Boolean

    fun showVideo()

    fun queryPurchaseHistory(): String

    fun querySkuDetails(skuId: String)

    fun launchPurchase(skuId: String)

    fun restorePurchase()

    fun onFirebaseEvent(event: String, keys: String, values: String)

    fun onUmengEvent(event: String, keys: String, values: String)

    fun onUmengEvent(name: String)

    fun onAdjustEvent(name: String)

    fun requestPermission()

    fun startLevel(name: String)

    fun finishLevel(name: String)

    fun failLevel(name: String)

    fun reportFullyDrawn()

    fun elapsedRealtime(): Float

    fun fetchPack()

    /**
     * Java callers must handle an IOException in addition to the Boolean result.
     */
    @Throws(IOException::class)
    fun checkName(name: String): Boolean

    fun cancelFetch()

    fun getDLinkId(): String

    fun getDLinkRewardCount(): Int

    fun hasBanner(): Boolean

    fun showBanner()

    fun hideBanner()

    fun showNative()

    fun hideNative()

    fun exit()

    fun isToponAd(): Boolean

    fun addBannerPlaceholder()

    fun removeBannerPlaceholder()

    fun showPolicyDialog(): Boolean

    fun policy()

    fun terms()

    fun showAdDebugger()

    fun removeOverlay()

    fun getRealNameRemindTime(): Int

    /**
     * Java sees this property as the getter isRealNameValid().
     */
    val isRealNameValid: Boolean

    fun showRealNameDialog()

    fun checkRealName()

    fun getAbParam(name: String): String

    fun getOnlineParam(name: String): String

    fun setYFEventParams(params: String)

    fun setEventParams(params: String)

    fun onYFEvent(event: String, keys: String, values: String)

    fun getLanIp(): String

    fun checkNetwork(): Boolean

    fun vibrate()

    fun launchUrl(url: String)

    fun logEvent(event: String,keys:String,values:String)
}
