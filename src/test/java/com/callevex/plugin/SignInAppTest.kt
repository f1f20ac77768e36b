/*
 * Walks the sign-in failures under LocalApp by toggling its network and choosing the account
 * MiCommplatform signs in as. Offline, sign-in shows a network error with exit and retry, and exit
 * asks for status 0. Back online, 20002 with the false flag and a check against a wrong app secret
 * both return to sign-in without starting UMGameAgent. Only 10003 with the right secret gets
 * through.
 */
package com.callevex.plugin

import com.ixtafen.ads.config
import com.umeng.analytics.game.UMGameAgent
import com.xiaomi.gamecenter.sdk.MiCommplatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class SignInAppTest {
    @Test
    fun offlineSignInWaitsForTheNetworkAndAMinorOrAFailedCheckGoesBackToSignIn() {
        Program.app.network(false)
        MiCommplatform.signInAs("20002", false)
        val activity = Program.launch()
        Program.press(activity, "同意")
        assertEquals(listOf("网络错误，无法登录游戏，请检查网络后重试", "退出游戏", "重新登录"), Shown.dialogTexts())

        Program.press(activity, "重新登录")
        // A retry while still offline only shows a toast.
        assertEquals("网络错误，请检查网络", Shown.toasts().last())
        assertEquals(0, Program.exitStatus { Program.press(activity, "退出游戏") })

        Program.app.network(true)
        Program.press(activity, "重新登录")
        // Cancelling and then losing the network again checks that a later retry still reaches the
        // account dialog.
        Program.press(activity, "取消")
        Program.app.network(false)
        Program.press(activity, "重新登录")
        Program.app.network(true)
        Program.press(activity, "重新登录")
        assertEquals("账号 20002", Shown.dialogTexts()[1])
        Program.press(activity, "登录")
        Program.idleUntil("the minor's check") { Shown.dialogTexts().getOrNull(1) == "账号 20002" }
        assertFalse(UMGameAgent.initialized)

        val secret = config["sdkX_appSecret"]
        // LocalApp started the login validate server with the real secret, so a changed secret
        // makes the check fail.
        config["sdkX_appSecret"] = "not the app's secret"
        MiCommplatform.signInAs("10003", true)
        Program.press(activity, "登录")
        Program.idleUntil("the refused check") { Shown.dialogTexts().getOrNull(1) == "账号 10003" }
        assertFalse(UMGameAgent.initialized)

        // With the secret restored, the same signed-in account 10003 now passes.
        config["sdkX_appSecret"] = secret!!
        Program.press(activity, "登录")
        Program.idleUntil("the adult's check") { UMGameAgent.initialized }
        assertTrue(Program.topDialog() == null && !activity.isFinishing)
    }
}
