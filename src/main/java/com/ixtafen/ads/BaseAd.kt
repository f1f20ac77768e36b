/*
 * Holds state shared by the ad formats: a handler on the activity's main looper for UI and retry
 * work, the backoff bounds that subclasses use, and a one-shot result callback.
 */
package com.ixtafen.ads

import android.app.Activity
import android.os.Handler
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult

abstract class BaseAd(private val activity: Activity, private val adUnitId: String, private val listener: AdListener) {
    var oneshotCallback: ((AdResult) -> Unit)? = null
    var maxRetryCount = 7
    var initRetryCount = 2
    val handler = Handler(activity.mainLooper)
    val isDummy = adUnitId.isInvalidValue()

    /**
     * Clearing the callback after invoking it delivers each stored callback at most once.
     */
    fun sendResult(result: AdResult) {
        oneshotCallback?.invoke(result)
        oneshotCallback = null
    }

    abstract fun isLoaded(): Boolean

    abstract fun loadAd()

    abstract fun show(callback: ((AdResult) -> Unit)? = null)
}
