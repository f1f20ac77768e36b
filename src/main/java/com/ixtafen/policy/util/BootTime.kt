/*
 * Keeps an estimate of boot time in wall-clock terms, so the current time is boot time plus
 * elapsed realtime and later device clock changes do not shift it.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.os.SystemClock

internal object BootTime {

    var bootTime: Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    var timeOffset = 0L

    fun syncBootTime(context: Context, time: Long) {
        timeOffset = time - System.currentTimeMillis()

        // Example: time 10,000 with 4,000 ms since boot gives boot time 6,000, which is stored
        // only when it differs.
        val newBootTime = time - SystemClock.elapsedRealtime()
        if (bootTime != newBootTime) {
            saveBootTime(context, newBootTime)
        }
    }

    fun saveBootTime(context: Context, time: Long) {
        bootTime = time
        SharedPreferencesUtil.setSharePreferValue(context, "bootTime", time)
    }

    fun getCurrentTime(): Long = if (DebugSwitch.isUseLocalTime) System.currentTimeMillis() else bootTime + SystemClock.elapsedRealtime()
}
