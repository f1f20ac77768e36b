package com.ixtafen.pool

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import state.ForegroundTime
import state.UseTimeStateValue

internal class BindApplicationObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only resume and pause are handled; other events are ignored.
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                StatePool.setValue("resumeTime", System.currentTimeMillis())
                StatePool.setValue("foreground", true)
            }
            Lifecycle.Event.ON_PAUSE -> {
                // Times are reported before resumeTime and foreground are overwritten below; keep
                // this order.
                UseTimeStateValue.reportTime()
                ForegroundTime.reportTime()

                StatePool.setValue("resumeTime", System.currentTimeMillis())
                StatePool.setValue("foreground", false)
            }
            else -> {}
        }
    }
}
