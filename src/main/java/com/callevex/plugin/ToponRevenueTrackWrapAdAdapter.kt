/*
 * Wraps another ad listener, passing each callback on to it first and then sending Adjust events:
 * one per banner or interstitial shown, and for rewarded ads a set of events chosen by how many
 * rewards have been earned and by the ad's eCPM. The reward count lives in private
 * SharedPreferences, so it survives restarts; it is read once when the adapter is built.
 */
package com.callevex.plugin

import android.content.Context
import android.content.SharedPreferences
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.anythink.core.api.ATAdInfo
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.WrapAdListener

// topon eCPM 监听器
class ToponRevenueTrackWrapAdAdapter(
    context: Context,
    adListener: AdListener
) : WrapAdListener(adListener) {

    private val prefs: SharedPreferences = context.getSharedPreferences(".adjustTrack", Context.MODE_PRIVATE)
    /**
     * In-memory copy of the stored count; both advance together and stop at 15.
     */
    private var count: Int = prefs.getInt("watchComplete", 0)

    private fun trackRewardedVideoWatchComplete(info: ATAdInfo) {
        // Counting stops at 15, after which only the final event below is sent.
        if (count < 15) {
            with(prefs.edit()) {
                // The pre-increment stores the new value, so the first reward ever saves 1;
                // apply() writes in the background.
                putInt("watchComplete", ++count)
                apply()
            }

            // Counts 4 and 5 send an event only above a threshold; counts 6, 8, 10 and 15 always
            // send one of three events, chosen by eCPM tier. For example, a stored count of 5 and
            // a reward with eCPM 90 gives count 6, which fails the 100 test and passes 80, so the
            // middle event fires.
            when (count) {
                4 -> if (info.ecpm >= 70) Adjust.trackEvent(AdjustEvent("c9rivo"))
                5 -> if (info.ecpm >= 80) Adjust.trackEvent(AdjustEvent("h10ip1"))
                6 -> {
                    if (info.ecpm >= 100) {
                        Adjust.trackEvent(AdjustEvent("lnmzc2"))
                    } else if (info.ecpm >= 80) {
                        Adjust.trackEvent(AdjustEvent("o8ik4n"))
                    } else {
                        Adjust.trackEvent(AdjustEvent("9uxpqx"))
                    }
                }
                8 -> {
                    if (info.ecpm >= 100) {
                        Adjust.trackEvent(AdjustEvent("bkoery"))
                    } else if (info.ecpm >= 80) {
                        Adjust.trackEvent(AdjustEvent("xpps8i"))
                    } else {
                        Adjust.trackEvent(AdjustEvent("m0ckya"))
                    }
                }
                10 -> {
                    if (info.ecpm >= 100) {
                        Adjust.trackEvent(AdjustEvent("kdn2et"))
                    } else if (info.ecpm >= 80) {
                        Adjust.trackEvent(AdjustEvent("kgmwlj"))
                    } else {
                        Adjust.trackEvent(AdjustEvent("dha9fr"))
                    }
                }
                15 -> {
                    if (info.ecpm >= 100) {
                        Adjust.trackEvent(AdjustEvent("g3345d"))
                    } else if (info.ecpm >= 80) {
                        Adjust.trackEvent(AdjustEvent("q3tlxy"))
                    } else {
                        Adjust.trackEvent(AdjustEvent("74qekw"))
                    }
                }
            }
        }
        // Sent for every reward that reaches this method, whatever the count.
        Adjust.trackEvent(AdjustEvent("xj4hga"))
    }

    override fun onAdRewarded(ad: Ad) {
        super.onAdRewarded(ad)
        val info: Any? = ad.rawInfo
        // Rewards whose raw info is not ATAdInfo are still passed on but not tracked.
        if (info != null && info is ATAdInfo) {
            trackRewardedVideoWatchComplete(info)
        }
    }

    override fun onAdShown(ad: Ad) {
        super.onAdShown(ad)
        // Other ad types are passed on without an event.
        if (ad.type == AdType.BANNER) {
            Adjust.trackEvent(AdjustEvent("j4t9od"))
        } else if (ad.type == AdType.INTERSTITIAL) {
            Adjust.trackEvent(AdjustEvent("ogr7ho"))
        }
    }
}
