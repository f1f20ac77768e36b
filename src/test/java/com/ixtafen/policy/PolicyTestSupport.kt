package com.ixtafen.policy

import android.os.SystemClock
import com.ixtafen.policy.state.PolicyStaticState
import com.ixtafen.policy.util.BootTime
import com.ixtafen.policy.util.HolidayUtil
import com.ixtafen.policy.util.PolicyStateObj

/**
 * The policy state lives in objects for the life of the process; each test starts it anew, as a
 * new process would, and sets the policy clock.
 */
object PolicyTestSupport {
    fun newProcess() {
        for (name in listOf("policyStateLoaded", "healthTipScheduled")) {
            EwPolicySDK::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        HolidayUtil::class.java.getDeclaredField("monthHolidayFlag").apply { isAccessible = true }.setLong(null, 0L)
        PolicyStateObj.state = PolicyStaticState()
        PolicyStateObj.authState = EwPolicySDK.AuthMode.UnAuth
    }

    /** Sets the policy clock to the given ISO time, such as 2026-12-18T20:30:00+08:00. */
    fun setNow(isoTime: String) {
        BootTime.bootTime = java.time.OffsetDateTime.parse(isoTime).toInstant().toEpochMilli() - SystemClock.elapsedRealtime()
    }
}
