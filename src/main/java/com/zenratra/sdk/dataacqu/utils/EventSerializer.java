package com.zenratra.sdk.dataacqu.utils;

import app.tracking.AppCache;
import app.tracking.EventRecord;
import app.tracking.SdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a record into the JSON row that DataCache stores and uploads. Events carry their name in
 * "__event_name" and the type "track"; user records carry their operation (user_set, user_setonce,
 * user_add) as "__data_type". Null values are left out.
 */
public class EventSerializer {

    public static synchronized JSONObject serialize(EventRecord record) throws JSONException {
        SdkConfig config = SdkConfig.getInstance();
        AppCache app = AppCache.getInstance(record.appKey);
        boolean user = "user".equals(record.type);
        JSONObject json = new JSONObject();
        json.put("__appid", record.appKey);
        json.put("__data_type", user ? record.dataType : "track");
        if (!user) {
            json.put("__event_name", record.eventName);
        }
        json.put("props", record.params != null ? record.params : new JSONObject());
        json.put("__fid", app.installId);
        json.put("__did", config.deviceId);
        // 1 while the clock was not synced at creation, so DataCache rebuilds the time later.
        json.put("__data_status", record.dataStatus);
        json.put("elapsed_real_time", record.elapsedRealtime);
        json.put("__event_time", record.timeMillis / 1000);
        json.put("__event_ms", record.timeMillis);
        json.put("__first_start_time", app.firstStartTime);
        // Numbered per launch and over the app's life, per record kind ("event" or "user").
        json.put("__session_id", CacheHolder.incrementInt("__session_id_" + record.appKey, 1));
        String lifetimeKey = record.type + "__lifetime_session_id" + config.appIdConfig;
        long lifetime = CacheHolder.getCache().getLong(lifetimeKey, 0) + 1;
        CacheHolder.getCache().putLong(lifetimeKey, lifetime);
        json.put("__lifetime_session_id", lifetime);
        json.put("__os_version", config.osVersion);
        json.put("__app_version", config.appVersion);
        json.put("__package_name", config.packageName);
        json.put("__manufacturer", config.manufacturer);
        json.put("__model", config.model);
        json.put("__device_type", config.deviceType);
        json.put("__screen_width", config.screenWidth);
        json.put("__screen_height", config.screenHeight);
        json.put("__language", config.language);
        json.put("__zone_offset", config.zoneOffset);
        json.put("__sdk_version", config.sdkVersion);
        json.put("__store", config.appStore);
        json.put("__network", NetworkStateHelper.getInstance().getNetworkType());
        json.put("__test_device", config.productionFlag == 0);
        return json;
    }
}
