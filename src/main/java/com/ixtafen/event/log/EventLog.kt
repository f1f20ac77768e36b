/*
 * Event-module logger with a fixed tag, whose system output switch is read from
 * debug.ewanalytics.event.log.
 */
package com.ixtafen.event.log

import com.ixtafen.remote_config.log.ILog

object EventLog: ILog() {
    var TAG = "EwAnalyticsLog-Event"

    init {
        setSystemLogSwitch(getSystemProperty("debug.ewanalytics.event.log"))
    }

    override fun getTag(): String? {
        return TAG
    }
}
