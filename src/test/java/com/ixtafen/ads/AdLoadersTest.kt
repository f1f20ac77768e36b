/*
 * Robolectric tests for the ad loaders and AdManager, run on the main looper. They check which
 * AdResult reaches each show callback and the order of AdListener calls. The `calls` list collects
 * listener events by name and the `results` list collects show outcomes. Loads, retries and shows
 * complete only when `idle` runs the looper, so each test calls a load or show and then idles
 * before it asserts.
 */
package com.ixtafen.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdLoadersTest {
    private lateinit var activity: Activity
    private val calls = mutableListOf<String>()
    private val results = mutableListOf<AdResult>()
    /**
     * Each callback records only its own name, so an assert on `calls` checks the order of the
     * events as well as how many there are.
     */
    private val listener = object : AdListener {
        override fun onAdLoaded(ad: Ad) { calls += "loaded" }
        override fun onAdFailedToLoad(ad: Ad, e: Exception) { calls += "failedToLoad" }
        override fun onAdShown(ad: Ad) { calls += "shown" }
        override fun onAdClicked(ad: Ad) { calls += "clicked" }
        override fun onAdRewarded(ad: Ad) { calls += "rewarded" }
        override fun onAdClosed(ad: Ad) { calls += "closed" }
    }

    @Before
    fun setUp() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * The seconds are turned into whole milliseconds, so 3.9 runs every task due within 3900 ms.
     * The default of 0 runs only tasks that are already due.
     */
    private fun idle(seconds: Double = 0.0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    @Test
    fun aVideoFailsUntilLoadedThenRewardsAndLoadsTheNext() {
        val video = VideoAdLoader(activity, "unit", listener)
        // A show before any load reports FAIL and makes no listener call.
        video.showAd { results += it }
        video.loadAd()
        idle()
        video.showAd { results += it }
        idle()

        // After the rewarded show, the listener hears shown, rewarded and closed, and then a
        // second "loaded". The loader has fetched the next ad by itself, which is why isAdLoaded
        // is true again.
        assertEquals(listOf(AdResult.FAIL, AdResult.REWARD), results)
        assertEquals(listOf("loaded", "shown", "rewarded", "closed", "loaded"), calls)
        assertTrue(video.isAdLoaded())
    }

    @Test
    fun failedLoadsAreRetriedAfterGrowingDelays() {
        // With an empty unit id, the load of each of the three loaders fails, so every round of
        // attempts adds three "failedToLoad" calls.
        InterstitialAdLoader(activity, "", listener).loadAd()
        VideoAdLoader(activity, "", listener).loadAd()
        RewardedAd(activity, "", listener).loadAd()
        idle()
        // Trace of the retries: three failures at 0 s, none more by 3.9 s, three more at 4.0 s.
        // Then nothing until 11.9 s, and the third round at 12.0 s. The delays grow from 4 s to 8
        // s.
        idle(3.9)
        assertEquals(3, calls.count { it == "failedToLoad" })
        idle(0.1)
        assertEquals(6, calls.count { it == "failedToLoad" })
        idle(7.9)
        assertEquals(6, calls.count { it == "failedToLoad" })
        idle(0.1)
        assertEquals(9, calls.count { it == "failedToLoad" })
    }

    @Test
    fun anAdShownAgainFailsAndReportsFail() {
        val video = VideoAdLoader(activity, "unit", listener)
        val interstitial = InterstitialAdLoader(activity, "unit", listener)
        val rewarded = RewardedAd(activity, "unit", listener)
        val popup = InterstitialAd(activity, "unit", listener)
        video.loadAd()
        interstitial.loadAd()
        rewarded.loadAd()
        popup.loadAd()
        idle()
        // The ad each loader holds is read from its private field by reflection before it is
        // shown, so it can be put back afterwards.
        val held = listOf(video to "rewardVideoAd", interstitial to "interstitialAd", rewarded to "rewardVideo", popup to "interstitialAd")
            .map { (loader, field) -> Triple(loader, field, ReflectionHelpers.getField<Any>(loader, field)) }
        // Shows with a null callback use up each loaded ad without recording any result.
        video.showAd(null)
        interstitial.show(null)
        rewarded.show(null)
        popup.show(null)
        idle()
        // Each loader gets back the ad it has shown, which fails when shown again.
        held.forEach { (loader, field, ad) -> ReflectionHelpers.setField(loader, field, ad) }
        video.showAd { results += it }
        interstitial.show { results += it }
        rewarded.show { results += it }
        popup.show { results += it }
        idle()
        assertEquals(List(4) { AdResult.FAIL }, results)
    }

    @Test
    fun aBannerShowsInItsContainerAndHides() {
        val banner = BannerAdLoader(activity, "unit", listener)
        // A banner shown before loadBanner reports FAIL at once.
        banner.showAd { results += it }
        banner.loadBanner()
        idle()
        banner.showAd { results += it }
        idle()
        assertEquals(listOf(AdResult.FAIL, AdResult.COMPLETE), results)
        // After a show, the container is visible and holds exactly one child view. A click on that
        // child reaches the listener as "clicked".
        assertEquals(View.VISIBLE, banner.container!!.visibility)
        assertEquals(1, banner.container!!.childCount)
        banner.container!!.getChildAt(0).performClick()
        assertEquals(listOf("loaded", "shown", "clicked"), calls)

        // The hide takes effect only after idling, and it leaves the container GONE rather than
        // INVISIBLE.
        banner.hideBanner()
        idle()
        assertEquals(View.GONE, banner.container!!.visibility)
    }

    @Test
    fun aDisabledKindHasNoAdAndFailsAtOnce() {
        // The disabled NATIVE kind reports FAIL at once without idling. The VIDEO request adds
        // nothing to `results` here, because no idle follows it.
        AdManager.disableAd(AdType.NATIVE)
        AdManager.showAd(AdType.NATIVE) { results += it }
        AdManager.showAd(AdType.VIDEO) { results += it }

        assertFalse(AdManager.hasAd(AdType.NATIVE))
        assertEquals(listOf(AdResult.FAIL), results)
    }
}
