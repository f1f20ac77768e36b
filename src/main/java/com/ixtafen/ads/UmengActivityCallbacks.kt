/*
 * Forwards activity pause and resume events to Umeng's MobclickAgent, so its analytics sees each
 * activity's sessions.
 */
package com.ixtafen.ads

import android.app.Activity
import com.umeng.analytics.MobclickAgent

class UmengActivityCallbacks : ActivityCallbackBase() {
    override fun onActivityPaused(activity: Activity) {
        MobclickAgent.onPause(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        MobclickAgent.onResume(activity)
    }
}
