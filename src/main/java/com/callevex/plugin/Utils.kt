package com.callevex.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.ixtafen.ads.getAppName
import com.ixtafen.ads.getConfig
import java.util.Calendar

object Utils {
    /**
     * A tester's A/B group, forced through the system property debug.ixtafen.ab_group; empty when
     * none is set.
     */
    val abGroupTest: String
        get() = getSystemProperty("debug.ixtafen.ab_group")

    /**
     * Topon builds carry the Topon ad SDK, whose entry class is then on the class path.
     */
    fun isToponAd(): Boolean = try {
        Class.forName("com.anythink.core.api.ATSDK")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /**
     * The value of an Android system property, or "" when it is unset or can't be read.
     */
    fun getSystemProperty(key: String): String = com.ixtafen.ads.getSystemProperty(key)

    fun containsEmoji(name: String): Boolean {
        var i = 0
        while (i < name.length) {
            val codePoint = name.codePointAt(i)
            if (isEmoji(codePoint)) return true
            i += Character.charCount(codePoint)
        }
        return false
    }

    private fun isEmoji(codePoint: Int): Boolean =
        codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF || codePoint in 0x2B00..0x2BFF ||
            codePoint in 0xFE00..0xFE0F || codePoint == 0x200D || codePoint == 0x20E3

    /**
     * True when today is the calendar day right after the day of time (both local).
     */
    fun isNextDay(time: Long): Boolean {
        val day = Calendar.getInstance().apply {
            timeInMillis = time
            add(Calendar.DAY_OF_YEAR, 1)
        }
        val today = Calendar.getInstance()
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }

    fun isFinishOrDestroyed(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed

    fun createToStoreIntent(context: Context, appId: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))

    /**
     * A mail to the account's address (the setting sdkX_custom_email) with the app and the
     * device in it; null when no address is set.
     */
    fun createFeedbackEmailIntent(context: Context): Intent? {
        val email = getConfig("sdkX_custom_email")
        if (!email.contains("@")) return null
        val app = getAppName(context)
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            .putExtra(Intent.EXTRA_SUBJECT, "$app $version feedback")
            .putExtra(Intent.EXTRA_TEXT, "\n\n${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
    }
}
