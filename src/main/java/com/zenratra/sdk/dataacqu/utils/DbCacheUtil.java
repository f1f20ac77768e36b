/*
 * Keeps a string key–value map in memory and mirrors it into JSON row 1 of DataCache. All storage
 * work runs on one single-thread executor. The constructor queues a task that loads the saved
 * entries into cacheMap. Each save queues a task that puts the entry and rewrites the whole map,
 * so saves run after the initial load and in call order. Reads go straight to cacheMap and do not
 * see anything whose task has not yet run.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.content.Context;

import app.datastore.DataCache;

import com.zenratra.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据存储工具
 */
public class DbCacheUtil {

    /**
     * Assigned only on the executor thread by the load task; until then, saves update the map but
     * skip the database write.
     */
    public DataCache storage = null;
    public static DbCacheUtil instance;
    public ConcurrentHashMap<String, String> cacheMap = new ConcurrentHashMap<>();
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 创建对象
     * @param context 上下文
     * @return 单例
     */
    public static DbCacheUtil getInstance(Context context) {
        // Only this method creates the shared instance; until it has run, the static putValue
        // ignores its input and lookupValue returns "".
        if (instance == null) {
            instance = new DbCacheUtil(context);
        }
        return instance;
    }

    public DbCacheUtil(Context context) {
        init(context);
    }


    public void init(Context context) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    storage = DataCache.getInstance(context);
                    try {
                        String json = storage.getJsonById(1);
                        if (!StringUtils.isEmpty(json)) {
                            JSONObject cacheJson = new JSONObject(json);
                            // The stored form is {"cachmap":[{"k":key,"v":value},...]}. Entries
                            // with a missing or empty key are skipped, and a missing value becomes
                            // "". If the array is absent, cachedEntries is null and the loop
                            // throws into the ignored catch, leaving the map empty.
                            JSONArray cachedEntries = cacheJson.optJSONArray("cachmap");
                            for (int index = 0; index < cachedEntries.length(); index++) {
                                JSONObject childObj = new JSONObject(cachedEntries.getString(index));
                                String key = "";
                                String value = "";
                                if (childObj.has("k")) {
                                    key = childObj.getString("k");
                                }
                                if (childObj.has("v")) {
                                    value = childObj.getString("v");
                                }
                                if (!StringUtils.isEmpty(key) && cacheMap != null) {
                                    cacheMap.put(key, value);
                                }
                            }
                            LogUtils.d("DBCachUtil 初始化获取数据库中缓存保存到map " + cachedEntries.toString());
                        }else {
                            LogUtils.d("DBCachUtil 初始化获取数据库种缓存数据为空 ");
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ex) {
            LogUtils.d("DBCachUtil 初始化获 error " + ex.getLocalizedMessage());
        }

    }


    public static void putValue(String k, String v) {
        if (instance != null) {
            instance.putValueSafely(k, v);
        }

    }

    public void putValueSafely(String key, String value) {
        try {
            saveToCache(key, value);
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
        }
    }

    public void saveToCache(String key, String value) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (cacheMap == null) {
                        return;
                    }
                    // The map is updated before the storage check, so readers still see the value
                    // when storage is not set.
                    cacheMap.put(key, value);
                    if (storage == null) {
                        return;
                    }

                    // Every save serializes all entries, so the cost of each write grows with the
                    // size of the map.
                    JSONArray cache = new JSONArray();
                    for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
                        JSONObject item = new JSONObject();
                        try {
                            item.putOpt("k", entry.getKey());
                            item.putOpt("v", entry.getValue());
                        } catch (JSONException e) {
                            LogUtils.d(e.getMessage());
                        }
                        cache.put(item);
                    }
                    JSONObject cacheJson = new JSONObject();
                    try {
                        cacheJson.putOpt("cachmap", cache);
                        storage.updateJson(1, cacheJson.toString());
                        LogUtils.d("当前保存所有缓存数据到数据库" + cacheJson);
                    } catch (JSONException e) {
                        LogUtils.d(e.getMessage());
                    } catch (Exception e) {
                        LogUtils.d(e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            LogUtils.d("DBCachUtil 初始化获 error " + ex.getLocalizedMessage());
        }

    }

    public String readFromMap(String key) {
        return cacheMap.get(key);
    }

    public static String lookupValue(String key) {
        if (instance != null) {
            return instance.readFromMap(key);
        }
        // Without an instance the result is "", while an existing instance returns null for a key
        // it does not hold.
        return "";
    }
}
