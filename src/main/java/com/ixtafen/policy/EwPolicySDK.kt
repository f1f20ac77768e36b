/*
 * Exposes an app's privacy-policy, real-name and minor-play state as static calls, backed by
 * shared preferences and the PolicyStateObj flag set. Age, minor and play-time checks take the
 * birthday from DebugSwitch when it is set, and otherwise from the "user_birthday" preference,
 * then evaluate it through LocalAuth. Flag and auth-mode reads first call loadPolicyState, which
 * attaches the "policy_state" store. createHealthTipTimer posts a one-shot main-thread callback
 * that tells the BooleanCallback listeners when the evening play window opens or closes. The
 * builder methods only construct dialog builders and return them.
 */
package com.ixtafen.policy

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.callback.BooleanCallback
import app.state.PrefBitFlags
import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.dialog.PrivatePolicyDialog
import com.ixtafen.policy.dialog.RealNameAuthDialog
import com.ixtafen.policy.builder.PolicyDialogBuilder
import com.ixtafen.policy.util.BootTime
import com.ixtafen.policy.util.DebugSwitch
import com.ixtafen.policy.util.HolidayUtil
import com.ixtafen.policy.util.LocalAuth
import com.ixtafen.policy.util.PolicyChangeNotifier
import com.ixtafen.policy.util.PolicyStateObj
import com.ixtafen.policy.util.SharedPreferencesUtil
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object EwPolicySDK {

    enum class PolicyAccount(val accountName: String, val number: Int) {
        MAINLAND_CHINA("样例工作室", 1),
        GP_FOCUS_APPS("Alpha Studio", 2),
        GP_IXTAFEN("Beta Studio", 3),
        GP_CREATIVE_APPS("Gamma Studio", 4),
        GP_PUZZLE_GAME_FOR_FREE("Delta Studio", 5),
        GP_HAPPY_COLORING("Epsilon Studio", 6),
        GP_COLOR_FIT("Zeta Studio", 7),
        GP_DRAW_APP("Eta Studio", 8),
        GP_Hydodo("Theta Studio", 9),
        GP_COLOR_JOY("Iota Studio", 10),
        GP_HUNDONG_SOULBOX("Kappa Studio", 11),
        GP_HAPPY_DRAW("Theta Studio", 12),
        ;

        /**
         * The short name that the CN templates use; an account without one gets the GP templates.
         */
        val briefName: String? get() = if (this == MAINLAND_CHINA) "样例" else null
    }

    /**
     * The numeric value is what gets stored under "auth_state". loadPolicyState maps it back to a
     * mode, and UnAuth (-1) is the default when nothing is stored.
     */
    enum class AuthMode(val value: Int) {
        RealAuth(4),
        DatabaseCompareAuth(3),
        ServiceAutoPassAuth(2),
        LocalIDCardNoAuth(1),
        SkippedAuth(0),
        UnAuth(-1)
    }

    enum class DisagreeAction(val number: Int) {
        Exit(1),
        ShowDialog(2),
        ShowToast(3),
        OnLineCtrl(4)
    }

    enum class DisagreeState(val number: Int) {
        OnBottom(2),
        OnLeft(3),
        Invisible(1),
        OnLineCtrl(4)
    }

    private var policyVersion = 2

    /**
     * The flag is set when a callback is posted and cleared when that callback runs, so repeated
     * createHealthTipTimer calls leave at most one pending callback.
     */
    private var healthTipScheduled = false
    private var healthTipListeners =
        PolicyChangeNotifier<BooleanCallback>()

    private var policyStateLoaded = false

    /**
     * 以 false 通知监听器，并清除定时标记
     */
    private fun showHealthTipOnSchedule() {
        healthTipListeners.notifyListeners { onResult(false) }
        healthTipScheduled = false
    }

    /**
     * 以 true 通知监听器，并清除定时标记
     */
    private fun showHealthTipOffSchedule() {
        healthTipListeners.notifyListeners { onResult(true) }
        healthTipScheduled = false
    }

    /**
     * 获取用户年龄
     */
    @JvmStatic
    fun getAge(context: Context): Int {
        // A debug age override takes precedence over the stored birthday. When neither exists, the
        // birthday is 0L and LocalAuth decides the result.
        val birthday = DebugSwitch.ageTimeMillis ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        return LocalAuth.getUserAge(birthday)
    }

    /**
     * 是否同意隐私政策
     */
    @JvmStatic
    fun isPolicyAccepted(context: Context): Boolean {
        // This must run first so that the flag read comes from the attached "policy_state" store.
        loadPolicyState(context)
        return PolicyStateObj.state.hasState(PolicyStateObj.STATE_PRIVATE_POLICY)
    }

    /**
     * Once a process: attaches the "policy_state" preferences to the shared flag set and reads the
     * stored auth mode, before any flag or the mode is read or set.
     */
    internal fun loadPolicyState(context: Context) {
        if (!policyStateLoaded) {
            val prefBitFlags = PrefBitFlags(context, "policy_state")
            PolicyStateObj.state.attachStore(prefBitFlags)
            // If the stored number matches no AuthMode, the loop leaves PolicyStateObj.authState
            // unchanged.
            val v = SharedPreferencesUtil.getSharePreferValue(context, "auth_state", AuthMode.UnAuth.value)
            for (mode in AuthMode.values()) {
                if (mode.value == v) {
                    PolicyStateObj.authState = mode
                    break
                }
            }
            policyStateLoaded = true
        }
    }

    /**
     * 是否为游戏时间
     */
    @JvmStatic
    fun isGameTime(context: Context): Boolean {
        val birthday = DebugSwitch.ageTimeMillis ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        // Users who are not of school age have no time limit, so the weekday and hour checks apply
        // only to minors.
        if (!LocalAuth.isSchoolAge(birthday)) {
            return true
        }

        // The calendar is fixed to GMT+8 whatever the device zone is, and its time comes from
        // getCurrentTimeMillis.
        val nowCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA).apply {
            time = Date(getCurrentTimeMillis())
        }
        // Minors may play only on Fridays, Saturdays, Sundays or on days HolidayUtil reports as
        // holidays, and only from 20:00 to 20:59.
        if (nowCal[Calendar.DAY_OF_WEEK] in Calendar.MONDAY..Calendar.THURSDAY && !HolidayUtil.isHoliday(nowCal)) {
            return false
        }
        return nowCal[Calendar.HOUR_OF_DAY] == 20
    }

    /**
     * 获取用户性别（true-女游客 false-男游客 null-未录入）
     */
    @JvmStatic
    fun getGender(context: Context): Boolean? {
        loadPolicyState(context)
        return if (PolicyStateObj.state.hasState(PolicyStateObj.STATE_REAL_NAME_AUTH)) {
            // The stored sex is read only once real-name auth is flagged. If the key is missing,
            // the read falls back to false, which the doc above treats as male.
            SharedPreferencesUtil.getSharePreferValue(context, "user_sex", false)
        } else {
            null
        }
    }

    /**
     * 是否为未成年
     */
    @JvmStatic
    fun isMinor(context: Context): Boolean {
        val birthday = DebugSwitch.ageTimeMillis ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        return LocalAuth.isSchoolAge(birthday)
    }

    /**
     * 实名认证方式
     */
    @JvmStatic
    fun getAuthMode(context: Context): AuthMode {
        loadPolicyState(context)
        return PolicyStateObj.authState
    }

    /**
     * 申请定时器检测健康游戏忠告显示时机
     */
    fun createHealthTipTimer(context: Context) {
        // Nothing is scheduled for non-minors or while a callback is already pending.
        if (healthTipScheduled || !isMinor(context)) {
            return
        }

        val nowCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA).apply {
            time = Date(getCurrentTimeMillis())
        }
        val hour = nowCal[Calendar.HOUR_OF_DAY]
        // A callback is posted only on Friday to Sunday or on holidays, and only before 21:00. In
        // every other case the flag stays false and later calls check again.
        if (nowCal[Calendar.DAY_OF_WEEK] !in Calendar.MONDAY..Calendar.THURSDAY || HolidayUtil.isHoliday(nowCal)) {
            if (hour < 21) {
                healthTipScheduled = true
                if (hour == 20) {
                    // At 20:xx the delay runs to 21:00 and listeners get false. For example, at
                    // 20:40 the delay is 3600000 - 2400000 = 1200000 ms. The modulo matches local
                    // hours because GMT+8 is a whole-hour offset.
                    Handler(Looper.getMainLooper()).postDelayed(::showHealthTipOnSchedule,
                        3600000L - getCurrentTimeMillis() % 3600000)
                } else {
                    // Before 20:00 the delay runs to 20:00 and listeners get true. For example, at
                    // 18:15 the delay is 2 × 3600000 - 900000 = 6300000 ms, which is 1 h 45 min.
                    Handler(Looper.getMainLooper()).postDelayed(::showHealthTipOffSchedule,
                        (20 - hour) * 3600000L - getCurrentTimeMillis() % 3600000)
                }
            }
        }
    }

    @JvmStatic
    fun newPolicyDialogBuilder(context: Context): PolicyDialogBuilder {
        return PolicyDialogBuilder(context)
    }

    @JvmStatic
    fun privatePolicyDialogBuilder(activity: FragmentActivity): PrivatePolicyDialog.Builder {
        return PrivatePolicyDialog.Builder(activity)
    }

    @Deprecated(
        message = "为支持屏幕旋转，方法已废弃",
        replaceWith = ReplaceWith("EwPolicySDK.createRealNameAuthDialog(activity)")
    )
    @JvmStatic
    fun realNameAuthDialogBuilder(context: Context): RealNameAuthDialog.AuthDialogBuilder {
        return RealNameAuthDialog.AuthDialogBuilder(context)
    }

    @JvmStatic
    fun getCurrentTimeMillis(): Long = BootTime.getCurrentTime()

    @Deprecated(
        message = "为支持屏幕旋转，方法已废弃",
        replaceWith = ReplaceWith("EwPolicySDK.networkDialogBuilder(activity)")
    )
    @JvmStatic
    fun networkDialogBuilder(context: Context): NetworkErrorDialog.NetworkErrorDialogBuilder {
        return NetworkErrorDialog.NetworkErrorDialogBuilder(context)
    }

    fun getVersion() = policyVersion
}
