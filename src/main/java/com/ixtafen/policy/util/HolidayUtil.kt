/*
 * Builds a bitmask of this month's holidays and answers whether a day is a holiday from that mask
 * or from a remote config list. The mask is read from preferences under a yyyyMM key, or fetched
 * once as JSON and then cached there. initialize must run before isHoliday for the mask to be
 * filled.
 */
package com.ixtafen.policy.util

import android.content.Context
import com.ixtafen.sdkx.sdkX
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Description: 节假日工具
 */
object HolidayUtil {

    // Bit n is set when day n of the month holidayMonth (yyyyMM) is a holiday
    private var monthHolidayFlag = 0L
    private var holidayMonth = ""

    fun initialize(context: Context) {
        val monthStr = SimpleDateFormat("yyyyMM", Locale.getDefault()).format(Date())
        val sp = SharedPreferencesUtil.getSharePrefer(context)
        if (sp.contains(monthStr)) {
            monthHolidayFlag = sp.getLong(monthStr, 0)
            holidayMonth = monthStr
        } else if (monthStr.length == 6) {
            val year = monthStr.substring(0, 4)
            val month = monthStr.substring(4)
            val json = PolicyHttpUtil.getJson("https://cdn.dms.policy.example/holiday/${year}/${month}.json") ?: return
            monthHolidayFlag = 0L
            holidayMonth = monthStr
            // Only five-character keys that start with the two-digit month count, and characters 3
            // to 4 are the day, so the month followed by one separator and 07 sets bit 7;
            // unparseable days are skipped.
            json.keys().forEach { key ->
                if (key.startsWith(month) && key.length == 5) {
                    try {
                        val date = Integer.parseInt(key.substring(3))
                        monthHolidayFlag = monthHolidayFlag or (1L shl date)
                    } catch (e: Exception) { }
                }
            }
            val editor = sp.edit()
            editor.putLong(monthStr, monthHolidayFlag)
            editor.apply()
        }
    }

    fun isHoliday(calendar: Calendar = Calendar.getInstance()): Boolean {
        val day = calendar[Calendar.DAY_OF_MONTH]
        val month = SimpleDateFormat("yyyyMM", Locale.getDefault()).apply { timeZone = calendar.timeZone }.format(calendar.time)
        if (month == holidayMonth && (monthHolidayFlag and (1L shl day)) != 0L) return true

        // Fallback is a plain substring search for the yyyyMMdd form in the online parameter, so
        // an empty one matches nothing.
        val holidaysStr = sdkX.getOnlineParam("ewHolidays")
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(calendar.time)
        return holidaysStr.contains(dateStr)
    }
}
