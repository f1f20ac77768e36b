/*
 * Tests the policy rules that EwPolicySDK derives from stored preferences: age and minor status
 * from the birthday, the play window for minors, the cached holiday month, gender and auth mode,
 * and the health-tip timer. Before each test, PolicyTestSupport.newProcess clears the static
 * state, and setNow fixes the policy clock. Because the clock rests on elapsed time, idling the
 * looper moves policy time forward too.
 */
package com.ixtafen.policy

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.ixtafen.policy.EwPolicySDK.AuthMode
import com.ixtafen.policy.util.HolidayUtil
import com.ixtafen.policy.util.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EwPolicySDKTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PolicyTestSupport.newProcess()
    }

    /**
     * The birthday is set the given number of years back plus one more day. The birthday has then
     * already passed this year, so the age is exactly `years`: 30 gives 30.
     */
    private fun bornYearsAgo(years: Int) = SharedPreferencesUtil.setSharePreferValue(
        context, "user_birthday", Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DATE, -1) }.timeInMillis
    )

    @Test
    fun ageAndMinorComeFromTheRecordedBirthday() {
        bornYearsAgo(30)
        // Age 30 is not a minor, and age 17 is.
        assertEquals(30, EwPolicySDK.getAge(context))
        assertFalse(EwPolicySDK.isMinor(context))

        bornYearsAgo(17)
        assertEquals(17, EwPolicySDK.getAge(context))
        assertTrue(EwPolicySDK.isMinor(context))
    }

    @Test
    fun minorsPlayOnlyOnFridayToSundayEveningsAdultsAlways() {
        bornYearsAgo(30)
        // 2026-12-21 is a Monday, and an adult may play at any time.
        PolicyTestSupport.setNow("2026-12-21T10:00:00+08:00")
        assertTrue(EwPolicySDK.isGameTime(context))

        bornYearsAgo(12)
        // For a minor, Friday the 18th at 20:30 is inside the window, while 19:59 and 21:00 are
        // outside. The end is not inclusive. Monday the 21st is outside, and Saturday the 19th and
        // Sunday the 20th are inside, all at 20:30.
        PolicyTestSupport.setNow("2026-12-18T20:30:00+08:00")
        assertTrue(EwPolicySDK.isGameTime(context))
        PolicyTestSupport.setNow("2026-12-18T19:59:00+08:00")
        assertFalse(EwPolicySDK.isGameTime(context))
        PolicyTestSupport.setNow("2026-12-18T21:00:00+08:00")
        assertFalse(EwPolicySDK.isGameTime(context))
        PolicyTestSupport.setNow("2026-12-21T20:30:00+08:00")
        assertFalse(EwPolicySDK.isGameTime(context))
        PolicyTestSupport.setNow("2026-12-19T20:30:00+08:00")
        assertTrue(EwPolicySDK.isGameTime(context))
        PolicyTestSupport.setNow("2026-12-20T20:30:00+08:00")
        assertTrue(EwPolicySDK.isGameTime(context))
    }

    @Test
    fun holidaysCachedForThisMonthMarkNoDayOfAnotherMonth() {
        // Every day of this month is a holiday in the cached list.
        SharedPreferencesUtil.setSharePreferValue(context, SimpleDateFormat("yyyyMM", Locale.getDefault()).format(Date()), -1L)
        HolidayUtil.initialize(context)
        bornYearsAgo(12)
        // The cached flag covers the current month only. 2020-01-14 is a Tuesday in another month,
        // so it is not treated as a holiday and a minor may not play.
        PolicyTestSupport.setNow("2020-01-14T20:30:00+08:00")
        assertFalse(EwPolicySDK.isGameTime(context))
    }

    @Test
    fun genderAndAuthModeAreReadFromTheStoredRecord() {
        // With nothing stored, gender reads null and the auth mode reads UnAuth.
        assertNull(EwPolicySDK.getGender(context))
        assertEquals(AuthMode.UnAuth, EwPolicySDK.getAuthMode(context))

        // What the real-name dialog of an earlier start left behind.
        SharedPreferencesUtil.setSharePreferValue(context, "user_sex", true)
        SharedPreferencesUtil.setSharePreferValue(context, "auth_state", AuthMode.DatabaseCompareAuth.value)
        // A stored policy_state of 4 does not read as accepted.
        SharedPreferencesUtil.setSharePreferValue(context, "policy_state", 4L)
        // The stored record is loaded again only after newProcess clears the loaded flag.
        PolicyTestSupport.newProcess()

        assertEquals(true, EwPolicySDK.getGender(context))
        assertEquals(AuthMode.DatabaseCompareAuth, EwPolicySDK.getAuthMode(context))
        assertFalse(EwPolicySDK.isPolicyAccepted(context))
    }

    @Test
    fun healthTipTimerIsSetForTheEndOfTheMinorsPlayWindow() {
        val looper = shadowOf(Looper.getMainLooper())
        bornYearsAgo(30)
        PolicyTestSupport.setNow("2026-12-18T20:30:00+08:00")
        // For an adult, no timer is posted.
        EwPolicySDK.createHealthTipTimer(context)
        assertTrue(looper.isIdle)

        bornYearsAgo(12)
        EwPolicySDK.createHealthTipTimer(context)
        EwPolicySDK.createHealthTipTimer(context)
        // At 20:30 the next task for a minor is due 30 minutes later, at 21:00.
        assertEquals(Duration.ofMinutes(30), looper.nextScheduledTaskTime.minusMillis(SystemClock.uptimeMillis()))

        looper.idleFor(Duration.ofMinutes(30))
        assertTrue(looper.isIdle)
        // At 21:00 the window is over, and no new timer is set.
        EwPolicySDK.createHealthTipTimer(context)
        assertTrue(looper.isIdle)

        // From 18:30 the timer is due 90 minutes later, at 20:00.
        PolicyTestSupport.setNow("2026-12-18T18:30:00+08:00")
        EwPolicySDK.createHealthTipTimer(context)
        assertEquals(Duration.ofMinutes(90), looper.nextScheduledTaskTime.minusMillis(SystemClock.uptimeMillis()))
    }
}
