/*
 * Records analytics events in Umeng with a shared set of context fields: stage mode, stage level,
 * page, ad slot, device id and, for new users, the A/B group. It also forwards stage, ad and
 * purchase events to yfTrack. The constructor reads persisted flags and the A/B group, then fires
 * the start event. Callers update context through setEventParams. trackAdEvent and trackPurchase
 * build comma-joined key and value strings that onFirebaseEvent splits back into typed entries.
 * The log switch, the A/B tracking flag and the saved group live in preferences, so they survive
 * restarts.
 */
package com.callevex.plugin

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import app.tracking.DataAgent
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.lib.core.IxtafenCore
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdType
import com.umeng.analytics.MobclickAgent
import org.json.JSONException
import org.json.JSONObject

class FirebaseTrack constructor(
        private val context: Context,
        private val preferences: SharedPreferences,
        private val yfTrack: YFTrack
) {
    /**
     * Read from preferences at startup. setEventParams can switch it on and persist it, but
     * nothing in this class switches it off again.
     */
    private var showLog: Boolean
    /**
     * True while the running version equals the version stored on first launch; it gates the
     * bq_ab_test field in every event.
     */
    private var isNewUser: Boolean

    var deviceId: String = DeviceIdUtils.getDeviceId(context)
    var abTestKey: String? = null
    /**
     * Keeps its initial "0_NULL" until persistAbGroup assigns a group; isEnterAbTest and the
     * one-time bq_ab_test event both compare against that string.
     */
    var abTestValue: String = "0_NULL"
    private var hasTrackAbTest: Boolean //是否已经记录了进入AB_Test事件
    /**
     * Fixed at construction; every IxtafenAdCard call below is skipped when it is false.
     */
    val hasCardAd: Boolean

    init {
        // 初始化卡片广告，失败说明没有接入
        hasCardAd = try {
            IxtafenAdCard.initYFDataAgent()
            true
        } catch (e: Error) {
            false
        }

        // Restores the one-time A/B flag and the log switch before any event is sent, so the start
        // event below already honours them.
        hasTrackAbTest = preferences.getBoolean("hasTrackAbTest", false)
        showLog = preferences.getBoolean("showLog", false)
        if (showLog) {
            yfTrack.showLog = true
            if(hasCardAd){
                IxtafenCore.setDebug(true)
                IxtafenAdCard.setDebug(true)
            }
        }

        // The first launch stores the version. For example, first run on "1.2" stores "1.2", so
        // isNewUser is true on every 1.2 launch and false once the app runs as "1.3".
        var installTimeVersion = preferences.getString("installTimeVersion", "")
        if (TextUtils.isEmpty(installTimeVersion)) {
            installTimeVersion = Plugin.getVersion()
            preferences.edit().putString("installTimeVersion", installTimeVersion).apply()
        }
        isNewUser = installTimeVersion == Plugin.getVersion()
        // abTestKey comes from the manifest meta-data; any failure, such as missing meta-data, is
        // swallowed and leaves A/B tracking off.
        try {
            val appInfo = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            abTestKey = appInfo.metaData.getString("abTestKey")
            if (!TextUtils.isEmpty(abTestKey)) {
                // 获取之前保存过的ab test
                val abTestGroup = preferences.getString(abTestKey, null)
                if (!TextUtils.isEmpty(abTestGroup)) {
                    // Restores a group saved earlier; isDefault stays false because the value is
                    // already stored under abTestKey.
                    persistAbGroup(abTestGroup!!)
                }
            }
        } catch (ignored: Exception) {
        }

        // Runs after the group is restored, so if a group exists and hasTrackAbTest is still
        // false, this call also fires the one-time bq_ab_test event.
        onFirebaseEvent("bq_start_app", "", "")

        var channel = Plugin.getChannel()
        // For non-Google Play channels, first_channel is only set if absent, while latest_channel
        // is overwritten on every launch.
        if (channel != "Google Play") {
            DataAgent.userSetOnce(mapOf("first_channel" to channel))
            DataAgent.userSet(mapOf("latest_channel" to channel))
            if (showLog) {
                Log.i("YFEvent", "first_channel:$channel, latest_channel:$channel")
            }
        }
    }

    /**
     * Context fields set by setEventParams and attached to every later event whenever they are
     * non-empty.
     */
    var stageMode: String? = null
    var stageLevel: String? = null // 关卡
    var pageNow: String? = null //界面
    var adId: String? = null // 广告位

    /**
     * Maps VIDEO to 1, INTERSTITIAL to 2 and BANNER to 3; any other type gives 4.
     */
    fun getAdType(type: AdType): Int {
        return if (AdType.VIDEO == type) {
            1
        } else if (AdType.INTERSTITIAL == type) {
            2
        } else if (AdType.BANNER == type) {
            3
        } else {
            4
        }
    }

    /**
     * Builds a Bundle from the context fields plus the parallel comma lists keys and values, then
     * sends it to Umeng. For bq_stage states 1, 21, 22, 23, 24 and 27 it also sends a progress
     * event to yfTrack.
     */
    fun onFirebaseEvent(event: String, keys: String, values: String) {
        val bundle = Bundle()
        if (!TextUtils.isEmpty(stageMode)) {//场景
            bundle.putString("bq_stage_mode", stageMode)
        }
        if (!TextUtils.isEmpty(stageLevel)) {//关卡
            bundle.putString("bq_stage_level", stageLevel)
        }
        if (!TextUtils.isEmpty(pageNow)) {//页面
            bundle.putString("bq_page_now", pageNow)
        }
        if (!TextUtils.isEmpty(adId)) {//广告位
            bundle.putString("ad_id", adId)
        }
        // Surplus values are folded into the last key. With keys "a,b" and values "1,2,3",
        // arrValue[1] becomes "2,3", so a=1 and b="2,3". Keys without a value are dropped.
        if (!TextUtils.isEmpty(keys)) {
            var arrKey = keys.split(",".toRegex()).toTypedArray()
            val arrValue = values.split(",".toRegex()).toTypedArray()
            if (arrValue.size > arrKey.size) {
                // 多出来的值合并到最后一个key上
                arrValue[arrKey.size - 1] = TextUtils.join(",", arrValue.copyOfRange(arrKey.size - 1, arrValue.size))
            }
            for (i in arrKey.indices) {
                if (i < arrValue.size) {
                    val key = arrKey[i]
                    // INT_KEYS become ints and LONG_KEYS become longs, falling back to 0 when
                    // parsing fails. Only for an event named exactly "ad" does "result" stay a
                    // string.
                    if (INT_KEYS.contains(key) && ("ad" != event || key != "result")) {
                        bundle.putInt(key, parseNumberSafe(arrValue[i], 0))
                    } else if (LONG_KEYS.contains(key)) {
                        bundle.putLong(key, parseNumberSafe(arrValue[i], 0L))
                    } else {
                        bundle.putString(key, arrValue[i])
                    }
                }
            }
        }
        // The platform check is a substring test on the raw keys string, so a missing key is sent
        // as 0.
        if ("bq_ad" == event) {
            if (keys.indexOf("platform") < 0) {
                bundle.putInt("platform", 0)
            }
            val type = bundle.getInt("result")
            // Results 6 to 9 are onBtShowHasAd through onBtShowNoAd in AD_EVENTS; they force type
            // 1, the code getAdType uses for VIDEO.
            if (6 <= type && type < 10) {
                bundle.putInt("type", 1)
            }
        }
        // 一些配置项
        bundle.putString("bq_uuid", deviceId)

        // bq_ab_test is attached only when a group is assigned and this is still the first-install
        // version.
        if (isEnterAbTest() && isNewUser) {//进组之后给新用户打个属性
            bundle.putString("bq_ab_test", abTestValue)
        }

        // The flag is set and saved before the recursive call; otherwise the nested
        // onFirebaseEvent would pass this check again and recurse without end.
        if ("0_NULL" != abTestValue && !hasTrackAbTest) {//只要进了组就记录一次
            hasTrackAbTest = true
            preferences.edit().putBoolean("hasTrackAbTest", true).apply()
            // 记录进组事件
            onFirebaseEvent("bq_ab_test", "", "")
        }

        if (showLog) {
            Log.i("BrainFindEvent", StringBuilder().apply {
                append("event:").append(event).append(", ")
                for (key in bundle.keySet()) {
                    append(key).append(":").append(bundle.get(key)).append(", ")
                }
            }.toString())
        }

        // Bundle entries are copied into a map because onEventObject takes a map, not a Bundle.
        if (bundle.isEmpty) {
            MobclickAgent.onEvent(context, event)
        } else {
            var map = HashMap<String, Any?>()
            for (key in bundle.keySet()) {
                map[key] = bundle.get(key)
            }
            MobclickAgent.onEventObject(context, event, map)
        }

        // For any state not listed in the when, the method returns without calling yfTrack. A
        // missing score or play_time reads as 0.
        if ("bq_stage" == event) {
            var eventName: String
            var timeInSecondName = "time_cost"
            var flags: String?
            when (bundle.getInt("state")) {
                1 -> {
                    eventName = "progre_start"
                    flags = null
                }
                21 -> {
                    eventName = "progre_completed"
                    flags = null
                }
                22 -> {
                    eventName = "progre_exit"
                    flags = null
                }
                23 -> {
                    eventName = "progre_completed"
                    flags = "ad"
                }
                24 -> {
                    eventName = "progre_completed"
                    flags = "tools"
                }
                27 -> {
                    eventName = "progre_completed"
                    flags = "tools"
                }
                else -> return
            }
            val params = ArrayList<String>()
            val values = ArrayList<String>()
            try {
                params.add("score")
                values.add(bundle.getInt("score").toString())
                params.add(timeInSecondName)
                // play_time is in milliseconds and sent as whole seconds, for example 45300
                // becomes "45".
                values.add(bundle.getLong("play_time").div(1000).toString())
                if (!TextUtils.isEmpty(flags)) {
                    params.add("flags")
                    values.add(flags!!)
                }
                yfTrack.onYFEvent(eventName, TextUtils.join(",", params), TextUtils.join(",", values))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Encodes platform, type and result as ints, so the bq_ad branch of onFirebaseEvent sees
     * result codes 1 to 10. It then passes the raw event to yfTrack.
     */
    fun trackAdEvent(event: String, ad: Ad) {
        val params = ArrayList<String>()
        val values = ArrayList<String>()
        params.add("platform")
        values.add(getPlatformInt(ad.networkName).toString())
        params.add("type")
        values.add(getAdType(ad.type).toString())
        params.add("result")
        values.add(getAdEventInt(event).toString())
        onFirebaseEvent("bq_ad", TextUtils.join(",", params), TextUtils.join(",", values))
        yfTrack.trackAdEvent(event, ad)
    }

    /**
     * 持久化存储ab test
     */
    fun persistAbGroup(abTestGroup: String, isDefault: Boolean = false) {
        // An empty group falls back to abTestKey from index 3 with "_A" appended; for example
        // "ab_color" gives "color_A".
        var dftAbTestGroup = abTestGroup
        if (TextUtils.isEmpty(abTestGroup)) {
            dftAbTestGroup = abTestKey!!.substring(3, abTestKey!!.length) + "_A"
        }
        abTestValue = dftAbTestGroup
        yfTrack.setAbTestGroup(dftAbTestGroup)
        // Only when isDefault is true is the group written under abTestKey, so later launches
        // restore it in the constructor.
        if (isDefault) {//是否保存进组结果
            preferences.edit().putString(abTestKey, dftAbTestGroup).apply()
        }
    }

    /**
     * {"bq_stage_mode": "n", "bq_stage_level": "1", "bq_page_now": "2", "ad_id": "3"}
     */
    fun setEventParams(params: String) {
        // Malformed JSON throws while parsing, is logged, and leaves every field unchanged.
        try {
            var json = JSONObject(params)
            var customEventParams = HashMap<String, String>()
            // Can only turn logging on, and once it is on this block is skipped for good.
            if (!showLog) {//还没有开启过log的需要重新设置
                showLog = json.optBoolean("showLog", false)
                if (showLog) {//在游戏中修改广告位的时候可以开启测试模式，记录开启测试模式的记录
                    preferences.edit().putBoolean("showLog", true).apply()
                    yfTrack.showLog = true
                    if (hasCardAd){
                        IxtafenCore.setDebug(true)
                        IxtafenAdCard.setDebug(true)
                    }
                }
            }
            //场景id
            if (json.has("bq_stage_mode")) {
                var sceneId = json.getString("bq_stage_mode")
                stageMode = sceneId
                customEventParams["scene_id"] = sceneId
                if (hasCardAd) {
                    IxtafenAdCard.setGlobalVariable("scene_id", stageMode)
                }
            }
            //positon pos
            if (json.has("bq_stage_level")) {
                var pos = json.getString("bq_stage_level")
                stageLevel = pos
                customEventParams["pos"] = pos
            }
            //页面id
            if (json.has("bq_page_now")) {
                var areaId = json.getString("bq_page_now")
                pageNow = areaId
                customEventParams["area_id"] = areaId
                if (hasCardAd) {
                    IxtafenAdCard.setGlobalVariable("area_id", pageNow)
                }
            }
            //广告位id
            if (json.has("ad_id")) {
                var adId = json.getString("ad_id")
                this.adId = adId
                customEventParams["ad_id"] = adId
            }
            // yfTrack receives the renamed keys scene_id, pos, area_id and ad_id, and only when at
            // least one was present.
            if (!customEventParams.isEmpty()) {
                yfTrack.setEventParams(customEventParams)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends bq_payment, then forwards the same data to yfTrack. result 3 also fires an Adjust
     * event.
     */
    fun trackPurchase(purchase: Purchase?, skuDetails: SkuDetails, result: Int) {
        val params = ArrayList<String>()
        val value = ArrayList<String>()
        // Micros to currency units, rounded to a whole number: 4990000 gives 4.99 and is sent as
        // "5".
        val price = skuDetails.priceAmountMicros / 1e6f

        // order_id is sent only when a Purchase exists.
        if (purchase != null) {
            params.add("order_id")
            value.add(purchase.orderId)
        }
        params.add("price_code")
        value.add(skuDetails.priceCurrencyCode)
        params.add("price")
        value.add(Math.round(price).toString())
        params.add("product_id")
        value.add(skuDetails.sku)
        params.add("result")
        value.add(result.toString())
        onFirebaseEvent("bq_payment", TextUtils.join(",", params), TextUtils.join(",", value))

        yfTrack.trackPurchase(purchase, skuDetails, result)

        // 特殊事件上报
        if (result == 3) {
            Adjust.trackEvent(AdjustEvent("p9chwj"))
        }
    }

    /**
     * 转成int类型,不是就返回默认值
     */
    fun parseNumberSafe(src: String, default: Int): Int {
        // Returns the default when parsing fails; for example "1.5" gives 0.
        var num = default
        try {
            num = Integer.parseInt(src)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return num
    }

    /**
     * 转成long类型,不是就返回默认值
     */
    fun parseNumberSafe(src: String, default: Long): Long {
        var num = default
        try {
            num = java.lang.Long.parseLong(src)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return num
    }

    /**
     * ad事件int对应值
     */
    fun getAdEventInt(adEvent: String): Int {
        // Returns the 1-based position in AD_EVENTS, or 0 for an unknown name; "onAdClosed" gives
        // 2.
        val num = AD_EVENTS.indexOf(adEvent)
        return if (num >= 0) {
            num + 1
        } else {
            0
        }
    }

    /**
     * 广告平台对应值
     */
    fun getPlatformInt(platform: String): Int {
        // Returns the 1-based position in AD_PLATFORMS, or 0 if absent; "facebook" gives 3.
        val num = AD_PLATFORMS.indexOf(platform)
        return if (num >= 0) {
            num + 1
        } else {
            0
        }
    }

    fun hasAb(): Boolean {
        return !TextUtils.isEmpty(abTestKey)
    }

    /**
     * 是否进过ab_test
     */
    fun isEnterAbTest(): Boolean {
        // Needs both an abTestKey from the manifest and a group assigned by persistAbGroup.
        return hasAb() && "0_NULL" != abTestValue
    }

    companion object {
        /**
         * Keys whose values onFirebaseEvent parses as int or long; every other key is sent as a
         * string.
         */
        private val INT_KEYS = "bq_energy,state,score,type,platform,result,value_before,value_after".split(",".toRegex())
        private val LONG_KEYS = "play_time,price".split(",".toRegex())
        private val AD_PLATFORMS = "admob,unityads,facebook,vungle,ironsrc,toutiao,applovin,inmobi,smaato,fbidding,chartboost,helium,mobvista".split(",".toRegex())
        private val AD_EVENTS = "onAdLoadSucceeded,onAdClosed,onRewarded,onAdShow,onAdClicked,onBtShowHasAd,onBtClickHasAd,onAdShowFailNoAd,onBtShowNoAd,onAdError".split(",".toRegex())
    }
}
