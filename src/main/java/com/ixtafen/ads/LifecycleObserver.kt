/*
 * Sends a hot_launch counting event through SdkX when the observed owner starts again at least 3
 * seconds after it stopped.
 */
package com.ixtafen.ads

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixtafen.sdkx.EventEndPoint

class LifecycleObserver : LifecycleEventObserver {
    /**
     * Long.MAX_VALUE means no stop is pending: timeNow minus it is negative, so neither the first
     * start nor a repeated start counts. Example: a stop at 10,000 ms and a start at 14,500 ms
     * give 4,500 ≥ 3,000, so the start counts.
     */
    private var hideTime = Long.MAX_VALUE

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_START -> {
                val timeNow = SystemClock.elapsedRealtime()
                if (timeNow - hideTime >= 1000 * 3) {
                    hideTime = Long.MAX_VALUE
                    SdkX.trackEvent(EventEndPoint.YF, "counting", mapOf("target_key" to "hot_launch"))
                }
            }
            Lifecycle.Event.ON_STOP -> {
                hideTime = SystemClock.elapsedRealtime()
            }
            else -> {}
        }
    }
}
