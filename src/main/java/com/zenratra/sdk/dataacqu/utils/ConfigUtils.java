/*
 * Fetches the remote configuration and applies its strategy block to shared SDK settings.
 * fetchConfig returns early while configLoaded is true. An HTTP error, a non-200 status or a blank
 * body sets that flag, so no later request is made. An exception while applying the body leaves it
 * false, so a later call fetches again. On success it sets the batch gap and size in SdkConfig,
 * persists the gap through CacheHolder, fills the per-app AppCache, marks the config loaded and
 * starts periodic sending in EventUploader.
 */
package com.zenratra.sdk.dataacqu.utils;

import app.datastore.EventUploader;
import app.tracking.AppCache;
import app.tracking.SdkConfig;

import com.zenratra.utils.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据配置加载工具
 */
public class ConfigUtils {

    public static boolean configLoaded = false;

    /**
     * json 转 Map，每个值按逗号拆分为列表
     */
    public static Map<String, List<String>> parseJsonToLists(String json) {
        // Each value is turned into a string and split on commas, e.g. {"a":"x,y","b":""} gives
        // a→[x, y] and drops b; the lists come from Arrays.asList, so they are fixed-size. Invalid
        // JSON is logged and yields an empty map.
        Map<String, List<String>> result = null;
        try {
            if (json == null || json.equals("")) {
                return new HashMap<String, List<String>>(0);
            }

            result = new HashMap<String, List<String>>(3);
            JSONObject jobj = new JSONObject(json);
            List<String> items = null;
            Iterator<String> keys = jobj.keys();
            String key = null;
            Object value = null;
            while (keys.hasNext()) {
                key = keys.next();
                value = jobj.get(key);
                if (value != null && !value.equals("")) {
                    items = Arrays.asList(value.toString().split(","));
                    result.put(key, items);
                }
            }
            return result;
        } catch (Exception e) {
            LogUtils.d("redis exception!" + e.getMessage());
        }

        return new HashMap<String, List<String>>(0);
    }

    /**
     * 加载配置
     */
    public static void fetchConfig(final String appCode) {
        if (configLoaded) {
            return;
        }
        HttpClient.get(
                HttpClient.buildUrl("CONFIG", appCode), null, null, false, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(HttpClient.HttpResponse response) {


                        if (response.statusCode != 200) {
                            setConfigLoaded(true);
                            return;
                        }
                        if (StringUtils.isBlank(response.body)) {
                            setConfigLoaded(true);
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response.body);

                            JSONObject strategy = object.optJSONObject("strategy");
                            // Missing keys fall back to 25 and 50, and zero or negative values are
                            // replaced with the same defaults below. If the response has no
                            // strategy object, strategy is null and these calls throw into the
                            // catch.
                            int encodeGapSeconds = strategy.optInt("encodeGap", 25);
                            int encodeMaxPerBatch = strategy.optInt("encodeMount", 50);
                            int enable = strategy.optInt("enable", 1);
                            String disableEvents = strategy.optString("disableEvents");
                            String filteringRules = strategy.optString("filteringRules");

                            SdkConfig.gapSeconds = encodeGapSeconds > 0 ? encodeGapSeconds : 25;
                            CacheHolder.getCache().putInt("__gap_v", SdkConfig.gapSeconds); // 持久化
                            SdkConfig.maxEventsPerBatch = encodeMaxPerBatch > 0 ? encodeMaxPerBatch : 50;

                            AppCache config = AppCache.getInstance(appCode);
                            config.status = enable;
                            // optString yields "" for a missing key, and "".split(",") returns one
                            // empty string, so the list is then [""] rather than empty.
                            config.disabledEvents =
                                    Arrays.asList(disableEvents.split(","));
                            config.filteringRules = parseJson(filteringRules);
                            LogUtils.d(config.disabledEvents.toString());

                            // The flag is set before periodic sending starts, so an exception
                            // thrown by that start still leaves the config marked loaded.
                            setConfigLoaded(true);
                            EventUploader.getInstance().startPeriodicSend();
                            LogUtils.d("AppConfig " + object);
                        } catch (Exception e) {
                            LogUtils.e(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(HttpClient.HttpResponse response) {
                        // 加载失败，后续不再请求
                        LogUtils.d(" onResponse: error: " + response.error);
                        setConfigLoaded(true);
                    }
                });
    }

    public static Map parseJson(String json) {
        return parseJsonToLists(json);
    }

    public static boolean setConfigLoaded(boolean value) {
        return configLoaded = value;
    }
}
