/*
 * Collects analytics events and user properties for each app id and queues them on a shared
 * uploader. initAndGet does the one-time global setup (caches, endpoints, uploader, network
 * watcher, crash reporter, lifecycle callbacks) and then returns one agent per app id from the
 * instances map. Each new agent resolves a device id from the file cache, the database or a fresh
 * id, then starts its session once a fid exists and time is synced. Tracking calls merge stored
 * super properties with caller properties into a record for the uploader, and the static helpers
 * route through sharedInstance, which init builds from manifest metadata. ActivityTracker counts
 * visible activities to time foreground spans and to send launch and end events.
 */
package app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import app.callbacks.EndCallback;
import app.callbacks.InitCallback;
import app.datastore.EventUploader;
import app.tasks.FlushTask;

import com.zenratra.sdk.dataacqu.utils.CacheHolder;
import com.zenratra.sdk.dataacqu.utils.ConfigUtils;
import com.zenratra.sdk.dataacqu.utils.CrashReporter;
import com.zenratra.sdk.dataacqu.utils.DbCacheUtil;
import com.zenratra.sdk.dataacqu.utils.DeviceUtils;
import com.zenratra.sdk.dataacqu.utils.FidUtils;
import com.zenratra.sdk.dataacqu.utils.IdUtils;
import com.zenratra.sdk.dataacqu.utils.JsonDateConverter;
import com.zenratra.sdk.dataacqu.utils.NetworkStateHelper;
import com.zenratra.sdk.dataacqu.utils.RegistrationReporter;
import com.zenratra.sdk.dataacqu.utils.StringUtils;
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager;
import com.zenratra.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAgent {
    /**
     * Created only by init. Every static helper returns silently while it is null.
     */
    public static DataAgent sharedInstance;
    public static Context appContext;
    /**
     * Set true only after the whole one-time setup block in initAndGet finishes, so an exception
     * partway through leaves it false and the next call repeats the setup.
     */
    public static volatile boolean initialized;
    /**
     * One agent per app id. initAndGet and requestFidAndRegisterAll touch it under its own
     * monitor, while getInstances hands it out without locking.
     */
    public static final Map<String, DataAgent> instances = new HashMap<>();
    public static InitCallback initCallback;
    public static ActivityTracker lifecycleTracker;
    public final String appId;
    public final AppCache config;
    /**
     * Monitor held while the stored super properties are read and parsed.
     */
    public Object lock = new Object();
    public static boolean debugEnabled;
    /**
     * Wall-clock millis of the last accepted flushThrottled call, kept per agent.
     */
    public long lastFlushTime = 0;
    /**
     * Elapsed-realtime stamp at construction, which recordFirstStartTime uses to back-date the
     * first start.
     */
    public long startTime;
    public DataAgent(String appId) {
        this.appId = appId;
        this.config = AppCache.getInstance(appId);
        startTime= SystemClock.elapsedRealtime();
        // The per-app session id is reset to 0 each time an agent is built.
        CacheHolder.getCache().putInt("__session_id_" + appId,0);
        // The device id is looked up in the file cache first (unless db caching is disabled), then
        // in the database, and only then freshly created and written to both stores.
        if(SdkConfig.getInstance().dbCacheDisabled==false){
            SdkConfig.getInstance().deviceId = CacheHolder.getCache().getString("__did");
        }

        if(StringUtils.isEmpty(SdkConfig.getInstance().deviceId)){
            SdkConfig.getInstance().deviceId = DbCacheUtil.lookupValue("__did");

            if(StringUtils.isEmpty(SdkConfig.getInstance().deviceId)){
                SdkConfig.getInstance().deviceId = IdUtils.createDeviceId();
                DbCacheUtil.putValue("__did",SdkConfig.getInstance().deviceId);
                CacheHolder.getCache().put("__did",SdkConfig.getInstance().deviceId);
                LogUtils.d("[YFDataAgent] did is null,create did： " + SdkConfig.getInstance().deviceId);

            }
        }else {
            LogUtils.d("[YFDataAgent] 文件缓存did不为空" + SdkConfig.getInstance().deviceId);
            // The file cache already had an id. It is copied into the database only when the
            // database copy is empty, so both stores end up holding the same id.
            if(StringUtils.isEmpty(DbCacheUtil.lookupValue("__did"))){
                LogUtils.d("[YFDataAgent] 数据库缓存did为空,复制文件缓存did到数据库缓存");
                DbCacheUtil.putValue("__did",SdkConfig.getInstance().deviceId);
            }
        }


        // Without a stored fid, one is requested asynchronously, and both callbacks run
        // setupSession, so the session starts even if the request fails. With a fid, setup runs
        // right away.
        if (StringUtils.isEmpty(CacheHolder.getCache().getString("__fid_" + appId))) {
            FidUtils.requestFid(appId,"FID IS NULL", new FidUtils.FidCallback() {
                @Override
                public void onSuccess(String fid) {
                    LogUtils.d("FidUtil.requestFid checkTime onSucess: " + fid);
                    DataAgent.runSetup(DataAgent.this);
                }

                @Override
                public void onError(String error) {
                    LogUtils.d("FidUtil.requestFid checkTime onError:" + error);
                    DataAgent.runSetup(DataAgent.this);
                }
            });

        }else {
            LogUtils.d("[YFDataAgent] fid not null ");
            setupSession();
        }

        // The requested and launchSent flags are static and shared with
        // ActivityTracker.onActivityStarted, so the config fetch and the launch event happen once
        // per process, whichever path reaches them first.
        if (DataAgent.appContext instanceof Activity) {
            LogUtils.d(" context instanceof Activity");
            if(isRequested()==false){
                setRequested(true);
                ConfigUtils.fetchConfig(appId);
                LogUtils.d("[requestConfig] context instanceof Activity");
            }

            if(isLaunched()==false){
                // Only the agent whose id matches the primary appIdConfig sends launch.
                if(appId.equals(SdkConfig.getInstance().appIdConfig)){
                    setLaunched(true);
                    this.trackWithProps("launch",new HashMap<>());
                    LogUtils.d("[YFDataAgent] activity launch");
                }
            }
        }
    }

    // Points the collection endpoints at the URL's protocol, host and port; their paths stay.
    public static void setServerUrl(String urlStr) {
        // If urlStr has port 8443, each endpoint becomes the protocol, the host, :8443 and the
        // endpoint's own old path. The path of urlStr is ignored. getPort returns -1 when no port
        // is given, so no colon is added. An empty urlStr leaves the endpoints as they are, and a
        // malformed URL, new or existing, becomes IllegalArgumentException.
        try {
            if (!StringUtils.isEmpty(urlStr)) {
                URL serverUrl = new URL(urlStr);
                String port = serverUrl.getPort() > 0 ? ":" + serverUrl.getPort() : "";
                String server = serverUrl.getProtocol() + "://" + serverUrl.getHost() + port;
                SdkConfig.trackUrl = server + new URL(SdkConfig.trackUrl).getPath();
                SdkConfig.trackUrlCn = server + new URL(SdkConfig.trackUrlCn).getPath();
                SdkConfig.trackUrlV2 = server + new URL(SdkConfig.trackUrlV2).getPath();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Returns true only on the first call ever for this app id, because the flag is persisted as
     * part of the same call. A second call returns false.
     */
    public final boolean isFirstStart() {
        if (CacheHolder.getCache().getBoolean("first_start_app_" + this.appId)) {
            return false;
        }
        CacheHolder.getCache().putBoolean("first_start_app_" + this.appId,true);
        return true;

    }

    /**
     * Starts from the stored super properties, with date values converted in the default time
     * zone. Any conversion error is swallowed, so the result may be partial or empty, but it is
     * never null.
     */
    public final JSONObject buildBaseProps() {
        JSONObject props = new JSONObject();
        try {
            JsonDateConverter.copyConvertingDates(getSuperProperties(), props, TimeZone.getDefault());
        } catch (Exception e) { }
        return props;
    }

    /**
     * appContext is kept from the first call only. An empty appId reports an error to the callback
     * and returns null before any setup.
     */
    public static DataAgent initAndGet(Context context, String appId, String urlStr) {
        if (appContext == null) {
            appContext = context;
        }
        if (StringUtils.isEmpty(appId)) {
            if (initCallback != null) {
                initCallback.onError("appId is NULL");
            }
            return null;
        }
        if (!initialized) {
            CacheHolder.init(context);
            // The primary app id is chosen in this order: a value already set, the manifest
            // EAS_APP_ID, and then this call's appId.
            if(StringUtils.isEmpty(SdkConfig.getInstance().appIdConfig)){
                SdkConfig.getInstance().appIdConfig = DeviceUtils.getMetaString(context,"EAS_APP_ID");
                if(StringUtils.isEmpty(SdkConfig.getInstance().appIdConfig)){
                    SdkConfig.getInstance().appIdConfig = appId;
                }
            }
            setServerUrl(urlStr);
            SdkConfig.getInstance().init(context);
            EventUploader.getInstance().start(context);
            DbCacheUtil.getInstance(context);
            NetworkStateHelper.getInstance().init(context);
            RegistrationReporter.reportRegistration();
            EventUploader.getInstance().startPeriodicSend();
            // Once time sync completes, the listener reruns fid lookup, registration and session
            // setup for every existing agent.
            TimeSyncManager.getInstance().setListener(()->requestFidAndRegisterAll());
            EventUploader.getInstance().cleanData();
            CrashReporter crashReporter= CrashReporter.getInstance(context);
            if(crashReporter!=null){
                crashReporter.install();
            }
            // Guarded so the callbacks are registered only once. The cast requires the application
            // context to be an Application.
            if (lifecycleTracker == null) {
                lifecycleTracker = new ActivityTracker();
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleTracker);
            }
            initialized = true;
        }
        if (!initialized) {
            if (initCallback != null) {
                initCallback.onError("not init");
                return null;
            }
        }
        // Lookup-or-create runs under the map's monitor, so concurrent calls for the same id share
        // one agent. The constructor, with its cache work and any launch event, also runs inside
        // this lock.
        synchronized (instances) {
            DataAgent result = instances.get(appId);
            if (result == null) {
                result = new DataAgent(appId);
                instances.put(appId, result);
            }
            return result;
        }
    }

    /**
     * Works like the constructor's fid path but also reports registration before session setup, on
     * success, on failure and when a fid is already stored.
     */
    public final void requestFidAndRegister() {
        if (StringUtils.isEmpty(CacheHolder.getCache().getString("__fid_" + appId))) {
            FidUtils.requestFid(appId,"FID IS NULL AND HTTP", new FidUtils.FidCallback() {
                @Override
                public void onSuccess(String fid) {
                    LogUtils.d("FidUtil.requestFid setFid checkTime setReg onSucess: " + fid);
                    DataAgent.runRegistration(DataAgent.this);
                    DataAgent.runSetup(DataAgent.this);
                }

                @Override
                public void onError(String error) {
                    LogUtils.d("FidUtil.requestFid setFid checkTime setReg onError: " + error);
                    DataAgent.runRegistration(DataAgent.this);
                    DataAgent.runSetup(DataAgent.this);
                }
            });
        } else {
            LogUtils.d("FidUtil.fid not null ");
            reportRegistration();
            setupSession();
        }
    }

    /**
     * Runs under the instances lock. Each agent may start its own asynchronous fid request.
     */
    public static void requestFidAndRegisterAll() {
        synchronized (instances) {
            Collection<DataAgent> allInstances = instances.values();
            Iterator<DataAgent> iterator = allInstances.iterator();
            while (iterator.hasNext()) {
                DataAgent instance = iterator.next();
                instance.requestFidAndRegister();
            }
        }

    }

    /**
     * Delegates to the static reporter, so no app id is passed.
     */
    public final void reportRegistration() {
        RegistrationReporter.reportRegistration();
    }

    /**
     * Event records go to the uploader's event store.
     */
    public final void sendEvent(EventRecord record) {
        EventUploader.getInstance().saveEvent(record);
    }

    /**
     * User-property records go to the uploader's user store.
     */
    public final void sendUserEvent(EventRecord record) {
        EventUploader.getInstance().saveUser(record);
    }

    /**
     * The checks run in this order: agent enabled, non-empty name, name not disabled in config. A
     * failing check only logs and returns.
     */
    public void trackEvent(String eventName, JSONObject properties) {
        if (!isEnabled()) {
            LogUtils.d("app enable:" + isEnabled());
            return;
        }
        if(StringUtils.isEmpty(eventName)){
            LogUtils.d("eventName is NULL");
            return;

        }

        // Names listed in config.disabledEvents are dropped.
        if(config.disabledEvents.contains(eventName)){
            LogUtils.d("disable event:" + eventName);
            return;
        }

        // Caller properties are copied into the object after the super properties. If the merge
        // fails it is logged, and the event is still queued with whatever was copied.
        JSONObject base = buildBaseProps();
        if (properties != null) {
            try {
                JsonDateConverter.copyConvertingDates(properties, base, TimeZone.getDefault());
            } catch (Exception e) {
                LogUtils.d("mergeJSONObject"+e.getMessage());
            }
        }
        EventRecord record = new EventRecord();
        record.appKey = this.appId;
        record.eventName = eventName;
        record.params = base;
        this.sendEvent(record);
    }

    public void trackUserProps(String dataType, JSONObject properties) {
        if (!isEnabled()) {
            LogUtils.d("app enable:" + isEnabled());
            return;
        }
        // Only a null object is rejected here. An empty JSONObject serializes as "{}" and is still
        // queued.
        if (properties == null || StringUtils.isEmpty(properties.toString())) {
            LogUtils.e("User properties not null");
            return;
        }
        EventRecord record = new EventRecord();
        record.appKey = this.appId;
        // dataType is one of user_add, user_set or user_setonce when called through the helpers in
        // this class.
        record.dataType = dataType;
        record.params = properties;
        this.sendUserEvent(record);
    }

    public final void setupSession() {
        // Without synced time nothing is recorded. The TimeSyncManager listener set in initAndGet
        // calls requestFidAndRegisterAll, which reruns this for every instance.
        if (!TimeSyncManager.getInstance().synced) {
            return;
        }

        // The order is first start time, then the daily active check, then the first version
        // record, and finally the periodic FlushTask. A scheduling exception is logged and not
        // rethrown.
        recordFirstStartTime();
        trackDailyActive();
        trackFirstVersion();
        try {
            FlushTask.schedule(appId);
        } catch (Exception e) {
            LogUtils.e( e.getMessage());
        }

    }

    /**
     * If one call comes at 10,000 ms and the next at 11,500 ms, the second is skipped (1,500 is
     * not above 2,000). The stamp also advances when the uploader is not started, so that request
     * is dropped rather than deferred.
     */
    public void flushThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastFlushTime > 2000) {
            lastFlushTime = now;
            if(EventUploader.getInstance().isStarted()){
                try {
                    EventUploader.getInstance().scheduleFlush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The server URL comes from the manifest key EAS_SERVER_URL.
     */
    public static void init(Context context,  InitCallback callback) {
        DataAgent.init(context, callback, DeviceUtils.getMetaString(context, "EAS_SERVER_URL"));
    }

    /**
     * Context and callback are replaced on every call, but sharedInstance is built only once. Its
     * app id comes from the manifest and overwrites appIdConfig, and onSuccess runs only on the
     * call that builds it.
     */
    public static void init(Context context,  InitCallback callback, String url) {

        appContext = context;
        initCallback = callback;
        if (sharedInstance == null) {
            String appId = DeviceUtils.getMetaString(context.getApplicationContext(),"EAS_APP_ID");
            if(StringUtils.isEmpty(appId)){
                if (initCallback != null) {
                    initCallback.onError("appId is NULL");
                }
                return;
            }
            SdkConfig.getInstance().appIdConfig=appId;
            LogUtils.d("[init] sharedInstance getMetaData appId:" + appId);
            sharedInstance = DataAgent.initAndGet(context, appId, url);
            if (initCallback != null) {
                initCallback.onSuccess();
            }
        }

    }

    /**
     * Runs only while no per-app value is stored. A positive global first start time is copied
     * as-is. Otherwise one is derived from the current time. Either value is written to the file
     * cache, the config and the database, and the primary app also sends it once as a user
     * property.
     */
    public final void recordFirstStartTime() {
        long firstStartTime = CacheHolder.getCache().getLong("__first_start_time_" + appId, 0L);
        if (firstStartTime == 0L) {
            long newFirstStartTime = CacheHolder.getCache().getLong("__first_start_time", 0L);
            if (newFirstStartTime > 0) {
                LogUtils.d("firstStartTime put:" + newFirstStartTime);
                CacheHolder.getCache().putLong("__first_start_time_" + appId, newFirstStartTime);
                this.config.firstStartTime = newFirstStartTime;
                DbCacheUtil.putValue("__first_start_time_" + appId,String.valueOf(newFirstStartTime));
                if(appId.equals(SdkConfig.getInstance().appIdConfig)){
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("__first_start_time", newFirstStartTime);
                    this.trackUser("user_setonce",properties);
                }

            } else {
                // For example, with synced now at 50,000 ms and the agent built 20,000 ms ago, the
                // stored value is (50,000 - 20,000) / 1000 = 30 seconds.
                long elapsedRealtime = SystemClock.elapsedRealtime() - startTime;
                long now = System.currentTimeMillis() + TimeSyncManager.getInstance().getOffset() ;
                newFirstStartTime = (now - elapsedRealtime) / 1000L;
                CacheHolder.getCache().putLong("__first_start_time_" + appId, newFirstStartTime);
                this.config.firstStartTime = newFirstStartTime;
                DbCacheUtil.putValue("__first_start_time_" + appId,String.valueOf(newFirstStartTime));
                if(appId.equals(SdkConfig.getInstance().appIdConfig)){
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("__first_start_time", newFirstStartTime);
                    this.trackUser("user_setonce",properties);
                }
            }
        }
    }

    public final boolean checkDailyActive() {
        // The day is formatted as yyyyMMdd and parsed as an integer, so a later day always
        // compares larger, also across month and year boundaries.
        int date = Integer.parseInt(TimeSyncManager.getInstance().formatCurrentTime("yyyyMMdd"));

        int cacheDate = CacheHolder.getCache().getInt("first_every_day_" + appId);
        // Returns true only on the first call of a new day. The day is stored and the active-day
        // counter is incremented by 1.
        if (date>cacheDate) {
            CacheHolder.getCache().putInt("first_every_day_" + appId,date);
            this.config.activeDays = CacheHolder.incrementInt("activite_days_" + appId, 1);
            return true;
        }
        return false;
    }

    public final void trackDailyActive() {
        // On a new day, the primary app sends user_add with 1 so the server-side active-day count
        // grows.
        if (checkDailyActive()) {
            if(this.appId.equals(SdkConfig.getInstance().appIdConfig)){
                Map<String, Object> map = new HashMap<>();
                map.put("__activite_days", 1);
                this.trackUser("user_add",map);
            }
        }
    }

    public final void trackFirstVersion() {
        // On the very first start, the primary app records version, region and store once, then
        // asks for a flush. That flush goes through sharedInstance and is subject to its 2-second
        // throttle.
        if (isFirstStart()) {
            if(appId.equals(SdkConfig.getInstance().appIdConfig)){
                java.util.Map<String, Object> map = new HashMap<>();
                map.put("__first_version", SdkConfig.getInstance().appVersion);
                map.put("__reg", SdkConfig.getInstance().geoCountry);
                map.put("__store", SdkConfig.getInstance().appStore);
                this.trackUser("user_setonce",map);
                flush();
            }
        }
    }

    /**
     * The key is "__super_pros" with the app id appended directly. Missing data or a parse error
     * yields an empty object, so the result is never null.
     */
    public JSONObject getSuperProperties() {
        synchronized (lock) {
            JSONObject ret = new JSONObject();
            String jsonStr = CacheHolder.getCache().getString("__super_pros" + appId);
            if (jsonStr != null) {
                try {
                    return new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
    }

    /**
     * Requires global initialization and a config status of exactly 1. Any other status drops
     * every event and user update.
     */
    public boolean isEnabled() {
        if (!initialized) {
            return false;
        }
        return config.status == 1;
    }

    /**
     * Does nothing until init has created sharedInstance.
     */
    public static void onAppEnd(EndCallback callback) {
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.trackAppEnd(callback);
    }

    /**
     * Runs on a new thread. Play time is whole seconds since the tracker's static startTime. The
     * callback fires after a one-second pause, including when the sleep is interrupted.
     */
    public void trackAppEnd(EndCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                java.util.Map<String, Object> properties = new HashMap<>();
                long playTime = (SystemClock.elapsedRealtime() - ActivityTracker.startTime) / 1000;
                properties.put("__play_time", playTime);
                trackWithProps("eas_app_end", properties);
                try {
                    Thread.sleep(1000L);
                    if (callback != null) {
                        callback.onEnd();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onEnd();
                    }
                }
            }
        }).start();
    }

    public void trackAttribution(String network,String trackerName){
        // A null network is kept as JSON null. The attribution goes through the static userSetOnce,
        // so it lands on sharedInstance, not necessarily this agent.
        if("Unattributed".equals(network)){
            // A network of "Unattributed" sends nothing.
            return;
        }
        LogUtils.d("attributionUserOcee YFDataAgent.trackUserSetOnce\n network:" + network + " trackerName:" + trackerName);
        java.util.Map<String, Object> properties = new HashMap<>();
        properties.put("__network_name",network);
        properties.put("eas_tracker_name",trackerName);
        userSetOnce(properties);
    }

    /**
     * Keeps weak references to activities that are started, resumed or paused. When the list
     * empties on a stop, the foreground span is treated as ended.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        public final List<WeakReference<Activity>> activeActivities = new ArrayList<WeakReference<Activity>>();
        /**
         * Static, so trackAppEnd can read it. It is set when the tracker is built and again when a
         * start brings the list from empty to one entry.
         */
        public static long startTime = 0L;
        /**
         * Wall-clock millis of the last flush scheduled on pause, used for a 15-second throttle.
         */
        public long lastFlushTime = 0L;

        public ActivityTracker() {
            startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // updateActivityRef with false returns true only when the activity is not yet tracked,
            // so it is added once.
            if (this.updateActivityRef(activity, false)) {
                this.activeActivities.add(new WeakReference<Activity>(activity));
            }
            long now = System.currentTimeMillis();
            // Pauses at 0 s and 10 s schedule one flush. A pause at 16 s schedules another.
            if (now - this.lastFlushTime > 15 * 1000L) {
                this.lastFlushTime = now;
                if(EventUploader.getInstance().isStarted()){
                    try {
                        EventUploader.getInstance().scheduleFlush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (this.updateActivityRef(activity, false)) {
                this.activeActivities.add(new WeakReference<Activity>(activity));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                if (ActivityTracker.this.updateActivityRef(activity, false)) {
                    ActivityTracker.this.activeActivities.add(new WeakReference<Activity>(activity));
                    // A size of one right after adding means this start opens a new foreground
                    // span.
                    if (ActivityTracker.this.activeActivities.size() == 1) {
                        ActivityTracker.startTime = SystemClock.elapsedRealtime();
                    }
                }
                if (isRequested() == false) {
                    setRequested(true);
                    ConfigUtils.fetchConfig(SdkConfig.getInstance().appIdConfig);
                }
                if (isLaunched() == false) {
                    HashMap<String, Object> props = new HashMap<String, Object>();
                    // setLaunched is called before sending, and only agents with the primary app
                    // id send launch.
                    for (DataAgent agent : (Collection<DataAgent>) getInstances().values()) {
                        if (getConfig(agent).appId.equals(SdkConfig.getInstance().appIdConfig)) {
                            setLaunched(true);
                            LogUtils.d("onActivityStarted launch");
                            agent.trackWithProps("launch", props);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                // Returns early when the activity was not tracked. A tracked activity is removed,
                // and the end check continues.
                if (ActivityTracker.this.updateActivityRef(activity, true)) {
                    return;
                }
                // If the span started at 100,000 ms and the last stop comes at 130,000 ms, used is
                // 30, which is over 15, so eas_app_end is sent with 30. A 10-second span sends
                // nothing. startTime is not reset here.
                if (ActivityTracker.this.activeActivities.size() == 0 && ActivityTracker.startTime != 0) {
                    long curr = SystemClock.elapsedRealtime();
                    long used = (curr - ActivityTracker.startTime) / 1000L;
                    if (used > 15) {
                        java.util.Map<String, Object> map = new HashMap<>();
                        map.put("__play_time", used);
                        for (DataAgent agent : (Collection<DataAgent>) getInstances().values()) {
                            if (getAppId(agent).equals(SdkConfig.getInstance().appIdConfig)) {
                                agent.trackWithProps("eas_app_end", map);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

        }

        /**
         * Returns false when a reference to this exact activity is found, removing it if remove is
         * true. Returns true when none matches.
         */
        public final boolean updateActivityRef(Activity activity, boolean remove) {
            Iterator<WeakReference<Activity>> iterator = this.activeActivities.iterator();
            while (iterator.hasNext()) {
                Activity tracked = iterator.next().get();
                if (tracked != activity) continue;
                if (remove) {
                    iterator.remove();
                }
                return false;
            }

            return true;
        }
    }

    /**
     * A static entry point that goes through sharedInstance's 2-second throttle.
     */
    public static void flush() {
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.flushThrottled();
    }

    public void trackWithProps(String eventName, Map<String, Object> properties) {
        // A null map stays null, so trackEvent sends only the super properties.
        JSONObject props = properties != null ?new JSONObject(properties):null;
        trackEvent(eventName, props);
    }

    public void trackUser(String dataType, Map<String, Object> properties) {
        JSONObject props = properties != null ?new JSONObject(properties):null;
        trackUserProps(dataType, props);
    }

    /**
     * Static helpers like this one go through sharedInstance and do nothing before init.
     */
    public static void track(String eventName, java.util.Map<String, Object> properties) {
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.trackWithProps(eventName, properties);
    }

    public static void attributeUser(String network,String tracker){
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.trackAttribution(network,tracker);
    }

    public void addUserAdd(Map<String, Object> properties) {
        // user_add sends values to be added to existing user properties.
        this.trackUser("user_add",properties);
    }

    public void setUserProps(Map<String, Object> properties) {
        // user_set sends values that overwrite existing user properties.
        this.trackUser("user_set",properties);
    }

    public void setUserOnce(Map<String, Object> properties) {
        // user_setonce sends values meant to be set only once per user.
        this.trackUser("user_setonce",properties);
    }

    public static void userAdd(Map<String, Object> properties) {
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.addUserAdd(properties);
    }

    public static void userSet(Map<String, Object> properties) {
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.setUserProps(properties);
    }

    public static void userSetOnce(Map<String, Object> properties) {
        if (sharedInstance == null) {
            return;
        }
        DataAgent.sharedInstance.setUserOnce(properties);
    }

    /**
     * Only toggles logging. debugEnabled is left unchanged.
     */
    public static void setDebug(boolean enabled) {
        LogUtils.setDebug(enabled);

    }

    // Static accessors
    public static void runSetup(DataAgent instance) { instance.setupSession(); }
    public static void runRegistration(DataAgent instance) { instance.reportRegistration(); }
    public static boolean isRequested() { return requested; }
    /**
     * Returns the value just assigned.
     */
    public static boolean setRequested(boolean value) { return requested = value; }
    public static boolean isLaunched() { return launchSent; }
    public static boolean setLaunched(boolean value) { return launchSent = value; }
    /**
     * A raw, unsynchronized view of the live map. ActivityTracker casts its values to DataAgent.
     */
    public static Map getInstances() { return instances; }
    public static AppCache getConfig(DataAgent instance) { return instance.config; }
    public static String getAppId(DataAgent instance) { return instance.appId; }
    public static boolean isDebugEnabled() { return debugEnabled; }
    /**
     * Both flags are process-wide and volatile, and the constructor and ActivityTracker read and
     * set them without a lock.
     */
    public static volatile boolean requested;
    public static volatile boolean launchSent;
}
