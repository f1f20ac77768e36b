/*
 * Forwards each activity pause and resume to Adjust, so its session tracking follows the
 * foreground activity.
 */
package com.ixtafen.ads

import android.app.Activity
import com.adjust.sdk.Adjust

class AdjustLifecycleEventObserver : ActivityCallbackBase() {
    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

}
