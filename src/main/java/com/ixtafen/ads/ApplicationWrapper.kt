/*
 * Wraps an existing Application and forwards every lifecycle and callback-registration call to
 * that base instance. Package-manager lookups go through a wrapper instead. The wrapper attaches
 * the base as its context on construction, so Context calls resolve against it. Its package
 * manager returns application info whose meta-data carries an APP_STORE entry taken from
 * SdkX.channel.
 */
package com.ixtafen.ads

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentCallbacks
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle

/**
 * The overrides hand each call to base instead of calling super, which this lint check would
 * otherwise flag.
 */
@SuppressLint("MissingSuperCall")
class ApplicationWrapper(private val base: Application) : Application() {
    /**
     * attachBaseContext has to run before any Context method is used, so it runs in init, before
     * the object can be handed out.
     */
    init {
        attachBaseContext(base)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        base.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        base.onCreate()
    }

    override fun onLowMemory() {
        base.onLowMemory()
    }

    override fun onTerminate() {
        base.onTerminate()
    }

    override fun onTrimMemory(level: Int) {
        base.onTrimMemory(level)
    }

    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        base.registerActivityLifecycleCallbacks(callback)
    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks) {
        base.registerComponentCallbacks(callback)
    }

    override fun registerOnProvideAssistDataListener(callback: OnProvideAssistDataListener) {
        base.registerOnProvideAssistDataListener(callback)
    }

    override fun unregisterActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        base.unregisterActivityLifecycleCallbacks(callback)
    }

    override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
        base.unregisterComponentCallbacks(callback)
    }

    override fun unregisterOnProvideAssistDataListener(callback: OnProvideAssistDataListener) {
        base.unregisterOnProvideAssistDataListener(callback)
    }

    override fun getPackageManager(): PackageManager {
        // Each call builds a new ChannelPackageManager around the package manager from the
        // attached base context.
        return ChannelPackageManager(super.getPackageManager())
    }

    @Suppress("ABSTRACT_CLASS_MEMBER_NOT_IMPLEMENTED")
    private class ChannelPackageManager(manager: PackageManager) : PackageManagerWrapper(manager) {
        override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo {
            return super.getApplicationInfo(packageName, flags).apply {
                // Meta-data is null when the manifest declares none, so a Bundle is created first
                // to give putString a target.
                if (metaData == null) {
                    metaData = Bundle()
                }
                metaData.putString("APP_STORE", SdkX.channel)
            }
        }
    }
}
