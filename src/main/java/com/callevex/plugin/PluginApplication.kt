package com.callevex.plugin

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixtafen.pool.BindApplicationObserver
import com.ixtafen.pool.StatePool
import java.lang.ref.WeakReference

/**
 * The program's start: it creates the parts behind PluginActivity and sets them going.
 */
class PluginApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StatePool.applicationRef = WeakReference(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(BindApplicationObserver())
    }
}
