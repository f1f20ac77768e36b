package app.tracking;

import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.utils.TimeSyncManager;

import org.json.JSONObject;

/**
 * 事件记录类，负责将事件相关数据封装成对象
 * 每个事件记录包含事件的基本属性（如事件名、记录类型等）
 */
public class EventRecord {
    public String dataType;//用户数据的操作（user_set、user_setonce、user_add）
    public String eventName;//事件名
    public String appKey;
    public String type;//记录类型（event 或 user）
    public long timeMillis = 0;
    public long elapsedRealtime;//事件创建时的开机时长
    public JSONObject params;//事件参数，包含事件的自定义信息
    public int dataStatus = 1;//数据状态，校时后为 2

    /**
     * 构造函数，初始化事件记录
     * 会自动记录事件发生的时间，并通过时间同步管理器获取当前时间
     * 同时根据时间同步情况设置数据状态
     */
    public EventRecord() {
        // Boot-relative and monotonic, so durations computed from it survive wall-clock changes;
        // timeMillis below holds the wall-clock time instead. The status is fixed here and a
        // later sync never raises it.
        elapsedRealtime = SystemClock.elapsedRealtime();//获取当前设备启动后经过的毫秒数，用于计算时间差
        timeMillis = TimeSyncManager.getInstance().getCurrentTimeMillis();//获取当前时间戳（可能是与服务器同步后的时间）
        //如果已经同步过时间则状态为 2
        dataStatus = TimeSyncManager.getInstance().synced ? 2 : 1;

    }

}
