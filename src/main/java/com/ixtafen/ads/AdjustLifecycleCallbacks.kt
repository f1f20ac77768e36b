/*
 * Keeps Adjust's session state in step with the app by forwarding each activity resume and pause
 * to it.
 */
package com.ixtafen.ads

import android.app.Activity
import com.adjust.sdk.Adjust

class AdjustLifecycleCallbacks : ActivityCallbackBase() {
    override fun onActivityResumed(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }
}
