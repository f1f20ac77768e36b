/*
 * Stands in for an existing Application by forwarding its lifecycle callbacks and registrations to
 * the wrapped instance. It overrides getPackageManager so that every application-info lookup
 * carries an APP_STORE meta-data entry set to SdkX.channel. Because the constructor attaches the
 * wrapped application as base context, the inherited ContextWrapper calls resolve against it.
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
 * None of the overrides call super; each one forwards to the wrapped application, which is why the
 * missing-super lint check is suppressed.
 */
@SuppressLint("MissingSuperCall")
class MetaInjectApplication(private val application: Application) : Application() {

    init {
        // Must run before any inherited Context call, since ContextWrapper methods such as
        // super.getPackageManager() delegate to the attached base context.
        attachBaseContext(application)
    }

    override fun getPackageManager(): PackageManager {
        @Suppress("ABSTRACT_CLASS_MEMBER_NOT_IMPLEMENTED")
        return object : PackageManagerWrapper(super.getPackageManager()) {
            override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo {
                val applicationInfo = super.getApplicationInfo(packageName, flags)
                // Apps without meta-data return a null Bundle, so one is created before putString
                // to avoid a null dereference.
                if (applicationInfo.metaData == null) {
                    applicationInfo.metaData = Bundle()
                }
                // The value is set for any requested package name, not only this app's, and it
                // replaces any existing APP_STORE entry.
                applicationInfo.metaData.putString("APP_STORE", SdkX.channel)
                return applicationInfo
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        application.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        application.onCreate()
    }

    override fun onLowMemory() {
        application.onLowMemory()
    }

    override fun onTerminate() {
        application.onTerminate()
    }

    override fun onTrimMemory(level: Int) {
        application.onTrimMemory(level)
    }

    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks?) {
        // Callbacks registered here attach to the wrapped application, so they receive its events.
        application.registerActivityLifecycleCallbacks(callback)
    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks?) {
        application.registerComponentCallbacks(callback)
    }

    override fun registerOnProvideAssistDataListener(callback: OnProvideAssistDataListener?) {
        application.registerOnProvideAssistDataListener(callback)
    }

    override fun unregisterActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks?) {
        application.unregisterActivityLifecycleCallbacks(callback)
    }

    override fun unregisterComponentCallbacks(callback: ComponentCallbacks?) {
        application.unregisterComponentCallbacks(callback)
    }

    override fun unregisterOnProvideAssistDataListener(callback: OnProvideAssistDataListener?) {
        application.unregisterOnProvideAssistDataListener(callback)
    }
}
