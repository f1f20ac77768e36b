/*
 * Holds device, app and server settings for the SDK. A lazily created instance carries per-device
 * fields, while static fields hold limits, report endpoints and flags read elsewhere, such as
 * dbCacheDisabled in AppCache. init fills the instance from device data and manifest meta-data and
 * restores the cached region and gap values. It also copies lifetime session IDs from older cache
 * keys into per-app keys and records the SDK version once.
 */
package app.tracking;

import android.content.Context;

import com.zenratra.sdk.dataacqu.utils.CacheHolder;
import com.zenratra.sdk.dataacqu.utils.DeviceUtils;
import com.zenratra.sdk.dataacqu.utils.StringUtils;
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager;

import java.util.List;

public class SdkConfig {

    public int productionFlag = 1;
    public static SdkConfig instance = null;
    public static long maxAgeOverrideMillis = 0;
    public int sdkType = 1;
    public List<String> pendingEvents = null;
    public static int maxRecordsOverride = 0;
    public static int maxCacheSize = 10000;
    /**
     * Thirty days in milliseconds: 30*24*60*60 = 2,592,000 as an int, then times 1000L gives
     * 2,592,000,000 as a long, which is larger than the int maximum and needs the L suffix.
     */
    public static long maxAgeMillis = 30 * 24 * 60 * 60 * 1000L;
    public static int maxEventsPerBatch = 50;
    public String osVersion = "";
    public String appVersion = "";
    public String packageName = "";//包名
    public String deviceId = "";
    public String manufacturer = "";
    public String model = "";
    public String deviceType = "";
    public String screenHeight = "";
    public String screenWidth = "";
    public String language = "";
    public String sdkVersion = "";
    public String geoCountry = "";
    public String appStore = "";
    public boolean isInland = false;//是否国内
    public static boolean dbCacheDisabled = false;

    public String zoneOffset = "";

    public static int gapSeconds = 25;
    public String appIdConfig;
    /**
     * Each default is the first entry of the matching endpoint list.
     */
    public static String trackUrl = TrackerEndpoints.trackUrls[0];
    public static String trackUrlCn = TrackerEndpoints.trackUrlsCn[0];
    public static String trackUrlV2 = TrackerEndpoints.trackUrlsV2[0];
    /** Tried in order; the EAS_NTP_SERVER meta-data ("host" or "host:port") replaces them. */
    public static String[] ntpServers = TrackerEndpoints.ntpServers;

    /**
     * Returns the shared instance, creating it on the first call; init must be called separately
     * to fill its fields.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public void init(Context context) {
        osVersion = DeviceUtils.getOsVersion();
        appVersion = DeviceUtils.getAppVersion(context);
        sdkVersion = "5.0.51";
        packageName = context.getPackageName();
        manufacturer = DeviceUtils.getManufacturer();
        model = DeviceUtils.getModel();
        language = DeviceUtils.getLanguage();
        zoneOffset = TimeSyncManager.getTimeZoneOffset();
        deviceType = DeviceUtils.isTablet(context) ? "pad" : "phone";
        appStore = DeviceUtils.getMetaString(context, "APP_STORE");
        isInland = DeviceUtils.getMetaBoolean(context, "APP_INLAND");
        String ntpServer = DeviceUtils.getMetaString(context, "EAS_NTP_SERVER");
        if (StringUtils.isNotEmpty(ntpServer)) {
            ntpServers = new String[]{ntpServer};
        }

        // Element 0 is taken as the width and element 1 as the height.
        int[] size = DeviceUtils.getScreenSize(context);
        screenWidth = String.valueOf(size[0]);
        screenHeight = String.valueOf(size[1]);
        productionFlag = DeviceUtils.isTestDevice(context) ? 0 : 1;

        // Three keys are tried in order, and the first non-empty value wins.
        geoCountry = CacheHolder.getCache().getString("geo_cty");
        if (StringUtils.isEmpty(geoCountry)) {
            geoCountry = CacheHolder.getCache().getString("_geo_cty");
        }
        if (StringUtils.isEmpty(geoCountry)) {
            geoCountry = CacheHolder.getCache().getString("__reg_reo_count");
        }
        // Replaces the static default of 25 with the cached value, falling back to 25 when none is
        // stored.
        gapSeconds = CacheHolder.getCache().getInt("__gap_v", 25);

        // 首先检查新的会话键是否存在，确保新旧数据兼容
        String userSessionKey = "user__lifetime_session_id" + appIdConfig;
        // The key ends with appIdConfig, so the value of that field when init runs decides which
        // key is read; an unassigned field makes the suffix the text "null". Copying only when the
        // new key is 0 and the old one is positive means repeated init calls never overwrite a
        // session ID already stored under the new key.
        if (CacheHolder.getCache().getLong(userSessionKey, 0) == 0) {
            // 从旧的缓存键中读取用户的生命周期会话 ID，默认值为 0
            long sessionValue = CacheHolder.getCache().getLong("__lifetime_session_id", 0);
            if (sessionValue > 0) {
                // 如果存在有效的值，则将其存储到新的缓存中
                CacheHolder.getCache().putLong(userSessionKey, sessionValue);
            }
        }

        // 同样地检查事件生命周期的会话键是否存在
        String eventSessionKey = "event__lifetime_session_id" + appIdConfig;
        // Same copy-once rule as above, but the event key is seeded from
        // "user_lifetime_session_id" rather than "__lifetime_session_id".
        if (CacheHolder.getCache().getLong(eventSessionKey, 0) == 0) {
            // 从旧的缓存键中读取事件的生命周期会话 ID，默认值为 0
            long sessionValue = CacheHolder.getCache().getLong("user_lifetime_session_id", 0);
            if (sessionValue > 0) {
                // 如果存在有效的值，则将其存储到新的缓存中
                CacheHolder.getCache().putLong(eventSessionKey, sessionValue);
            }
        }

        // 如果缓存的 SDK 版本尚未设置，则将当前版本号保存到缓存中
        if (StringUtils.isEmpty(CacheHolder.getCache().getString("eas_sdk_version"))) {
            // 将当前的 SDK 版本号存入缓存
            CacheHolder.getCache().putString("eas_sdk_version", sdkVersion);
        }
    }
}
