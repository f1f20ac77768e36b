/*
 * Drives one whole start-up through Program under LocalApp. The first launch shows the policy
 * dialog, and accepting it starts Umeng and the sign-in dialog. Signing in loads the main scene,
 * after which tracking uploads and ads arrive. A second launch skips the policy and goes straight
 * to sign-in. Steps that finish off the main looper are awaited with Program.idleUntil rather than
 * a single idle.
 */
package com.callevex.plugin

import android.view.ViewGroup
import com.ixtafen.ads.AdManager
import com.ixtafen.ads.SdkX
import com.ixtafen.pool.StatePool
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.sdkx.getAds
import com.ixtafen.sdkx.getSdkX
import com.umeng.analytics.game.UMGameAgent
import com.umeng.commonsdk.UMConfigure
import org.cocos2dx.lib.Cocos2dxHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class LaunchAppTest {
    @Test
    fun firstLaunchAsksForThePolicySignsInChecksTheAgeThenLoadsTheSceneAndASecondLaunchGoesStraightToSignIn() {
        // The getters must return the very objects checked later, so the AdManager whose
        // bannerHeight is compared below is the one the app uses.
        assertSame(SdkX, getSdkX())
        assertSame(AdManager, getAds())
        assertSame(Program.app, StatePool.getApplication())

        val activity = Program.launch()
        assertNotNull(activity.overlay)
        // After launch, the content frame's first child carries bottom padding equal to the banner
        // height.
        assertEquals(AdManager.bannerHeight, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).paddingBottom)
        assertTrue(Plugin.showPolicyDialog())
        assertTrue("同意" in Shown.dialogTexts() && "不同意" in Shown.dialogTexts())

        // Accepting must store the choice before Umeng starts. Afterwards the dialog texts are
        // exactly the sign-in dialog's four, in this order.
        Program.press(activity, "同意")
        assertTrue(EwPolicySDK.isPolicyAccepted(activity))
        Program.idleUntil("Umeng's start") { UMConfigure.initialized }
        assertEquals(listOf("小米账号登录", "账号 10001", "取消", "登录"), Shown.dialogTexts())
        // The main scene must not load until sign-in is confirmed.
        assertFalse("cc.director.loadScene('main')" in Shown.script())

        Program.press(activity, "登录")
        Program.idleUntil("the scene") { "cc.director.loadScene('main')" in Shown.script() }
        assertTrue(UMGameAgent.initialized && Cocos2dxHelper.accelerometerActive)
        // Uploads reach the collection server later; a user_set record with a ram property marks
        // the start-up profile.
        Program.idleUntil("the start-up tracking") { Shown.uploaded("user_set").any { it.has("ram") } }
        Program.idleUntil("the ads") { Plugin.hasVideo() }

        // The second launch runs in the same process, so the accepted policy is still stored.
        // Pressing sign-in must end with no dialog, no pending action and the activity not
        // finishing.
        activity.finish()
        val second = Program.launch()
        assertFalse(Plugin.showPolicyDialog())
        assertEquals("登录", Shown.dialogTexts().last())
        Program.press(second, "登录")
        Program.idleUntil("the sign-in check") { Program.topDialog() == null && second.pendingAction == null }
        assertFalse(second.isFinishing)
    }
}
