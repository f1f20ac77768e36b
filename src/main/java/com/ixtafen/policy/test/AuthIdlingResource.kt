/*
 * Reports to Espresso whether the tracked work is idle, starting out idle.
 */
package com.ixtafen.policy.test

import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicBoolean

class AuthIdlingResource : IdlingResource {
    private val mIsIdleNow = AtomicBoolean(true)
    private var mCallback: IdlingResource.ResourceCallback? = null

    /**
     * Only a change to idle is passed to the callback, and only once one is registered; a busy
     * state is left for Espresso to poll through isIdleNow.
     */
    fun setIdleState(idle: Boolean) {
        mIsIdleNow.set(idle)
        if (idle && mCallback != null) {
            mCallback!!.onTransitionToIdle()
        }
    }

    override fun getName(): String {
        return "AuthIdlingResource"
    }

    override fun isIdleNow(): Boolean {
        return mIsIdleNow.get()
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
        mCallback = callback
    }
}
