package app.tracking;

import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.utils.TimeSyncManager;

import org.json.JSONObject;

/**
 * 事件记录类，负责将事件相关数据封装成对象
 * 每个事件记录包含事件的基本属性（如事件名、事件ID等）
 */
public class EventRecord {
    public String eventId;//事件ID
    public String userId;//用户ID
    public String appKey;
    public String eventName;//事件名
    public long sessionId = 0;
    public long timestamp;//事件创建时的开机时长
    public JSONObject params;//事件参数，包含事件的自定义信息
    public int priority = 1;//事件的优先级

    /**
     * 构造函数，初始化事件记录
     * 会自动记录事件发生的时间，并通过时间同步管理器获取当前时间
     * 同时根据时间同步情况设置事件优先级
     */
    public EventRecord() {
        // Boot-relative and monotonic, so durations computed from it survive wall-clock changes;
        // sessionId below holds the wall-clock time instead. Priority is fixed here and a later
        // sync never raises it.
        timestamp = SystemClock.elapsedRealtime();//获取当前设备启动后经过的毫秒数，用于计算时间差
        sessionId = TimeSyncManager.getInstance().getCurrentTimeMillis();//获取当前时间戳（可能是与服务器同步后的时间）
        //如果已经同步过时间则提升优先级
        priority = TimeSyncManager.getInstance().synced ? 2 : 1;

    }

}
