/*
 * Sends a registration request while the network is up, once the stored yyyyMMdd value is at least
 * 7 behind today's. It stores the country code from the reply in SdkConfig and the cache.
 * regInProgress blocks overlapping requests. shouldReportToday records today's value before
 * sending, and a failed or unusable reply resets the record to -1 so the next call sends again.
 */
package com.zenratra.sdk.dataacqu.utils;

import com.zenratra.utils.LogUtils;

import app.tracking.SdkConfig;

public class RegistrationReporter {

    public static boolean regInProgress = false;
    /**
     * 当前是否需要上报注册
     *
     * @return true: 需要上报，false: 不需要上报
     */
    public static boolean shouldReportToday() {
        int today = Integer.parseInt(TimeSyncManager.getInstance().formatCurrentTime("yyyyMMdd"));
        // The gap is plain integer subtraction, not a day count. Within a month, seven days give
        // 7, but any month change gives at least 70 (day 31 to day 1 adds 100 and subtracts 30),
        // so the check passes at once. A stored -1 always passes.
        int regCreated =CacheHolder.getCache().getInt("first_every_day__reg");
        // 当前日期与记录日期（yyyyMMdd 数值）相差达到 7 或记录不存在时，符合上报条件
        if ((today - regCreated) >= 7) {
            CacheHolder.getCache().putInt("first_every_day__reg",today);
            return true;
        }
        return false;
    }

    public static void reportRegistration() {
        if (!NetworkStateHelper.getInstance().isNetworkConnected()) {
            return;
        }
        if(regInProgress) return;
        if (shouldReportToday()) {
            regInProgress = true;
            final String url = HttpClient.buildUrl("REG");
            HttpClient.send(url, null, null, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(HttpClient.HttpResponse result) {
                    if (result.statusCode == 200) {
                        String geoCountry = result.body;
                        // Only a 200 reply whose body has at least two characters counts. Anything
                        // else falls through to the -1 reset.
                        if (geoCountry.length() >= 2) {
                            LogUtils.d("reg http request onSuccess：" + geoCountry);
                            SdkConfig.getInstance().geoCountry = geoCountry; // Write global info geoCountry
                            // 缓存当前geoCountry
                            CacheHolder.getCache().put("__reg_reo_count", geoCountry);
                            regInProgress = false;
                            return;
                        }
                    }
                    CacheHolder.getCache().putInt("first_every_day__reg", -1); // 重试
                    regInProgress = false;
                }

                @Override public void onError(HttpClient.HttpResponse result) {
                    LogUtils.d("reg http request  error: " + result.error);
                    CacheHolder.getCache().putInt("first_every_day__reg", -1); // 重试
                    regInProgress = false;
                }
                    }) ;
        }
    }
}
