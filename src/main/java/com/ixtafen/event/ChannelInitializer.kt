package com.ixtafen.event

import android.app.Application

// Stores the channel as a user property when it differs from the stored one
internal class ChannelInitializer(private val channel: String?, private val application: Application) : Function0<Unit> {
    /**
     * A null channel writes nothing, and a channel equal to the stored "ew_channel" value is not
     * written again.
     */
    override fun invoke() {
        channel?.let {
            if (it != EwEventSDK.getParameter("ew_channel")) {
                EwEventSDK.setUserProperty(application, "ew_channel", it)
            }
        }
    }
}
