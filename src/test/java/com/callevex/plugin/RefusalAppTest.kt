/*
 * Refuses the policy under LocalApp. Declining offers exit or back, and back returns to the policy
 * dialog. Declining again and exiting finishes the activity, leaves Umeng's consent false and
 * leaves the policy not accepted.
 */
package com.callevex.plugin

import com.ixtafen.policy.EwPolicySDK
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class RefusalAppTest {
    @Test
    fun refusingThePolicyOffersBackOrExitAndExitEndsTheLaunch() {
        val activity = Program.launch()

        // The last two texts are the refusal dialog's buttons.
        Program.press(activity, "不同意")
        assertEquals(listOf("退出游戏", "返回"), Shown.dialogTexts().takeLast(2))
        Program.press(activity, "返回")
        assertTrue("同意" in Shown.dialogTexts())
        assertFalse(activity.isFinishing)

        Program.press(activity, "不同意")
        Program.press(activity, "退出游戏")

        assertTrue(activity.isFinishing)
        assertEquals(false, UMConfigure.policyGranted)
        assertFalse(EwPolicySDK.isPolicyAccepted(activity))
    }
}
