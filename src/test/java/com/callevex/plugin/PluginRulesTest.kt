/*
 * Checks PluginActivity's own rules with the default SDK components and without LocalApp: name
 * filtering, how event value strings are split and typed, the one-time A/B group, and the asset
 * pack failure path. setUp clears the recorded Umeng events and evaluated script lines before
 * building a fresh activity, so each test reads only its own records.
 */
package com.callevex.plugin

import android.os.Looper
import com.umeng.analytics.MobclickAgent
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell's own rules, on PluginActivity with the default SDK components. */
@RunWith(RobolectricTestRunner::class)
class PluginRulesTest {
    private lateinit var activity: PluginActivity

    @Before
    fun setUp() {
        MobclickAgent.events.clear()
        Cocos2dxJavascriptJavaBridge.evaluated.clear()
        activity = Robolectric.buildActivity(PluginActivity::class.java).setup().get()
    }

    /**
     * Takes the params of the latest event with that name, dropping bq_uuid so the maps compare
     * exactly.
     */
    private fun event(name: String) = MobclickAgent.events.last { it.name == name }.params.filterKeys { it != "bq_uuid" }

    @Test
    fun namesAreCheckedForTestersEmojiAndBlacklistedParts() {
        // Each line pins one rule. An emoji fails even after a tester name, and surrounding spaces
        // don't save a refused name. 滚 fails on its own while 滚石 passes.
        assertTrue(Plugin.checkName("ewtester"))
        assertFalse(Plugin.checkName("ewtester\uD83D\uDE00"))
        assertFalse(Plugin.checkName("Tom\uD83D\uDE00"))
        assertFalse(Plugin.checkName("  SuperAdmin "))
        assertTrue(Plugin.checkName("Tom"))
        assertFalse(Plugin.checkName("滚"))
        assertTrue(Plugin.checkName("滚石"))
        assertTrue(Plugin.checkName("g"))
    }

    @Test
    fun eventValuesAreSplitTypedAndAdEventsCompleted() {
        // Values split on commas onto the keys, and the last key takes the rest, so "a,b" stays
        // whole. 2 becomes an Int and play_time a Long, which is 0 when "x" can't parse. An ad
        // event's result stays a String.
        Plugin.onFirebaseEvent("bq_level", "state,name", "2,a,b")
        assertEquals(mapOf("state" to 2, "name" to "a,b"), event("bq_level"))
        Plugin.onFirebaseEvent("ad", "result,play_time", "7,x")
        assertEquals(mapOf("result" to "7", "play_time" to 0L), event("ad"))
        // A bq_ad event without ad_platform gets platform 0 and its type 3 turns into 1. When
        // ad_platform is given, type 3 is kept as is.
        Plugin.onFirebaseEvent("bq_ad", "result,type", "7,3")
        assertEquals(mapOf("result" to 7, "type" to 1, "platform" to 0), event("bq_ad"))
        Plugin.onFirebaseEvent("bq_ad", "result,type,ad_platform", "2,3,x")
        assertEquals(mapOf("result" to 2, "type" to 3, "ad_platform" to "x"), event("bq_ad"))
    }

    @Test
    fun theAbGroupIsTakenOnceAndMarksANewUsersEvents() {
        // The first read fixes the group. bq_start_app and bq_ab_test come before both clicks,
        // each click carries the group, and the group is saved under ab_test in .misc.
        assertEquals("test_A", Plugin.getOnlineParam("ab_test"))
        Plugin.onFirebaseEvent("bq_click", "", "")
        Plugin.onFirebaseEvent("bq_click", "", "")

        assertEquals(listOf("bq_start_app", "bq_ab_test", "bq_click", "bq_click"), MobclickAgent.events.map { it.name })
        assertEquals("test_A", event("bq_click")["bq_ab_test"])
        assertEquals("test_A", activity.getSharedPreferences(".misc", 0).getString("ab_test", null))
    }

    @Test
    fun anAssetPackFetchWithoutAStoreFailsToTheScript() {
        // With no store present, the fetch fails. Once the looper idles, the script hears
        // assetPackCompleted with 'false'.
        PlayAssetManager(activity).fetchPack()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cc.systemEvent.emit('assetPackCompleted', 'false')", Cocos2dxJavascriptJavaBridge.evaluated.last())
    }
}
