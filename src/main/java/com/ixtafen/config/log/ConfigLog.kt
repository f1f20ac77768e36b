/*
 * Gives config logging its tag and reads its system log switch from a system property.
 */
package com.ixtafen.config.log

import com.ixtafen.remote_config.log.ILog

object ConfigLog : ILog() {
    var TAG = "EwAnalyticsLog-Config"

    override val tag: String
        get() = TAG

    init {
        systemLogSwitch = getSystemProperty("debug.ewanalytics.config.log")
    }
}
