/*
 * Sends events through Plugin as the game script would, after a full launch, and checks where each
 * lands. Umeng gets bq_stage with the shared params merged in, and Adjust gets the raw token.
 * UMGameAgent records the level calls. The collection server receives tracking records mapped from
 * the bq_stage and YF events.
 */
package com.callevex.plugin

import com.adjust.sdk.Adjust
import com.umeng.analytics.MobclickAgent
import com.umeng.analytics.game.UMGameAgent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class ScriptEventsAppTest {
    @Test
    fun eventsFromTheScriptReachUmengTheTrackingAgentAndAdjust() {
        Program.launch()

        // Params set here are merged into every later bq_stage event alongside its own values.
        Plugin.setEventParams("""{"bq_stage_mode": "n", "bq_stage_level": "1", "ad_id": "3"}""")
        Plugin.onFirebaseEvent("bq_stage", "state,score,play_time", "1,10,12500")
        Plugin.onFirebaseEvent("bq_stage", "state,score,play_time", "23,5,3000")
        Plugin.onFirebaseEvent("bq_stage", "state", "5")
        Plugin.setYFEventParams("""{"channel_tag": " x "}""")
        Plugin.onYFEvent("level_up", "level", "3")
        Plugin.onYFEvent("set_user", "vip", "1")
        Plugin.onAdjustEvent("abc123")
        Plugin.startLevel("3")
        Plugin.finishLevel("3")
        Plugin.failLevel("4")

        val stage = MobclickAgent.events.first { it.name == "bq_stage" }.params
        assertEquals(mapOf("state" to 1, "score" to 10, "play_time" to 12500L, "bq_stage_mode" to "n", "bq_stage_level" to "1", "ad_id" to "3"),
            stage.filterKeys { it != "bq_uuid" })
        assertEquals("abc123", Adjust.events.last().eventToken)
        assertEquals(listOf("start 3", "finish 3", "fail 4"), UMGameAgent.levels)

        // Uploads arrive later, so the test waits for both the vip user_set record and the
        // level_up record before reading any.
        Program.idleUntil("the tracking uploads") { Shown.uploaded("user_set").any { it.has("vip") } && Shown.uploaded("track level_up").isNotEmpty() }
        val start = Shown.uploaded("track progre_start").single()
        // State 1 maps to progre_start, with play_time 12500 shown as time_cost 12 and the mode
        // and level as scene_id and pos. State 23 maps to progre_completed flagged ad. State 5
        // adds no progre record.
        assertEquals(mapOf("score" to "10", "time_cost" to "12", "scene_id" to "n", "pos" to "1"), start.keys().asSequence().associateWith { start.get(it) })
        assertEquals("ad", Shown.uploaded("track progre_completed").single().getString("flags"))
        assertEquals(listOf("track progre_start", "track progre_completed"), Shown.uploads().map { it.first }.filter { it.startsWith("track progre") })
        val level = Shown.uploaded("track level_up").single()
        // channel_tag comes through trimmed to x and pos is 1, while ad_id, set only for bq_stage,
        // is absent.
        assertEquals(listOf("3", "x", "1", false), listOf(level.getString("level"), level.getString("channel_tag"), level.getString("pos"), level.has("ad_id")))
    }
}
