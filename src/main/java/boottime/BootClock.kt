/*
 * Works out the current day number (days since the epoch, shifted by the local raw offset) for the
 * app. A debug switch or a server time held in StatePool takes priority; otherwise the day comes
 * from the recorded boot day plus time elapsed since boot. detectReboot and saveBootInfo store
 * bootCount, shutdown, bootDate and bootOffset through PrefsManager, and updateDayCache reads them
 * back into the shared cachedDay and lastDay fields that getCurrentDay returns from.
 */
package boottime

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.ixtafen.pool.StatePool
import app.prefs.PrefsManager
import java.util.TimeZone

object BootClock {
    /**
     * Day last computed by updateDayCache; 0 means not yet computed and forces a refresh.
     */
    @JvmField
    var cachedDay = 0
    /**
     * Wall-clock day seen at the last refresh; when it changes, cachedDay is recomputed.
     */
    @JvmField
    var lastDay = 0


    /**
     * On API 24+ a reboot is reported when the system boot counter differs from the stored one;
     * otherwise the shutdown flag decides, defaulting to true. On a reboot it clears the flag and
     * records the boot time again.
     */
    fun detectReboot(context: Context): Boolean {
        val hasReboot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val bootCount =
                    Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
                val lastCount = PrefsManager.getInt("bootCount")
                if (lastCount != bootCount) {
                    PrefsManager.putValue("bootCount", bootCount)
                    true
                } else {
                    false
                }
            } catch (e: Settings.SettingNotFoundException) {
                // 使用备用方案
                // With no flag stored, as on a first run, the boot info gets saved.
                PrefsManager.getBoolean("shutdown", true)
            }
        } else {
            // Android 版本小于 24，使用备用方案
            PrefsManager.getBoolean("shutdown", true)
        }

        if (hasReboot) {
            PrefsManager.putValue("shutdown", false) // 清除标记
            saveBootInfo()
        }
        return hasReboot
    }


    fun getCurrentDay(context: Context): Int {
        if (PrefsManager.getBoolean("policy_localTime", false, "debugger_info")) {
            return System.currentTimeMillis().toLocalDay()
        }
        val serverTime = StatePool.getLong("serverTime",0)
        if (serverTime != 0L) {
            return serverTime.toLocalDay()
        }
        val today = System.currentTimeMillis().toLocalDay()
        // 当日期刷新的时候，重新缓存
        if (today != lastDay || lastDay == 0 || cachedDay == 0) {
            updateDayCache(context)
        }
        return cachedDay
    }

    fun updateDayCache(context: Context) {
        // 1. 读取上一次记录的开机日
        val lastBootDate = PrefsManager.getInt("bootDate")

        // 2. 当前开机时刻的绝对时间戳
        val currentBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        // 3. 用当前开机时间戳算出本地时区的开机日
        val systemDay = currentBootTime.toLocalDay()

        // 4. 获取当前实际日期
        val realDay = System.currentTimeMillis().toLocalDay()


        // 5. 开机日与记录不一致：可能已重启，或系统时间被修改
        val isCrossDay = systemDay != lastBootDate

        // The boot day no longer matches the record, so the day is rebuilt from stored boot data
        // and elapsed time, without using the wall clock. Example: a boot at 22:00 local gives
        // bootOffset 79,200,000 ms; three hours later elapsed is 10,800,000, the sum 90,000,000
        // divides to 1, and cachedDay becomes bootDate + 1.
        if (isCrossDay) {
            val isRebooted =  detectReboot(context)
            val bootDate = if (isRebooted) {
                // 重启后开机日已重新保存，重新读取
                PrefsManager.getInt("bootDate")
            } else {
                // 未重启
                lastBootDate
            }

            // 记录的开机日加上开机以来经过的天数
            val bootOffset = PrefsManager.getLong("bootOffset")
            val baseTime = SystemClock.elapsedRealtime() + bootOffset
            cachedDay = bootDate + baseTime.toUtcDay()
        } else {
            // The boot day matches the record, so the wall-clock day is used.
            cachedDay = realDay
        }

        // 6.同步上次日期
        lastDay = realDay
    }

    fun saveBootInfo() {
        // 1.计算当前的开机绝对时间戳
        val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        // 2.保存开机日
        val currentBootDate = bootTime.toLocalDay()
        PrefsManager.putValue("bootDate", currentBootDate)

        // 3.计算开机时刻相对开机日零点的毫秒数
        val midnightBootTime =
            currentBootDate * 86400_000L - TimeZone.getDefault().rawOffset
        // currentBootDate * 86400000 minus the raw offset is the UTC instant of local midnight on
        // the boot day, so betweenMS is the number of milliseconds from that midnight to the boot.
        val betweenMS = bootTime - midnightBootTime

        // 4.将 betweenMS 记录在本地，存入 bootOffset
        PrefsManager.putValue("bootOffset", betweenMS)
    }


    @JvmStatic
    fun Long.toLocalDay(): Int {
        // Shifts by the zone's raw offset, which excludes daylight saving, then truncates to whole
        // days. With +8 h, 1,700,000,000,000 ms becomes day 19,676.
        return ((this + TimeZone.getDefault().rawOffset) / 86400_000).toInt()
    }

    @JvmStatic
    fun Long.toUtcDay(): Int {
        // Counts whole days in a duration with no zone shift; here it is applied to elapsed
        // milliseconds, not to instants.
        return (this / 86400_000).toInt()
    }
}
