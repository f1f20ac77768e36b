/*
 * Loads per-application state from the key-value cache and keeps one instance per appId, created
 * on first request. The constructor reads each value only once, so an existing instance does not
 * see later cache writes. The first-start time is reconciled with the database cache in both
 * directions: restored from it when the file value is missing, and copied into it when only the
 * file holds it.
 */
package app.tracking;

import com.zenratra.sdk.dataacqu.utils.CacheHolder;
import com.zenratra.sdk.dataacqu.utils.DbCacheUtil;
import com.zenratra.sdk.dataacqu.utils.StringUtils;
import com.zenratra.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCache {
    /**
     * Guarded by its own monitor in getInstance. It holds one entry per distinct appId, and no
     * entry is removed here.
     */
    public static final Map<String, AppCache> instances = new HashMap<>();
    public int status = 1;
    public List<String> disabledEvents = new ArrayList<>(0);
    public String appId = null;
    public String bundleId = "";
    public String installId = "";
    public Map<String, List<String>> filteringRules = new HashMap<>(3);
    public int activeDays = 0; //激活天数
    public long firstStartTime = 0;//第一次启动时间

    /**
     * 构造函数，初始化 AppCache 实例，并从缓存中读取相关信息
     *
     * @param appId 当前应用的唯一标识符，用于区分不同应用
     */
    public AppCache(String appId) {
        this.appId = appId; // 设置当前应用的唯一标识符

        bundleId = CacheHolder.getCache().getString("__bid_" + appId); // 从缓存中获取 bundleId

        // 如果缓存中没有找到与 appId 对应的值且为空，则使用默认的值
        if (StringUtils.isEmpty(CacheHolder.getCache().getString("__fid_" + appId))) {
            // Falls back to the shared key without an appId suffix, so every app lacking its own
            // value gets the same install id.
            installId = CacheHolder.getCache().getString("__fid"); // 获取默认的 __fid 值
        } else {
            installId = CacheHolder.getCache().getString("__fid_" + appId); // 获取缓存中的 __fid 值
        }

        // 获取活跃天数，如果缓存中找不到该值，则默认为 0
        activeDays = CacheHolder.getCache().getInt("activite_days_" + appId, 0);

        // 如果没有禁用缓存，则从缓存中获取第一次启动时间
        if (!SdkConfig.getInstance().dbCacheDisabled) {
            this.firstStartTime = CacheHolder.getCache().getLong("__first_start_time_" + appId, 0);
        }

        // 如果缓存中没有找到第一次启动时间，则从数据库缓存中获取
        if (this.firstStartTime == 0) {
            String firstStartTimeCache = DbCacheUtil.lookupValue("__first_start_time_" + appId);
            if (firstStartTimeCache != null) {
                this.firstStartTime = Long.parseLong(firstStartTimeCache); // 使用数据库缓存的时间
                LogUtils.d("当前文件缓存的第一次启动时间为0，数据库缓存的时间不为空 直接使用" + this.firstStartTime);
            }
        } else {
            // 如果缓存有第一次启动时间，检查数据库缓存是否存在，如果不存在则进行备份
            if (DbCacheUtil.lookupValue("__first_start_time_" + appId) == null) {
                LogUtils.d("当前文件缓存的第一次启动时间不是0，数据库缓存的时间也为空，需要进行备份到数据库缓存");
                DbCacheUtil.putValue("__first_start_time_" + appId, String.valueOf(this.firstStartTime)); // 备份到数据库缓存
            }
        }
    }

    /**
     * Lookup and insertion happen under one lock, so two threads asking for the same appId receive
     * the same object and the constructor runs once per appId.
     */
    public static AppCache getInstance(final String appId) {
        synchronized (instances) {
            AppCache result = instances.get(appId);
            if (result == null) {
                result = new AppCache(appId);
                instances.put(appId, result);
            }
            return result;
        }

    }
}
