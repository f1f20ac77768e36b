/*
 * Builds analytics events from parallel comma-separated key and value strings and hands them to
 * DataAgent. Common properties stored by either setEventParams overload are merged into every
 * event first, then the per-call pairs override them. The ad, ad-call and purchase helpers each
 * assemble their own key and value strings and send them through onYFEvent. Event names set_user,
 * setonce_user and add_user become user-property updates; all other names are tracked as events.
 */
package com.callevex.plugin

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.tracking.DataAgent
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.ixtafen.sdkx.Ad
import org.json.JSONObject

class YFTrack {

    /**
     * Shared base properties merged into every onYFEvent call; null or empty values are skipped
     * there.
     */
    private val commonProperties = HashMap<String, String?>()
    /**
     * Used as ad_id whenever an event's values include "interstitial"; replaced only by the JSON
     * overload of setEventParams.
     */
    private var interstitialPlacementId = "next_stage"
    var showLog = false

    /**
     * Later calls overwrite existing keys; values are stored untrimmed and interstitialPlacementId
     * is left unchanged.
     */
    internal fun setEventParams(params: Map<String, String>) {
        commonProperties.putAll(params)
    }

    fun trackAdCall(type: String, hasAd: Boolean) {
        // Only the no-ad case is reported, so the flags value sent is always "no_ad".
        if (!hasAd) {
            onYFEvent(
                "ad_call",
                "ad_type,flags",
                "$type,${if (hasAd) "has_ad" else "no_ad"}"
            )
        }
    }

    fun setEventParams(params: String) {
        try {
            val data = JSONObject(params)
            // The loop below also copies this key into commonProperties like any other key.
            if (data.has("interstitialPlacementId")) {
                this.interstitialPlacementId = data.getString("interstitialPlacementId")
            }
            val keys = data.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Trims spaces and control characters, since every char <= ' ' counts. An
                // exception from the parser or from getString is swallowed; keys stored before it
                // stay stored.
                commonProperties[key] = data.getString(key).trim { it <= ' ' }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Example: keys "ad_type,flags" with values "interstitial,no_ad" gives ad_type=interstitial,
     * flags=no_ad and ad_id=interstitialPlacementId. A null event throws at the !! below, and a
     * value containing a comma shifts every later pair.
     */
    fun onYFEvent(event: String?, keys: String, values: String) {
        val properties = HashMap<String, Any?>()
        val keyArray = keys.trim().split(",").toTypedArray()
        val valueArray = values.trim().split(",").toTypedArray()
        val isAdEvent = event!!.startsWith("ad_")
        val valueList = listOf(*valueArray)
        // Matches any value, not just the ad_type value.
        val isInterstitial = valueList.contains("interstitial")
        val isInterstitialOrBanner = "banner" in valueList || isInterstitial

        val isAdRevenue = "ad_revenue" == event
        for (k in commonProperties.keys) {
            // ad_id is only sent with ad_call, ad_revenue, non-ad events and banner/interstitial ad events
            if (event != "ad_call" && "ad_id" == k && !isAdRevenue && (!isAdEvent || isInterstitialOrBanner)) {
                // Common ad_id is dropped for every event other than ad_call and ad_revenue whose
                // name lacks the ad_ prefix or whose values include banner or interstitial.
                continue
            }
            val v = commonProperties[k]
            if (!TextUtils.isEmpty(v)) properties[k] = v
        }
        // Set after the common loop so it replaces a common ad_id; an ad_id key in the per-call
        // pairs below still overrides it.
        if (isInterstitial) properties["ad_id"] = interstitialPlacementId
        for (i in keyArray.indices) {
            // Keys without a matching value are dropped, and values beyond the last key are never
            // read.
            if (i >= valueArray.size) break
            val k = keyArray[i].trim()
            val v = valueArray[i].trim()
            // A blank per-call value never clears a common property.
            if (k.isNotBlank() && v.isNotBlank()) {
                properties[k] = v
            }
        }
        // The match ignores case, but tracked events keep the name exactly as given.
        when (event.lowercase()) {
            "set_user" -> {
                DataAgent.userSet(properties)
            }

            "setonce_user" -> {
                DataAgent.userSetOnce(properties)
            }

            "add_user" -> {
                DataAgent.userAdd(properties)
            }

            else -> {
                DataAgent.track(event, properties)
            }
        }
        if (showLog) {
            val sb = StringBuilder()
            sb.append("event:").append(event).append(", ")
            for (k in properties.keys) {
                sb.append(k).append(":").append(properties[k]).append(", ")
            }
            Log.i("YFEvent", sb.toString())
        }
    }

    fun trackAdEvent(event: String, ad: Ad) {
        val keys = ArrayList<String>()
        val values = ArrayList<String?>()
        keys.add("ad_type")
        keys.add("ad_provider")
        // If this lowercases to "interstitial", onYFEvent sets ad_id to the placement id.
        values.add(ad.type.toString().lowercase())
        values.add(ad.networkName)
        // Compared against the raw name before mapping, so only "ad_revenue" adds a revenue value,
        // 0.0 when none is present.
        if (event == "ad_revenue") {
            keys.add("revenue")
            values.add((ad.revenue?.value ?: 0.0).toString())
        }

        // Callback names in AD_EVENT_MAP are renamed; other names pass through unchanged.
        onYFEvent(
            AD_EVENT_MAP[event] ?: event,
            TextUtils.join(",", keys),
            TextUtils.join(",", values),
        )
    }

    fun trackAutoEvent(context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager!!.getMemoryInfo(memoryInfo)
        // Rounds down to half-GB steps: 3,900,000,000 bytes is about 3719 MiB, /512 gives 7.26,
        // toInt gives 7, and 7 * 0.5 gives "3.5GB".
        val ram = ((memoryInfo.totalMem / 1024.0 / 1024.0 / 512).toInt() * 0.5f).toString() + "GB"
        DataAgent.userSet(mapOf("ram" to ram))
    }

    fun setAbTestGroup(group: String) {
        DataAgent.userSetOnce(mapOf("abtest" to group))
        Log.i("YFEvent", "abtest $group")
    }

    fun trackPurchase(purchase: Purchase?, details: SkuDetails, result: Int) {
        val keys = ArrayList<String>()
        val values = ArrayList<String?>()

        if (purchase != null) {
            keys.add("order_id")
            values.add(purchase.orderId)
        }
        keys.add("item_id")
        values.add(details.sku)
        // Codes 1 to 5 select an action. Any other code yields an empty name, which still reaches
        // DataAgent.track through the else branch.
        val action = when (result) {
            1 -> {
                "pay_btnshow"
            }

            2 -> {
                "pay_start"
            }

            3 -> {
                "pay_ok"
            }

            4 -> {
                "pay_cancel"
            }

            5 -> {
                "pay_error"
            }

            else -> ""
        }

        onYFEvent(
            action,
            TextUtils.join(",", keys),
            TextUtils.join(",", values),
        )
    }

    companion object {
        /**
         * Maps ad callback names to the tracked event names used by trackAdEvent.
         */
        private val AD_EVENT_MAP = mapOf(
            "onAdError" to "ad_error",
            "onRewarded" to "ad_reward",
            "onAdClicked" to "ad_click",
            "onAdShow" to "ad_show",
            "onAdClosed" to "ad_close",
        )
    }


}
