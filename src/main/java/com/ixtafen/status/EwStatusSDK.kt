/*
 * Combines three status pools into one read view: a per-process session pool, a daily pool and a
 * long-lived pool, the last two named and needing initialize before use. Reads check session
 * first, then daily, then the long-lived pool, while writes and removes through this object touch
 * only the long-lived pool. initialize loads the pools, records version info, the install date and
 * days since install, and empties the daily pool when the day number changes. The object also
 * listens for status changes so that a new install date recomputes the day count.
 */
package com.ixtafen.status

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.ixtafen.status.imp.LateInitPersistPool
import com.ixtafen.status.imp.SessionPool
import com.ixtafen.status.imp.StatusPool
import com.ixtafen.status.interf.OnStatusChangeListener
import com.ixtafen.status.util.DateUtil
import com.ixtafen.status.util.LibVersionInfo
import java.util.Date
import java.util.Locale

object EwStatusSDK : StatusPool(), OnStatusChangeListener {

    /**
     * Marker annotations on Params keys give the value type each key is expected to hold;
     * StringValue can also list the allowed strings, as Gender and AgeStage do.
     */
    annotation class BooleanValue
    annotation class IntValue
    annotation class LongValue
    annotation class FloatValue
    annotation class DoubleValue
    annotation class StringValue(val values: Array<String> = [])

    object Params {
        @StringValue
        const val FirstVersionName = "first_version"
        @IntValue
        const val FirstVersionCode = "firstVersionCode"
        @StringValue
        const val VersionName = "version"
        @IntValue
        const val VersionCode = "versionCode"
        @StringValue
        const val Flavor = "channel"
        @StringValue
        const val Country = "region"
        @StringValue
        const val Date = "date"
        @StringValue
        const val Language = "language"
        /**
         * Platform has no type annotation; init sets it to "android".
         */
        const val Platform = "platform"
        @StringValue
        const val Scene = "scene_id"
        @StringValue
        const val Area = "area_id"
        @StringValue
        const val Position = "pos"
        @StringValue
        const val LevelName = "levelName"
        @IntValue
        const val Level = "level"
        @StringValue
        const val Location = "location"
        @StringValue
        const val InstallDate = "InstallDate"
        @IntValue
        const val Days = "days"
        @IntValue
        const val TotalScore = "totalScore"
        @StringValue(["boy", "girl"])
        const val Gender = "gender"
        @IntValue
        const val AgeValue = "ageValue"
        @StringValue(["majority", "underage", "skip"])
        const val AgeStage = "age"
        @BooleanValue
        const val Purchased = "purchased"
        @BooleanValue
        const val Subscribing = "subscribing"
        @BooleanValue
        const val NoAd = "noAd"
        @BooleanValue
        const val Feedback = "feedback"
        @BooleanValue
        const val Rated = "rated"
        @StringValue
        const val AbTest = "abtest"
        @BooleanValue
        const val RewardVideo = "videoCount"
        @BooleanValue
        const val Interstitial = "interstitialCount"
    }

    /**
     * Repeats, as constants, the allowed strings listed in the StringValue annotations on Gender
     * and AgeStage.
     */
    object ParamStringValue {
        const val majority = "majority"
        const val underage = "underage"
        const val skip = "skip"
        const val Boy = "boy"
        const val Girl = "girl"
    }

    val SESSION = SessionPool()
    /**
     * Both named pools are initialized from initialize(application), so it must run before they
     * are read or written.
     */
    val PERSIST = LateInitPersistPool("ew_status_pool")
    val DAILY = LateInitPersistPool("ew_daily_status_pool")

    /**
     * Runs on first access to the object, so Language, Country and Date reflect the default locale
     * and clock at that moment. Registering here lets onStatusChange receive ParamChange events
     * sent through EwTriggerSDK.
     */
    init {
        SESSION.set(Params.Language, Locale.getDefault().language)
        SESSION.set(Params.Country, Locale.getDefault().country)
        SESSION.set(Params.Platform, "android")
        SESSION.set(Params.Date, DateUtil.getDateString(Date()))
        EwTriggerSDK.StatusListeners.addListener(this)
    }

    /**
     * The first non-null value wins, so a key held in both DAILY and PERSIST returns the DAILY
     * value, and a SESSION entry shadows both.
     */
    override fun getValue(key: String): Any? {
        return SESSION.getValue(key) ?: DAILY.getValue(key) ?: PERSIST.getValue(key)
    }

    /**
     * Because only PERSIST is written, a value stored under the same key in SESSION or DAILY will
     * still shadow it on read.
     */
    internal override fun <T> setValue(key: String, value: T) {
        PERSIST.setValue(key, value)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun initialize(application: Application) {
        // 初始化基础库
        LibVersionInfo.initializeLib(application)
        // 初始化存储库
        PERSIST.initialize(application)
        DAILY.initialize(application)

        // getPackageInfo throws NameNotFoundException if the package is not found; initialize
        // declares it and lets it propagate.
        application.packageManager.getPackageInfo(application.packageName, 0).apply {
            SESSION.set(Params.VersionName, versionName)
            SESSION.set(Params.VersionCode, versionCode.toString())
        }

        // On first launch no date is stored, so today is saved and Days becomes days(today,
        // today). A stored date that fails to parse falls back to now.
        val installString = PERSIST.getString(Params.InstallDate)
        val install = if (installString == null) {
            Date().apply {
                PERSIST.set(Params.InstallDate, DateUtil.getDateString(this))
            }
        } else {
            DateUtil.parseDate(installString) ?: Date()
        }
        SESSION.set(Params.Days, DateUtil.days(install, Date()))

        // Daily status is cleared once the day changes
        val today =  DateUtil.getToday(application, PERSIST)
        val current = PERSIST.getInt("open_day_number")
        if (current == null || today != current) {
            PERSIST.set("open_day_number", today)
            DAILY.clear()
        }
    }

    /**
     * Only InstallDate is handled; any other key is ignored. If the new value does not parse, Days
     * keeps its old value.
     */
    override fun onStatusChange(key: String, newValue: Any, oldValue: Any?, statusPool: StatusPool?) {
        when (key) {
            Params.InstallDate -> {
                DateUtil.parseDate(newValue.toString())?.let {
                    SESSION.set(Params.Days, DateUtil.days(it, Date()))
                }
            }
        }
    }

    /**
     * Entries in SESSION or DAILY under the same key remain and stay readable.
     */
    override fun remove(key: String) {
        PERSIST.remove(key)
    }

    /**
     * Empty on purpose: no pool is cleared through the merged view. DAILY is cleared separately,
     * inside initialize.
     */
    override fun clear() {
    }

}
