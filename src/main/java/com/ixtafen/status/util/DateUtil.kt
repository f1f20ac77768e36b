/*
 * Works out today's local day number in a way that resists wall-clock changes by anchoring on the
 * boot time. getToday caches the result. inspectDate trusts the clock only while the boot date
 * derived from it matches the one stored in the StatusPool; otherwise it counts elapsed days from
 * the stored boot date, which checkShutdownInfo and setBootInfo refresh after a reboot.
 */
package com.ixtafen.status.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.ixtafen.status.imp.StatusPool
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {

    private var clockDate = 0
    private var todayDate = 0

    @SuppressLint("SimpleDateFormat")
    fun getDateString(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
    }

    @SuppressLint("SimpleDateFormat")
    fun parseDate(str: String): Date? {
        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(str)// Parse to zero today. HH:mm:ss.SSS:  08:10:30.256 0:0:0.0
        } catch (e: Exception) {
            null
        }
    }

    fun getDateNumberByTime(time: Long): Int {
        // Day number since the epoch in local time, using the raw zone offset with no daylight
        // saving; with an offset of +8h, time 0 gives (0 + 28,800,000) / 86,400,000 = 0.
        return ((time + TimeZone.getDefault().rawOffset) / (24 * 3600 * 1000)).toInt()
    }

    fun days(startDate: Date, endDate: Date): Int {
        // The count is inclusive, so two dates on the same local day give 1.
        return getDateNumberByTime(endDate.time) - getDateNumberByTime(startDate.time) + 1
    }

    fun getDaysByTime(time: Long): Int {
        return (time / (24 * 3600 * 1000)).toInt()
    }

    fun getToday(context: Context, statusPool: StatusPool): Int {
        val now = getDateNumberByTime(System.currentTimeMillis())
        // Zero means not yet computed, so the first call always inspects.
        if (now != clockDate || clockDate == 0 || todayDate == 0) {
            inspectDate(context, statusPool)
        }
        return todayDate
    }

    private fun inspectDate(context: Context, statusPool: StatusPool) {
        val lastBootDate = statusPool.getInt("bootDate") ?: 0
        val clockBootDate = getDateNumberByTime(System.currentTimeMillis() - SystemClock.elapsedRealtime())
        val checkDate = getDateNumberByTime(System.currentTimeMillis())

        // A mismatch arises after a clock change, after a reboot, or when no bootDate has been
        // stored yet.
        if (clockBootDate != lastBootDate) {
            val bootDate = if (checkShutdownInfo(context, statusPool)) {
                statusPool.getInt("bootDate") ?: 0
            } else {
                lastBootDate
            }
            val lastBootOffset = statusPool.getLong("bootOffset") ?: 0L
            // bootOffset is the boot time's distance from its local midnight, so adding uptime and
            // taking whole days counts days since the boot day: a boot at 23:00 plus 2 hours of
            // uptime gives 25 hours, which is bootDate + 1.
            todayDate = bootDate + getDaysByTime(SystemClock.elapsedRealtime() + lastBootOffset)  // 超过一天的偏差，怎么处理
        } else {
            todayDate = checkDate
        }
        clockDate = checkDate

    }

    private fun checkShutdownInfo(context: Context, statusPool: StatusPool): Boolean {
        @Suppress("DEPRECATION")
        val isShutdown = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
                val lastBootCount = statusPool.getInt("bootCount") ?: 0
                if (lastBootCount == bootCount) {    // no shutdown, and time may change.
                    false
                } else {    // now boot, or time may change.
                    statusPool.set("bootCount", bootCount)
                    true
                }
            } catch (e: Settings.SettingNotFoundException) { // never boot
                // Without a readable boot count, the stored shutdown flag decides, and a missing
                // flag is treated as a reboot.
                statusPool.getBoolean("shutdown") ?: true
            }
        } else {
            statusPool.getBoolean("shutdown") ?: true
        }
        if (isShutdown) {
            statusPool.set("shutdown", false)
            setBootInfo(statusPool)
        }
        return isShutdown
    }

    private fun setBootInfo(statusPool: StatusPool) {
        val bootDate = System.currentTimeMillis() - SystemClock.elapsedRealtime() // date 的值,可能是关机时间也可能是开机时间
        val bootDateNumber = getDateNumberByTime(bootDate)
        statusPool.set("bootDate", bootDateNumber)
        // bootDateNumber * 86,400,000 - rawOffset is the UTC instant of that local midnight, so
        // the difference is the number of milliseconds since local midnight.
        statusPool.set("bootOffset", bootDate - (bootDateNumber * (24 * 3600 * 1000L) - TimeZone.getDefault().rawOffset))   // 去除时区的影响
    }
}
