/*
 * Stores analytics event records in a local database on a small thread pool and uploads them in
 * batches over HTTP, with a separate timer that drains a legacy V3 database. Each save task
 * serializes its record, drops it if a filtering rule matches, stores it, and triggers a send once
 * the stored count reaches the batch limit. Sends are also triggered by a periodic timer and by a
 * delayed flush runnable. Each upload path caches its payload as "hash#data" in the key-value
 * cache until a response in the 200 to 300 range clears it, so a failed upload is retried with the
 * same data. The static canSendV5 and canSendV3 flags are cleared while a request is in flight and
 * set again in every callback, guarding against overlapping uploads. start must run before any
 * save or send, because it assigns the static event database that getEventDb returns.
 */
package app.datastore;

import android.content.Context;
import android.os.Handler;

import app.tracking.AppCache;
import app.tracking.EventRecord;
import app.tracking.SdkConfig;

import com.zenratra.sdk.dataacqu.utils.CacheHolder;
import com.zenratra.sdk.dataacqu.utils.EventSerializer;
import com.zenratra.sdk.dataacqu.utils.HashUtils;
import com.zenratra.sdk.dataacqu.utils.HttpClient;
import com.zenratra.sdk.dataacqu.utils.NetworkStateHelper;
import com.zenratra.sdk.dataacqu.utils.StringUtils;
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager;
import com.zenratra.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {
    public static EventUploader instance;
    /**
     * Three core threads, up to five, and a bounded queue of 50 tasks. When the queue and all
     * threads are full, execute throws RejectedExecutionException, which saveEntry catches and
     * logs, so that event is dropped.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1L, TimeUnit.SECONDS, new LinkedBlockingDeque(50));
    public Timer timer = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the uploader, so
     * cleanData and scheduleFlush run their delayed runnables on that thread.
     */
    public Handler handler = new Handler();
    public static DataCache eventDb;
    public static V3Database v3Db;
    /**
     * Set once by start and never reset, so a second start call does nothing. The two flags below
     * are false only while an upload on their path is in flight.
     */
    public static boolean started = false;
    public static volatile boolean canSendV5 = true;
    public static volatile boolean canSendV3 = true;

    public static EventUploader getInstance() {
        if (instance == null) {
            instance = new EventUploader();
        }
        return instance;
    }

    /**
     * Runs on the executor, so serialization, filtering and the database write happen off the
     * caller's thread.
     */
    public class SaveTask implements Runnable {

        public EventRecord event;

        public SaveTask(EventRecord event) {
            this.event = event;
        }

        @Override
        public void run() {
            try {
                JSONObject json = EventSerializer.serialize(event);

                // Events carrying a filtered field value are not recorded
                if (checkFiltered(EventUploader.this, AppCache.getInstance(event.appKey).filteringRules, json)) {
                    return;
                }
                getEventDb().saveData(event.type, json);
                try {
                    // Send as soon as the stored event count reaches the batch limit
                    int count = getEventDb().getEventCount();
                    // For example, with a limit of 50, the save that brings the count to 50 calls
                    // sendData(2). That call is still subject to the two-second throttle and the
                    // other checks in sendData.
                    if (count >= SdkConfig.maxEventsPerBatch && canSendV5()) {
                        sendData(2);
                    }
                } catch (Exception e) {
                    LogUtils.e("getEventCount failed exception: " + e.getMessage());
                }
            } catch (Exception e) {
                LogUtils.e("Save data failed exception: " + e.getMessage());
            }
        }
    }

    /**
     * Removes expired events after a short delay.
     */
    public void cleanData() {
        try {
            // Deletion runs one second later on the handler's thread. deleteExpired receives the
            // cutoff in milliseconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        long beforeDate = 0;
                        // With no SdkConfig.maxAgeOverrideMillis, the cutoff is now minus
                        // maxAgeMillis. For example, 10,000,000 - 3,600,000 = 6,400,000. Otherwise
                        // SdkConfig.maxAgeOverrideMillis is subtracted as the offset.
                        if (SdkConfig.maxAgeOverrideMillis == 0) {
                            beforeDate = TimeSyncManager.getInstance().getCurrentTimeMillis() - SdkConfig.maxAgeMillis;
                        } else {
                            beforeDate = TimeSyncManager.getInstance().getCurrentTimeMillis() - SdkConfig.maxAgeOverrideMillis;
                        }
                        Date date = new Date(beforeDate);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss.SSS");
                        LogUtils.d("clean data befor time:" + simpleDateFormat.format(date));
                        getEventDb().deleteExpired(beforeDate);
                    } catch (Exception e) {
                        LogUtils.e("cleanupEvents Exception");
                    }
                }
            }, 1000);
        } catch (Exception e) {
            LogUtils.e("cleanData threadPoolExecutor");
        }
    }

    /**
     * Returns the last six characters of the app id, then the SDK type, each followed by '#'. For
     * example, an id "abcdefgh12" gives "efgh12#" plus the type plus "#". An id of six characters
     * or fewer gives an empty prefix.
     */
    public String getTagPrefix() {
        String appId = SdkConfig.getInstance().appIdConfig;

        if (appId == null || appId.length() <= 6) {
            return "";
        }
        String suffix = appId.substring(appId.length() - 6);
        return suffix + "#" + SdkConfig.getInstance().sdkType + "#";
    }

    public void start(final Context context) {
        if (started) {
            return;
        }

        started = true;

        eventDb = createEventDb(context);
        // The existence check runs on the event database, and it decides whether the V3 store and
        // its legacy send timer are created at all.
        if (eventDb.databaseExists(context)) {
            v3Db = createV3Db(context);
            try {
                final Timer sendTimer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The task cancels its own timer once the database file is gone.
                        // sendV3Data deletes that file when the V3 store yields no payload, so
                        // this timer stops after the legacy data is drained.
                        if (!getEventDb().databaseExists(context)) {
                            LogUtils.d("senddata v3 db file not find timer cancel");
                            if (sendTimer != null) {
                                sendTimer.cancel();
                            }
                            return;
                        }
                        try {
                            triggerV3Send(EventUploader.this, context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Send the legacy V3 data periodically after an initial delay
                sendTimer.schedule(task, 5000, 1000 * SdkConfig.gapSeconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DataCache createEventDb(Context context) {
        return DataCache.getInstance(context);
    }

    public V3Database createV3Db(Context context) {
        return V3Database.getInstance(context);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns true when any filter key maps to a list that contains the event's value for that
     * key. For example, filter {"channel": ["test"]} with event {"channel": "test"} returns true,
     * so the event is not stored.
     */
    public final boolean isFiltered(Map<String, List<String>> filter, JSONObject value) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> it = value.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object objValue = null;
            try {
                objValue = value.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Null and empty-string values are left out of the map, so a filter list entry of ""
            // never matches a field.
            if (objValue == null || objValue.equals("")) {
                continue;
            }

            map.put(key, objValue);
        }

        for (Map.Entry<String, List<String>> entry : filter.entrySet()) {
            String key = entry.getKey();
            List<String> list = entry.getValue();
            // contains compares with equals, so only String values can match; a numeric field
            // never equals its string form. A key missing from the event looks up null.
            if (list.contains(map.get(key))) {
                LogUtils.d("\u4e0d\u8fdb\u884c\u6253\u70b9 \u5f53\u524d\u542b\u8fc7\u6ee4\u5b57\u6bb5 key:" + key + " value:" + map.get(key));
                return true;
            }
        }
        return false;

    }


    public final void saveEntry(EventRecord event) {
        try {
            executor.execute(new SaveTask(event));
        } catch (Exception e) {
            LogUtils.e("Save data threadPoolExecutor execute failed exception: " + e.getMessage());
        }
    }

    public void saveEvent(EventRecord event) {
        // The type is set here and is passed to saveData as the record's category.
        event.type = "event";
        saveEntry(event);
    }

    public void saveUser(EventRecord event) {
        event.type = "user";
        saveEntry(event);
    }

    /**
     * The counter is reset to 0 only by a successful V5 response. sendData reads it as reqSum and
     * sends it in each request.
     */
    public void increaseRetryCount() {
        String key = "__requestsum_yf";
        int reqSum = CacheHolder.getCache().getInt(key, 0);
        int count = reqSum + 1;
        CacheHolder.getCache().putInt(key, count);
        LogUtils.d("sendCountAdd \u53d1\u9001\u6570\u636e\u5931\u8d25 \u91cd\u590d\u6b21\u6570\u52a01\uff1a" + count);
    }

    public long lastSendTime = 0;

    /**
     * The type argument only selects which log line is written. Synchronization makes the throttle
     * check and the flag check run one caller at a time.
     */
    public synchronized void sendData(final int type) {
        switch (type) {
            //case 1: gap
            case 1:
                LogUtils.d("duplicate sendData type is time gap");
                break;
            //case 2: limit
            case 2:
                LogUtils.d("duplicate sendData type is limit");
                break;
            //case 3: pause
            case 3:
                LogUtils.d("duplicate sendData type is pause");
                break;
            //case 4: flush
            case 4:
                LogUtils.d("duplicate sendData type is flush");
                break;
            default:
                break;
        }
        // For example, with lastSendTime at 10,000 and a current time of 11,500, the 1,500 ms gap
        // is under 2,000 and the call returns. lastSendTime is updated before the network and time
        // checks, so a call rejected by those checks still restarts the window.
        if ((System.currentTimeMillis() - lastSendTime) < 2000) {
            LogUtils.d(" two seconds dones't sendData type:" + type);
            return;
        }
        lastSendTime = System.currentTimeMillis();
        boolean isNetworkAvailable = NetworkStateHelper.getInstance().isNetworkConnected();
        boolean isCalibrated = TimeSyncManager.getInstance().isSynced();
        LogUtils.d("send check v5 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSend: " + canSendV5);
        if (!isNetworkAvailable || !isCalibrated) {
            return;
        }

        String fid = AppCache.getInstance(SdkConfig.getInstance().appIdConfig).installId;
        if (StringUtils.isEmpty(fid) || fid.equals("null")) {
            LogUtils.d("send check v5 fid is null");
            return;
        }

        if (!canSendV5()) {
            return;
        }
        // Cleared before the payload is built. Every return path below, and every HTTP callback,
        // sets it back to true.
        canSendV5 = false;

        String keyCache = "data_cache_yf";
        String keySuccessMd = "__sucessMd_yf";
        String keyCacheMd = "__cacheMd_yf";
        String keyReqSum = "__requestsum_yf";
        String successMd = "UNKNOWN";

        final String cachedPayload = CacheHolder.getCache().getString(keyCache);
        String payload = cachedPayload;
        int reqSum = CacheHolder.getCache().getInt(keyReqSum, 0);

        // Build a new payload only when no unsent one is cached
        if (StringUtils.isBlank(cachedPayload)) {
            String eventData = getEventDb().buildPayload();
            if (StringUtils.isBlank(eventData)) {
                LogUtils.d("eventData and getEventDatas isBlank");
                canSendV5 = true;
                return;
            }
            String newCacheMd = HashUtils.hash(eventData);
            payload = newCacheMd + "#" + eventData;
            CacheHolder.getCache().put(keyCacheMd, newCacheMd);
            CacheHolder.getCache().put(keyCache, payload);
        } else {
            // A cached payload found while the counter is 1 is sent with reqSum 2. The bumped
            // value is not stored, and it marks the resend as a retry so the duplicate check below
            // applies to it.
            if (reqSum == 1) {
                reqSum = reqSum + 1;
            }
        }
        long seconds = TimeSyncManager.getInstance().getCurrentTimeMillis() / 1000;


        // A zero counter means no failure since the last success, so it is stored as 1 to mark a
        // first attempt.
        if (reqSum <= 0) {
            reqSum = 1;
            CacheHolder.getCache().putInt(keyReqSum, reqSum);
        }
        successMd = CacheHolder.getCache().getString(keySuccessMd);
        if (StringUtils.isBlank(successMd)) {
            successMd = "UNKNOWN";
        }
        // The hash is the text before the first '#', the part that was written when the payload
        // was built.
        String payloadMd = payload.split("#")[0];

        // A retried payload whose hash was already delivered is dropped
        if (payloadMd.equals(successMd) && reqSum != 1) {
            LogUtils.d("\u53d1\u9001\u6210\u529f \u4f46\u662f\u91cd\u590d\u53d1\u9001");
            CacheHolder.getCache().remove(keyCache);
            canSendV5 = true;
            return;
        }

        // The body is the prefix, then seconds, '#', reqSum, "::", the last success hash, "::",
        // and the hash#data payload. For example: "efgh12#T#1700000000#1::UNKNOWN::abc#...".
        final String params = getTagPrefix() + seconds + "#" + reqSum + "::" + successMd + "::" + payload;
        try {
            HttpClient.post(HttpClient.buildUrl("V5DATA", SdkConfig.getInstance().appIdConfig), null, params, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(HttpClient.HttpResponse response) {
                    // Codes below 200 or above 300 count as failures: they bump the retry counter
                    // and keep the cached payload for the next attempt.
                    if (response.statusCode < 200) {

                        increaseRetryCount();
                        LogUtils.d("Test--\u8bf7\u6c42\u7801\u5c0f\u4e8e200--send error:" + response.statusCode + ":" + response.body);
                        setCanSendV5(true);
                    } else if (response.statusCode > 300) {
                        increaseRetryCount();
                        setCanSendV5(true);
                    } else {
                        CacheHolder.getCache().remove(keyCache);
                        CacheHolder.getCache().putInt(keyReqSum, 0);
                        // keyCacheMd is written only when a new payload is built, so it holds the
                        // hash of the payload that was just delivered. Storing it as the success
                        // hash lets a later retry of the same data be detected.
                        String cacheMd = CacheHolder.getCache().getString(keyCacheMd);
                        CacheHolder.getCache().put(keySuccessMd, cacheMd);
                        LogUtils.d("Test--duplicate--onSuccess--sucessMd\uff1a" + cacheMd + "\nparams\uff1a" + params);
                        setCanSendV5(true);

                    }
                }

                @Override
                public void onError(HttpClient.HttpResponse response) {
                    increaseRetryCount();
                    LogUtils.d("Test--duplicate--send error:" + response.statusCode + ":" + response.body);
                    setCanSendV5(true);
                }
            });
        } catch (Exception e) {
            increaseRetryCount();
            LogUtils.e("send error:" + e.getMessage());
            canSendV5 = true;
        }

    }

    /**
     * The flush is posted only when no V5 upload is in flight. It runs sendData(4) one second
     * later, which the two-second throttle can still skip.
     */
    public void scheduleFlush() {
        if (canSendV5()) {
            handler.postDelayed(flushRunnable, 1000);
        }
    }

    public static boolean canSendV5() {
        return canSendV5;
    }

    public static boolean setCanSendV5(boolean canSend) {
        canSendV5 = canSend;
        return canSendV5;
    }


    /**
     * Any earlier timer is cancelled first, so repeated calls keep a single periodic sender. The
     * period is 1000 * gapSeconds ms, for example 30,000 ms when gapSeconds is 30.
     */
    public void startPeriodicSend() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        sendData(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            timer = new Timer();
            timer.schedule(task, 5000, 1000 * SdkConfig.gapSeconds);
        } catch (Exception e) {

        }
    }

    public Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendData(4);
            } catch (Exception e) {
                LogUtils.e("sendData threadPoolExecutor execute failed exception: " + e.getMessage());
            }
        }
    };

    /**
     * Uses its own "data_cache" key, with no retry counter or duplicate check. The body is
     * seconds, '#', then the hash#data payload.
     */
    public final void sendV3Data(final Context context) {
        boolean isNetworkAvailable = NetworkStateHelper.getInstance().isNetworkConnected();
        boolean isCalibrated = TimeSyncManager.getInstance().isSynced();
        LogUtils.d("Test--DBV3--send check v3 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSendv3: " + canSendV3);
        if (!isNetworkAvailable || !isCalibrated) {
            return;
        }
        if (!canSendV3()) {
            return;
        }
        canSendV3 = false;
        final String cachedPayload = CacheHolder.getCache().getString("data_cache");
        String payload = cachedPayload;

        // A payload cached by an earlier tick is reused unchanged until a successful response
        // removes it.
        if (StringUtils.isBlank(payload)) {
            if (v3Db == null) {
                return;
            }
            String eventData = v3Db.getPayload();
            if (StringUtils.isBlank(eventData)) {
                // An empty V3 store deletes the database file, which makes the legacy timer cancel
                // itself on its next tick.
                getEventDb().deleteDatabase(context);
                canSendV3 = true;
                return;
            }
            payload = HashUtils.hash(eventData) + "#" + eventData;
        }
        if (StringUtils.isBlank(payload)) {
            getEventDb().deleteDatabase(context);
            canSendV3 = true;
            return;
        }
        CacheHolder.getCache().put("data_cache", payload);

        long seconds = TimeSyncManager.getInstance().getCurrentTimeMillis() / 1000;
        final String params = seconds + "#" + payload;
        try {
            HttpClient.post(HttpClient.buildUrl("V3DATA", SdkConfig.getInstance().appIdConfig), null, params, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(HttpClient.HttpResponse response) {
                    // Only status codes from 200 to 300 inclusive clear the V3 cache, as for V5. Any
                    // other code keeps it for the next tick.
                    if (response.statusCode >= 200 && response.statusCode <= 300) {
                        CacheHolder.getCache().remove("data_cache");
                    }
                    LogUtils.d("Test--DBV3--send success:" + params);
                    setCanSendV3(true);
                }

                @Override
                public void onError(HttpClient.HttpResponse response) {
                    LogUtils.d("Test--DBV3--send error:" + response.statusCode + ":" + response.body);

                    setCanSendV3(true);
                }
            });
        } catch (Exception e) {
            LogUtils.e("Test--DBV3--send error:" + e.getMessage());
            canSendV3 = true;
        }
    }

    public static boolean setCanSendV3(boolean canSend) {
        canSendV3 = canSend;
        return canSendV3;
    }

    public static void triggerV3Send(EventUploader uploader, Context context) {
        uploader.sendV3Data(context);
    }

    /**
     * Returns null until start has assigned the database.
     */
    public static DataCache getEventDb() {
        return eventDb;
    }

    public static boolean checkFiltered(EventUploader uploader, Map<String, List<String>> filter, JSONObject value) {
        return uploader.isFiltered(filter, value);
    }

    private static boolean canSendV3() {
        return canSendV3;
    }

}
