/*
 * Requests an install id (fid) from the server and stores it per app. requestFid gives up silently
 * when there is no network and rejects a second caller with onError while fetchingFid is set.
 * Otherwise it posts the device, bundle and current fid. A non-200 status or a transport error
 * triggers exactly one retry through requestFidRetry, and every failure there ends in onError. A
 * returned fid is saved on AppCache and persisted through CacheHolder under "__fid_" plus the
 * appid from the response. Every finished path clears fetchingFid so that the next request can
 * start.
 */
package com.zenratra.sdk.dataacqu.utils;

import app.tracking.AppCache;
import app.tracking.SdkConfig;

import com.zenratra.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安装id(FID)加载工具
 */
public class FidUtils {

    /**
     * Guards against overlapping requests. It is set only after the network check passes, and it
     * is cleared through setFetchingFid(false) or a direct reset when a request ends.
     */
    public static volatile boolean fetchingFid = false;

    /**
     * 请求fid，成功时回调
     */
    public static void requestFid(final String appCode, final String source, final FidCallback callback) {
        // Without network this returns without touching the flag or calling the callback, unlike
        // the retry path, which reports onError.
        if (!NetworkStateHelper.getInstance().isNetworkConnected()) {
            return;
        }

        if (fetchingFid) {
            LogUtils.d( "重复请求fid" + source);
            if (callback != null) {
                callback.onError( "fid request dumpty" + source);
            }
            return;
        }

        fetchingFid = true;
        final String deviceId = SdkConfig.getInstance().deviceId;
        // Both values are read from the AppCache of the request's appCode, while the result is
        // stored under the appid the server returns, which may differ.
        String bundleId = AppCache.getInstance(appCode).bundleId;
        String fid = AppCache.getInstance(appCode).installId;
        LogUtils.d( "fid request Type：" + source);
        String body = buildPostData(appCode, deviceId, bundleId, fid);

        HttpClient.post(
                HttpClient.buildUrl("FID", appCode), null, body, false, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(HttpClient.HttpResponse response) {
                        // A non-200 answer does not clear the flag here; the retry keeps it set
                        // until the retry finishes.
                        if (response.statusCode != 200) {
                            requestFidRetry(appCode, callback);
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response.body);

                            final String fid = object.optString("fid");
                            String resultAppCode = object.optString("appid");

                            if(StringUtils.isEmpty(fid)){
                                LogUtils.d("error: http request fid is null ");
                                setFetchingFid(false);
                                if (callback != null) {
                                    callback.onError("error: http request fid is null");
                                }
                                return;
                            }

                            // If CacheHolder was never initialised, getCache() returns null and
                            // the put throws, so the catch reports onError after the id was
                            // already placed in AppCache.
                            AppCache.getInstance(resultAppCode).installId = fid;
                            CacheHolder.getCache().put(
                                    "__fid_"+resultAppCode, fid); //持久化
                            // onSuccess runs before the flag is cleared, so a requestFid call made
                            // from inside the callback is rejected as a duplicate.
                            if (callback != null) {
                                callback.onSuccess(fid);
                            }
                            LogUtils.d("http request onSuccess :" + object.toString());
                            setFetchingFid(false);
                        } catch (Exception e) {
                            setFetchingFid(false);
                            LogUtils.e(e.getMessage());
                            if (callback != null) {
                                callback.onError("fid http request error: " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(HttpClient.HttpResponse response) {
                        // Transport failures get the same single retry as a non-200 status.
                        requestFidRetry(appCode, callback);
                        LogUtils.d(" http request onError: " + response.error);
                    }

                });
    }

    /**
     * 重试请求fid
     */
    public static void requestFidRetry(final String appCode, final FidCallback callback) {
        // On the retry path a lost network ends the request: the callback gets onError, and the
        // flag is cleared because requestFid already set it.
        if (!NetworkStateHelper.getInstance().isNetworkConnected()) {
            if (callback != null) {
                callback.onError("isNetworkAvailable error");
            }
            fetchingFid = false;
            return;
        }

        String deviceId = SdkConfig.getInstance().deviceId;
        String bundleId = AppCache.getInstance(appCode).bundleId;
        String fid = AppCache.getInstance(appCode).installId;
        String body = buildPostData(appCode, deviceId, bundleId, fid);
        HttpClient.post(
                HttpClient.buildUrl("FID", appCode), null, body, false, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(HttpClient.HttpResponse response) {

                        // No further retry follows, so any non-200 answer here ends the request
                        // with onError.
                        if (response.statusCode != 200) {
                            setFetchingFid(false);
                            if (callback != null) {
                                callback.onError("isNetworkAvailable error not 200");
                            }

                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(response.body);

                            final String fid = object.optString("fid");
                            String resultAppCode = object.optString("appid");

                            if(StringUtils.isEmpty(fid)){
                                LogUtils.d("error: two fid http request fid is null ");
                                setFetchingFid(false);
                                if (callback != null) {
                                    callback.onError("error: two fid http request fid is null");
                                }
                                return;
                            }

                            AppCache.getInstance(resultAppCode).installId = fid;
                            CacheHolder.getCache().put(
                                    "__fid_"+resultAppCode, fid); //持久化

                            LogUtils.d("two fid http request onSuccess :" + object.toString());

                            if (callback != null) {
                                callback.onSuccess(fid);
                            }
                            setFetchingFid(false);
                        } catch (Exception e) {
                            LogUtils.e(e.getMessage());
                            setFetchingFid(false);
                            if (callback != null) {
                                callback.onError("two fid http request error: " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(HttpClient.HttpResponse response) {
                        LogUtils.d("two fid http request onError: " + response.error);
                        setFetchingFid(false);
                        if (callback != null) {
                            callback.onError("two fid http request onError: " + response.error);
                        }
                    }
                });
    }

    /**
     * Receives the outcome of one fid request: onSuccess with the new id, or onError with a
     * message for a duplicate, network, status, parse or empty-id failure.
     */
    public interface FidCallback {
        
        void onSuccess(String fid);
        void onError(String error);
        
    }

    /**
     * Body example: {"did":deviceId,"bid":...,"fid":...,"sign":...}. bid and fid are sent only when
     * non-empty, so a call before any fid is stored sends none.
     */
    public static String buildPostData(String appCode, String deviceId, String bundleId, String fid){
        JSONObject send = new JSONObject();

        // The signed text is deviceId, appCode, "eas" and "1" joined, e.g. "demo" and "A1" give
        // "demoA1eas1".
        StringBuffer signStr = new StringBuffer(deviceId)
                .append(appCode)
                .append("eas")
                .append("1");
        // The signature is computed over the joined text before the JSON is built, so it covers
        // deviceId and appCode but not bid or fid.
        String sign = IdUtils.sign(signStr.toString());

        try {
            send.putOpt("did", deviceId);
            if (StringUtils.isNotEmpty(bundleId)) {
                send.putOpt("bid", bundleId);
            }
            if (StringUtils.isNotEmpty(fid)) {
                send.putOpt("fid", fid);
            }
            send.putOpt("sign", sign);

        } catch (JSONException ex) {
            LogUtils.e("put error:" + ex.getMessage());
        }
        String content = send.toString();
        LogUtils.d( "getPostDatas data:" + content);
        return content;
    }

    public static boolean setFetchingFid(boolean value) {
        return fetchingFid = value;
    }
}
