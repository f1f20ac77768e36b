/*
 * Keeps a clock corrected from network time. startSync runs syncFromServers on a new thread, which
 * takes the offset from the first server in SdkConfig.ntpServers that answers.
 * getCurrentTimeMillis then adds the elapsedRealtime since that moment to the corrected base. It
 * falls back to the local clock before a sync, or when the result is outside the accepted range.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.os.SystemClock;

import com.zenratra.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.tracking.SdkConfig;

public class TimeSyncManager {

    public static TimeSyncManager instance;

    public interface TimeSyncListener {
        void onSynced();
    }

    public final int timeoutMillis = 3000;
    public long elapsedAtSync;     // 记录上次同步到校准时间的 elapsedRealtime 值
    public long baseTimeMillis;    // 同步时得到的基准时间，单位为毫秒（epoch 时间）
    public long offsetMillis;      // 该是本地与同步时间之间的偏移量

    public boolean synced = false;
    public boolean requesting = false;  // 防止多次同步
    public long requestStartElapsed;    // 开始同步请求时的 elapsedRealtime 值


    public static TimeSyncManager getInstance() {
        if (instance == null) instance = new TimeSyncManager();
        return instance;
    }

    public TimeSyncListener listener = null;

    /**
     * Only the first listener is kept, and it is called on the sync thread.
     */
    public void setListener(TimeSyncListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    public boolean isSynced() {
        // True once synced, and also while a request that started more than 10,000 ms ago is still
        // marked requesting. For example, a request begun at elapsed 50,000 makes this true from
        // 60,001 even if no server answered.
        return synced || (requesting && requestStartElapsed < (SystemClock.elapsedRealtime() - 10_000));
    }

    // 异步同步网络时间
    public void startSync() {
        // requesting keeps overlapping calls from starting a second sync thread. Once isSynced
        // falls back (a sync failed or stalled), a new call tries the servers again.
        if (synced) return;
        // A call within 10 s of the previous start returns here. After that, isSynced turns true
        // and a new sync thread starts, because this class never sets requesting back to false.
        if(requesting && !isSynced()) return;
        requesting = true;
        requestStartElapsed = SystemClock.elapsedRealtime();
        new Thread(this::syncFromServers).start();
    }

    public final boolean isInValidRange(long serverTime){
        return serverTime>=1734495149000L && serverTime<1892261549000L;
    }

    // 获取当前时间转为时间戳
    public long getCurrentTimeMillis() {
        long timestamp = 0L;
        if(elapsedAtSync == 0){//ntp 获取失败就直接使用本地的当前时间
             timestamp = System.currentTimeMillis();
        }else{
            long elapsedNow = SystemClock.elapsedRealtime(); //系统启动后的 elapsed 时间（毫秒）
            long elapsedDiff = elapsedNow - elapsedAtSync;
            // Elapsed time is unaffected by changes to the wall clock. With a base B, 5,000 ms
            // after the sync this gives B + 5,000, whatever the local clock now says.
            timestamp = baseTimeMillis + elapsedDiff;
        }
        if (!isInValidRange(timestamp)) {
            timestamp = System.currentTimeMillis();
            LogUtils.d("不在范围内使用本地时间:" + timestamp);
        }
        return timestamp;
    }

    // 格式化时间
    public String formatCurrentTime(String format) {
        long timestamp = getCurrentTimeMillis();
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    // 添加本地时间获取方法
    public String formatLocalTime(String format) {
        try {
            long timestamp = System.currentTimeMillis();  // 直接使用系统时间
            Date date = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale("en"));
            return sdf.format(date);
        } catch (Exception e) {
            LogUtils.d("getLocatTimeFormat" + e.getMessage());
            return "";
        }
    }

    /**
     * 依次尝试各时间服务器，使用从网络获取到的时间偏移值（毫秒）计算基准时间
     * 使用 elapsedRealtime() 可以确保在设备处于深度休眠或时间调整后，计算出的时间依然是单调递增的。
     */
    private void syncFromServers() {
        for (String serverName : SdkConfig.ntpServers) {
            HostPinger hostPinger = new HostPinger();
            boolean answered = hostPinger.ping(serverName, timeoutMillis);
            if (!answered) {
                continue;
            }
            // Stops if another sync thread has already succeeded.
            if (synced) return;
            // 获取服务器时间
            elapsedAtSync = SystemClock.elapsedRealtime();
            offsetMillis = hostPinger.getOffset();
            // The base is the local clock at this moment shifted by the server offset.
            // offsetMillis keeps the same offset for getOffset.
            baseTimeMillis = System.currentTimeMillis() + hostPinger.getOffset(); // 获取服务器发送时间
            synced = true;
            if (listener != null) {
                listener.onSynced();
            }
            break;//成功后停止查找
        }
    }

    // 获取时区偏移量
    public static String getTimeZoneOffset() {
        // Uses the raw offset only, so daylight saving is ignored. For example, +05:30 is 330
        // minutes, giving hh 5 and mm 30 and the string +0530; -480 minutes gives -0800.
        int offset = TimeZone.getDefault().getRawOffset() / 60000;
        final char sign;
        if (offset < 0) {
            sign = '-';
            offset = -offset;
        } else {
            sign = '+';
        }

        int hh = offset / 60;
        int mm = offset % 60;
        StringBuilder sb = new StringBuilder(9);
        sb.append(sign);
        appendPadded(sb, 2, hh);
        appendPadded(sb, 2, mm);
        return sb.toString();
    }

    public long getOffset() {
        return offsetMillis;
    }

    /**
     * Left-pads with zeros up to width without truncating: width 2 turns 5 into 05 and leaves 123
     * as 123.
     */
    public static void appendPadded(StringBuilder sb, int width, int value) {
        String s = Integer.toString(value);
        for (int i = 0; i < width - s.length(); i++) {
            sb.append('0');
        }
        sb.append(s);
    }
}
