/*
 * Base for config platforms. It keeps the Application passed to initialize, a load state, and a
 * shared way to push a value into user properties. Subclasses supply lookup, storage tag,
 * post-read handling and change rules.
 */
package com.ixtafen.config.platform

import android.app.Application

import androidx.annotation.CallSuper

import com.ixtafen.config.core.DataManager
import com.ixtafen.config.interf.OnParamsLoadedListener
import com.ixtafen.config.util.ConfigLibCheck
import com.ixtafen.event.EwEventSDK
import com.ixtafen.remote_config.notifier.AnalyticsChangeNotifier
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValue
import com.ixtafen.status.EwStatusSDK

internal abstract class Platform {
    var application: Application? = null
    /**
     * Starts at 3 until a subclass changes it.
     */
    @DataManager.LoadState
    internal var loadState = 3

    abstract fun get(key: String): InnerRemoteValue?
    @CallSuper
    open fun initialize(application: Application, listener: AnalyticsChangeNotifier<OnParamsLoadedListener>) {
        this.application = application
    }
    abstract val spTag: String
    abstract fun afterGetValue(key: String, value: RemoteValue, firstGet: Boolean)
    abstract fun canChangeValue(key: String): Boolean?

    fun setUserProperty(propertyName: String, propertyValue: String ) {
        // Does nothing without the event library or before initialize, and skips the write when
        // EwStatusSDK already holds the same value.
        if (ConfigLibCheck.supportEvent) {
            val application = this.application ?: return
            if (propertyValue != EwStatusSDK.getString(propertyName)) {
                EwEventSDK.setUserProperty(application, propertyName, propertyValue)
                // The same value is also written under "abtest".
                EwEventSDK.YIFAN.setUserProperty(application, "abtest", propertyValue)
            }
        }
    }
}
