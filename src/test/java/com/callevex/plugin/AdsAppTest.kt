/*
 * Drives the program's ad calls through Plugin after launchAndSignIn, once video, interstitial and
 * banner ads are loaded. After each call, it checks what the script bridge received, what the
 * analytics recorders logged and what is on screen. shownAd walks every view under the window and
 * looks for a visible TextView with the given text. bottomPadding reads the padding of the content
 * root's first child, which the banner sets to its height and hiding sets back to 0.
 */
package com.callevex.plugin

import android.view.ViewGroup
import android.widget.TextView
import com.adjust.sdk.Adjust
import com.ixtafen.ads.AdManager
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class AdsAppTest {
    private fun shownAd(activity: PluginActivity, word: String) =
        Program.all(activity.window.decorView).filterIsInstance<TextView>().any { it.text == word && it.isShown }

    private fun bottomPadding(activity: PluginActivity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).paddingBottom

    @Test
    fun scriptShowsEachKindOfAdAndItsCallbacksReachTheScriptAndTheTrackers() {
        val activity = launchAndSignIn()
        Program.idleUntil("the ads") { Plugin.hasVideo() && Plugin.hasInterstitial() && Plugin.hasBanner() }

        // Only script lines after this count belong to the video; earlier lines come from launch
        // and sign-in.
        val script = Shown.script().size
        Plugin.showVideo()
        Program.idle()
        assertEquals(
            listOf("cc.systemEvent.emit('onRewardVideoShow', 'yy_ad_reward_show')", "cc.systemEvent.emit('onReward', 'true')",
                "cc.systemEvent.emit('onAdClosed', 'video')"),
            Shown.script().drop(script)
        )
        assertEquals(listOf(4, 3, 2), MobclickAgent.events.filter { it.name == "bq_ad" }.map { it.params["result"] })
        assertEquals(listOf("kblcsb", "adltv1"), Adjust.events.takeLast(2).map { it.eventToken })
        assertEquals("video", Adjust.events.last().callbackParameters["ad_adtype"])
        // Uploads reach the collection server later than the local callbacks, so the test waits
        // for them instead of asserting at once.
        Program.idleUntil("the video's tracking") { listOf("ad_show", "ad_reward", "ad_close").all { Shown.uploaded("track $it").isNotEmpty() } }
        Program.idleUntil("the next video") { Plugin.hasVideo() }

        // The interstitial is shown twice, with true and then with false. Both show calls emit the
        // popup-show script line, but only one of them produces the exv0it tracker event.
        Plugin.showInterstitial(true)
        Program.idle()
        Program.idleUntil("the next interstitial") { Plugin.hasInterstitial() }
        Plugin.showInterstitial(false)
        Program.idle()
        assertEquals(2, Shown.script().count { it == "cc.systemEvent.emit('onPopupAdShow', 'yy_ad_popup_show')" })
        assertEquals(1, Adjust.events.count { it.eventToken == "exv0it" })

        Plugin.showBanner()
        Program.idle()
        assertTrue(shownAd(activity, "AD"))
        assertEquals(AdManager.bannerHeight, bottomPadding(activity))
        Plugin.hideBanner()
        Program.idle()
        assertFalse(shownAd(activity, "AD"))
        assertEquals(0, bottomPadding(activity))

        Plugin.showNative()
        Program.idle()
        assertTrue(shownAd(activity, "NATIVE AD"))
        Plugin.hideNative()
        Program.idle()
        assertFalse(shownAd(activity, "NATIVE AD"))
    }
}
