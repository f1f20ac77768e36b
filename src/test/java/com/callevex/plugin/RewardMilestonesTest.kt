/*
 * Counts rewarded ads through two wrapping adapters and checks the Adjust tokens they send, read
 * from Adjust.events, which setUp clears. Both adapters pass each reward on to the listener app,
 * whose rewarded list shows the rewards still arrive.
 */
package com.callevex.plugin

import com.adjust.sdk.Adjust
import com.anythink.core.api.ATAdInfo
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Adjust milestones of the Google Play and Topon builds' ad listeners. */
@RunWith(RobolectricTestRunner::class)
class RewardMilestonesTest {
    private val rewarded = mutableListOf<Ad>()
    private val app = object : AdListener {
        override fun onAdShown(ad: Ad) {}
        override fun onAdClicked(ad: Ad) {}
        override fun onAdRewarded(ad: Ad) { rewarded += ad }
        override fun onAdClosed(ad: Ad) {}
    }

    @Before
    fun setUp() = Adjust.events.clear()

    private fun tokens() = Adjust.events.map { it.eventToken }

    @Test
    fun googlePlayCountsEveryRewardAcrossStartsUpToFifteen() {
        // The count lives in .misc under rewardCount, so a new adapter over the same prefs carries
        // it on. Three videos give one token each plus another at the third. Thirteen
        // interstitials then add eight tokens, the count stops at 15, and all 16 rewards still
        // reach the listener.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(".misc", 0)
        val video = Ad(AdType.VIDEO, "admob", "unit")
        repeat(3) { GpEventTrackWrapAdAdapter(prefs, app).onAdRewarded(video) }
        assertEquals(listOf("sjahyg", "sjahyg", "sjahyg", "4xl877"), tokens())

        Adjust.events.clear()
        val adapter = GpEventTrackWrapAdAdapter(prefs, app)
        repeat(13) { adapter.onAdRewarded(Ad(AdType.INTERSTITIAL, "admob", "unit")) }
        assertEquals(listOf("rhmby1", "csj2sn", "tzafcj", "9tgty8", "1dgecr", "qv22r5", "2f46s5", "kmli5f"), tokens())
        assertEquals(15, prefs.getInt("rewardCount", 0))
        assertEquals(16, rewarded.size)
    }

    @Test
    fun toponSendsTheEcpmTierOfEachMilestone() {
        val adapter = ToponRevenueTrackWrapAdAdapter(RuntimeEnvironment.getApplication(), app)
        // Six rewards with an eCPM, one without rawInfo and one banner shown produce the nine
        // tokens below, in this order.
        val ecpms = listOf(10.0, 10.0, 10.0, 75.0, 75.0, 90.0)
        ecpms.forEach { adapter.onAdRewarded(Ad(AdType.VIDEO, "topon", "unit", rawInfo = ATAdInfo(it))) }
        adapter.onAdRewarded(Ad(AdType.VIDEO, "topon", "unit"))
        adapter.onAdShown(Ad(AdType.BANNER, "topon", "unit"))

        assertEquals(listOf("xj4hga", "xj4hga", "xj4hga", "c9rivo", "xj4hga", "xj4hga", "o8ik4n", "xj4hga", "j4t9od"), tokens())
    }
}
