package com.ixtafen.pool

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.prefs.PrefsManager
import boottime.BootClock
import state.ForegroundTime
import state.UseTimeStateValue

internal class BindApplicationObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only resume and pause are handled; other events are ignored.
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                StatePool.setValue("resumeTime", System.currentTimeMillis())
                StatePool.setValue("foreground", true)
                // The first resume stores the day that "useDays" counts from.
                StatePool.getApplication()?.let {
                    if (PrefsManager.getInt("first_date") == 0) PrefsManager.putValue("first_date", BootClock.getCurrentDay(it))
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                // Times are reported before resumeTime and foreground are overwritten below; keep
                // this order.
                // Both entries are made first, and useTime loads its stored seconds.
                StatePool.getEntry("useTime", true)
                StatePool.getEntry("sessionTime", true)
                UseTimeStateValue.reportTime()
                ForegroundTime.reportTime()

                StatePool.setValue("resumeTime", System.currentTimeMillis())
                StatePool.setValue("foreground", false)
            }
            else -> {}
        }
    }
}
