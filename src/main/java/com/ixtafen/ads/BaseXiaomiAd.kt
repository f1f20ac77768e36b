/*
 * Shared base for the Xiaomi ad loaders: it holds the activity, unit id and listener, a
 * main-looper Handler for posting work, the backoff exponents and a one-shot result callback.
 */
package com.ixtafen.ads

import android.app.Activity
import android.os.Handler
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult

abstract class BaseXiaomiAd(
    protected val activity: Activity,
    protected val unitId: String,
    protected val listener: AdListener) {

    var callback: ((AdResult) -> Unit)? = null
    val handler = Handler(activity.mainLooper)
    protected val isDummy = unitId.isInvalidValue()

    //重试间隔指数: 2^S
    var backoffStart = 2
    var backoffCap = 7

    /**
     * Clears callback after invoking it, so each stored callback gets at most one result.
     */
    fun deliverResult(result: AdResult) {
        callback?.invoke(result)
        callback = null
    }

    open fun loadAd() {}
    open fun isLoaded() = false
    open fun show(callback: ((AdResult) -> Unit)?) {}
    open fun refreshAd(callback: ((AdResult) -> Unit)?) {}
}
