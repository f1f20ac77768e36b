/*
 * Checks the default methods of SdkXComponent and AdsComponent, and the forwarding of
 * WrapAdListener. For the components it uses objects that override nothing, or only the one method
 * the default must call. For the listener it records which inner callbacks are reached and in what
 * order.
 */
package com.ixtafen.sdkx

import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentDefaultsTest {

    @Test
    fun emptyComponentFinishesTheLaunchFlowAtOnce() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val component = object : SdkXComponent {}
        val reported = mutableListOf<Pair<LaunchAction, Boolean>>()

        component.launchFlow(activity) { action, success -> reported += action to success }
        component.launchFlow(activity, emptyList()) { action, success -> reported += action to success }
        component.launchFlow(activity, listOf(LaunchAction.SHOW_POLICY, LaunchAction.LOGIN)) { action, success ->
            reported += action to success
        }

        // Each flow reports exactly one pair. With no list and with an empty list the flow reports
        // CHECK_GAME_TIME as done. With SHOW_POLICY then LOGIN, only LOGIN, the last action, is
        // reported, and SHOW_POLICY never is.
        assertEquals(
            listOf(
                LaunchAction.CHECK_GAME_TIME to true,
                LaunchAction.CHECK_GAME_TIME to true,
                LaunchAction.LOGIN to true
            ),
            reported
        )
    }

    @Test
    fun defaultShowBannerShowsABannerAd() {
        val shown = mutableListOf<AdType>()
        val component = object : AdsComponent {
            override fun showAd(type: AdType, callback: ((AdResult) -> Unit)?) {
                shown += type
            }
        }

        // showBanner's default makes one showAd call with BANNER; the 120 is not part of what is
        // recorded.
        component.showBanner(120)

        assertEquals(listOf(AdType.BANNER), shown)
    }

    @Test
    fun wrapAdListenerForwardsEveryCallback() {
        val calls = mutableListOf<String>()
        val inner = object : AdListener {
            override fun onAdLoaded(ad: Ad) { calls += "loaded" }
            override fun onAdFailedToLoad(ad: Ad, e: Exception) { calls += "failedToLoad" }
            override fun onAdRequest(ad: Ad) { calls += "request" }
            override fun onAdShown(ad: Ad) { calls += "shown" }
            override fun onAdFailedToShow(ad: Ad, e: Exception) { calls += "failedToShow" }
            override fun onAdClicked(ad: Ad) { calls += "clicked" }
            override fun onAdRewarded(ad: Ad) { calls += "rewarded" }
            override fun onAdClosed(ad: Ad) { calls += "closed" }
            override fun onAdRevenue(ad: Ad) { calls += "revenue" }
        }
        // The ad's fields do not matter here; the same ad and error are passed to every callback.
        val ad = Ad(AdType.VIDEO, "mi", "unit")
        val error = Exception("x")

        WrapAdListener(inner).run {
            onAdLoaded(ad); onAdFailedToLoad(ad, error); onAdRequest(ad); onAdShown(ad)
            onAdFailedToShow(ad, error); onAdClicked(ad); onAdRewarded(ad); onAdClosed(ad); onAdRevenue(ad)
        }

        // The list matches the calling order, so each of the nine callbacks is forwarded once and
        // in that order.
        assertEquals(
            listOf("loaded", "failedToLoad", "request", "shown", "failedToShow", "clicked", "rewarded", "closed", "revenue"),
            calls
        )
    }
}
