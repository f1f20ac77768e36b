package com.callevex.plugin

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixtafen.ads.AdManager
import com.ixtafen.ads.SdkX
import com.ixtafen.event.ChannelInitializer
import com.ixtafen.pool.BindApplicationObserver
import com.ixtafen.pool.StatePool
import com.ixtafen.sdkx.injectAdsComponent
import com.ixtafen.sdkx.injectSdkXComponent
import java.lang.ref.WeakReference

/**
 * The program's start: it creates the parts behind PluginActivity and sets them going. The
 * components are injected first, as the first use of sdkX or ads fixes which ones serve.
 */
open class PluginApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        injectSdkXComponent(SdkX)
        injectAdsComponent(AdManager)
        StatePool.applicationRef = WeakReference(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(BindApplicationObserver())
        SdkX.init(this)
        ChannelInitializer(SdkX.channel, this)()
    }
}
