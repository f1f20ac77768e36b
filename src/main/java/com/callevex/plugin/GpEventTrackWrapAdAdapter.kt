/*
 * Wraps an AdListener so that rewarded ads also send Adjust events. Each reward on a VIDEO ad
 * sends one fixed event. A reward count is saved in preferences and stops at 15, and when it
 * reaches 3, 4, 5, 6, 7, 8, 10, 12 or 15 the matching milestone event is sent.
 */
package com.callevex.plugin

import android.content.SharedPreferences
import android.text.TextUtils
import android.util.SparseArray
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.WrapAdListener

/**
 * 封装原始的AdListener，加入Adjust的事件上报
 */
class GpEventTrackWrapAdAdapter(private val miscPrefs: SharedPreferences, adListener: AdListener) : WrapAdListener(adListener) {

    private var rewardCount: Int = miscPrefs.getInt("rewardCount", 0)
    var milestoneEvents: SparseArray<String> = SparseArray<String>().apply {
        put(3, "4xl877")
        put(4, "rhmby1")
        put(5, "csj2sn")
        put(6, "tzafcj")
        put(7, "9tgty8")
        put(8, "1dgecr")
        put(10, "qv22r5")
        put(12, "2f46s5")
        put(15, "kmli5f")
    }

    override fun onAdRewarded(ad: Ad) {
        // The wrapped listener is called first, so tracking cannot delay its reward callback.
        super.onAdRewarded(ad)
        if (ad.type == AdType.VIDEO) {
            onAdjustEvent("sjahyg")
        }
        trackCount()
    }

    fun trackCount() {
        // The count is incremented before lookup, so it runs from 1 to 15, and once it reaches 15
        // nothing more is saved or sent.
        if (rewardCount < 15) {
            miscPrefs.edit {
                putInt("rewardCount", ++rewardCount)
            }

            // Counts without an entry, such as 9, return "" and send nothing.
            val event = milestoneEvents.get(rewardCount, "")
            if (!TextUtils.isEmpty(event)) {
                onAdjustEvent(event)
            }
        }
    }

    fun onAdjustEvent(event: String) {
        Adjust.trackEvent(AdjustEvent(event))
    }

}
