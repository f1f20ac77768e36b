package app.tracking;

/**
 * 埋点上报地址与 NTP 时间服务器配置类
 */
public class TrackerEndpoints {

    /** NTP 时间服务器 */
    public static final String[] ntpServers = {
            "ntp.aliyun.com",
            "ntp.tencent.com",
            "time.google.com",
            "time.windows.com",
            "time.apple.com"
    };

    /** 埋点上报地址 */
    public static final String[] trackUrls = {
            "https://e5log1.tracker.example/track/app/",
            "https://e5log2.tracker.example/track/app/",
            "https://e5log3.tracker.example/track/app/"
    };
    /** v2 埋点上报地址 */
    public static final String[] trackUrlsV2 = {
            "https://e3log1.tracker.example/track/v2/",
            "https://e3log2.tracker.example/track/v2/",
            "https://e3log3.tracker.example/track/v2/"
    };
    /** .cn 域名的埋点上报地址 */
    public static final String[] trackUrlsCn = {
            "https://e5log1.tracker-cn.example/track/app/",
            "https://e5log2.tracker-cn.example/track/app/",
            "https://e5log3.tracker-cn.example/track/app/"
    };
}
