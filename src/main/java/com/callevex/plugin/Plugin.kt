/*
 * Static bridge that native game code calls: each @JvmStatic function forwards its arguments
 * unchanged to an Api instance and returns that instance's result. The Api comes from setApi if it
 * was called, otherwise from the running Cocos2dx activity, looked up on the first call and cached
 * for every later one. No function holds logic of its own, so behaviour, threading and errors all
 * belong to the Api implementation.
 */
package com.callevex.plugin

import android.content.pm.PackageManager
import org.cocos2dx.lib.Cocos2dxActivity
import java.io.IOException

// 需要C++调用到的Java 方法要在此处定一份
object Plugin {

    /**
     * Holds the Api that every bridge call uses; it is null only until the first lookup or setApi.
     */
    private var cachedApi: Api? = null

	// 未设置时取当前 Cocos2dx Activity 作为 Api
	private fun api(): Api {
		// The cast requires the Cocos2dx context to implement Api; if it does not, or is null, the
		// cast throws, nothing is cached and the next call tries again.
		if (cachedApi == null){
			cachedApi = Cocos2dxActivity.getContext() as Api
		}
		// setApi takes a non-null Api, so once set, cachedApi never returns to null. The lookup above
		// runs only until it first succeeds.
		return cachedApi!!
	}
	
    /**
     * Replaces whatever was cached, including an activity picked up earlier, so every call after
     * it goes to the new Api.
     */
    fun setApi(api: Api) {
		cachedApi = api
	}

    @JvmStatic
    fun onFirebaseEvent(event: String, keys: String, values: String) {
        api().onFirebaseEvent(event, keys, values)
    }

    @JvmStatic
    fun setYFEventParams(params: String) {
        api().setYFEventParams(params)
    }

    @JvmStatic
    fun onYFEvent(event: String, keys: String, values: String) {
        api().onYFEvent(event, keys, values)
    }

    @JvmStatic
    fun onUmengEvent(event: String) {
        api().onUmengEvent(event)
    }

    /**
     * Overload of the function above; both become static methods, and native callers choose
     * between them by parameter signature.
     */
    @JvmStatic
    fun onUmengEvent(event: String, keys: String, values: String) {
        api().onUmengEvent(event, keys, values)
    }

    @JvmStatic
    fun logEvent(event: String, keys: String, values: String) {
        api().logEvent(event, keys, values)
    }

    @JvmStatic
    fun leaveBreadcrumb(message: String) {
        api().leaveBreadcrumb(message)
    }

    @JvmStatic
    fun onAdjustEvent(event: String) {
        api().onAdjustEvent(event)
    }

    @JvmStatic
    fun reportFullyDrawn() {
        api().reportFullyDrawn()
    }

    @JvmStatic
    fun reportException(module: String, message: String) {
        api().reportException(module, message)
    }

    @JvmStatic
    fun fetchPack() {
        api().fetchPack()
    }

    @JvmStatic
    fun cancelFetch() {
        api().cancelFetch()
    }

    @JvmStatic
    fun failLevel(level: String) {
        api().failLevel(level)
    }

    @JvmStatic
    fun startLevel(level: String) {
        api().startLevel(level)
    }

    @JvmStatic
    fun finishLevel(level: String) {
        api().finishLevel(level)
    }


    /**
     * The Float comes straight from the Api; no conversion or rounding happens here.
     */
    @JvmStatic
    fun elapsedRealtime(): Float {
        return api().elapsedRealtime()
    }

    @JvmStatic
    fun showAdDebugger() {
        api().showAdDebugger()
    }

    @JvmStatic
    fun showBanner() {
        api().showBanner()
    }

    @JvmStatic
    fun hideBanner() {
        api().hideBanner()
    }

    @JvmStatic
    fun showMoreGame() {
        api().showMoreGame()
    }

    @JvmStatic
    fun hasVideo(): Boolean {
        return api().hasVideo()
    }

    @JvmStatic
    fun hasInterstitial(): Boolean {
        return api().hasInterstitial()
    }

    @JvmStatic
    fun hasMoreGame(): Boolean {
        return api().hasMoreGame()
    }

    @JvmStatic
    fun hasBanner(): Boolean {
        return api().hasBanner()
    }

    @JvmStatic
    fun showInterstitial(reward: Boolean) {
        api().showInterstitial(reward)
    }

    @JvmStatic
    fun addBannerPlaceholder() {
        api().addBannerPlaceholder()
    }

    @JvmStatic
    fun removeBannerPlaceholder() {
        api().removeBannerPlaceholder()
    }

    @JvmStatic
    fun share() {
        api().share()
    }

    @JvmStatic
    fun rate() {
        api().rate()
    }

    @JvmStatic
    fun exit() {
        api().exit()
    }

    @JvmStatic
    fun showRealNameDialog() {
        api().showRealNameDialog()
    }

    @JvmStatic
    fun policy() {
        api().policy()
    }

    @JvmStatic
    fun terms() {
        api().terms()
    }

    @JvmStatic
    fun checkRealName() {
        api().checkRealName()
    }

    @JvmStatic
    fun getRealNameRemindTime(): Int {
        return api().getRealNameRemindTime()
    }

    @JvmStatic
    fun getVersion(): String {
        return api().getVersion()
    }

    @JvmStatic
    fun setEventParams(params: String) {
        api().setEventParams(params)
    }



    @JvmStatic
    fun getAbParam(key: String): String {
        return api().getAbParam(key)
    }

    @JvmStatic
    fun getOnlineParam(key: String): String {
        return api().getOnlineParam(key)
    }

    @JvmStatic
    fun checkNetwork(): Boolean {
       return api().checkNetwork()
    }


    @JvmStatic
    @Throws(IOException::class)
    fun checkName(name: String): Boolean {
        return  api().checkName(name)
    }

    @JvmStatic
    fun isToponAd(): Boolean {
        return api().isToponAd()
    }

    @JvmStatic
    fun getDLinkId(): String {
        return api().getDLinkId()
    }

    @JvmStatic
    fun getDLinkRewardCount(): Int {
        return api().getDLinkRewardCount()
    }

    @JvmStatic
    fun gotoSetting() {
        api().gotoSetting()
    }

    /**
     * As with checkName, the declared NameNotFoundException passes straight through from the Api.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun feedback() {
        api().feedback()
    }

    @JvmStatic
    fun gotoAppStore(appId: String) {
        api().gotoAppStore(appId)
    }

    @JvmStatic
    fun language(): String {
        return api().language()
    }

    @JvmStatic
    fun getChannel(): String {
        return api().getChannel()
    }

    @JvmStatic
    fun getLanIp(): String {
        return api().getLanIp()
    }

    @JvmStatic
    fun showNative() {
        api().showNative()
    }

    @JvmStatic
    fun hideNative() {
        api().hideNative()
    }

    @JvmStatic
    fun querySkuDetails(skus: String) {
        api().querySkuDetails(skus)
    }

    @JvmStatic
    fun launchPurchase(sku: String) {
        api().launchPurchase(sku)
    }

    @JvmStatic
    fun restorePurchase() {
        api().restorePurchase()
    }

    @JvmStatic
    fun queryPurchaseHistory(): String {
        return api().queryPurchaseHistory()
    }

    @JvmStatic
    fun showVideo() {
        api().showVideo()
    }

    @JvmStatic
    fun toast(msg: String) {
        api().toast(msg)
    }

    @JvmStatic
    fun isTablet(): Boolean {
        return api().isTablet()
    }

    @JvmStatic
    fun log(msg: String) {
        api().log(msg)
    }

    @JvmStatic
    fun vibrate() {
        api().vibrate()
    }

    @JvmStatic
    fun requestPermission() {
        api().requestPermission()
    }

    @JvmStatic
    fun shareImage(angle: Int) {
        api().shareImage(angle)
    }

    @JvmStatic
    fun showPolicyDialog(): Boolean {
        return api().showPolicyDialog()
    }

    /**
     * Read with property syntax, unlike the other calls; the value is returned as is.
     */
    @JvmStatic
    fun isRealNameValid(): Boolean {
        return api().isRealNameValid
    }

    @JvmStatic
    fun removeOverlay() {
        api().removeOverlay()
    }

    @JvmStatic
    fun  launchUrl(url: String) {
        api().launchUrl(url)
    }

    /**
     * Returns whatever path string the Api reports, including an empty one.
     */
    @JvmStatic
    fun getAssetPath(): String {
        return api().getAssetPath()
    }
}
