package com.ixtafen.pool

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import boottime.BootClock
import org.robolectric.RuntimeEnvironment
import state.BaseStateValue
import state.ForegroundTime
import state.UseTimeStateValue
import java.lang.ref.WeakReference

/**
 * Sets the app's state going as the program's start does, in a fresh process: the pool forgets what
 * an earlier test or run left in memory (the app's preferences stay), gets the application, and
 * BindApplicationObserver is registered on this owner, which stands in for ProcessLifecycleOwner.
 */
class AppStart(app: Application = RuntimeEnvironment.getApplication()) : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    init {
        (ObjectPool::class.java.getDeclaredField("entries").apply { isAccessible = true }.get(StatePool) as MutableMap<*, *>).clear()
        for (time in listOf(UseTimeStateValue, ForegroundTime)) {
            for (field in listOf("current", "pending", "_entry")) {
                BaseStateValue::class.java.getDeclaredField(field).apply { isAccessible = true }.set(time, null)
            }
        }
        BootClock.cachedDay = 0
        BootClock.lastDay = 0
        StatePool.applicationRef = WeakReference(app)
        registry.addObserver(BindApplicationObserver())
    }

    fun resume() {
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun pause() {
        registry.currentState = Lifecycle.State.STARTED
    }

    /** As if the app had been in front that many seconds longer: the recorded resume moves back. */
    fun passSeconds(seconds: Int) {
        StatePool.setValue("resumeTime", StatePool.getLong("resumeTime") - seconds * 1000L)
    }
}
