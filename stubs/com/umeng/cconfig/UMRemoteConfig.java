// Stand-in for Umeng's remote config (not served; its server can't be had): the online parameters
// are the values that the config server published, held here. A run or a test publishes them with
// publish(); an unpublished key has no value (null).
package com.umeng.cconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UMRemoteConfig {
    private static final UMRemoteConfig INSTANCE = new UMRemoteConfig();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile RemoteConfigSettings settings;

    public static UMRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public String getConfigValue(String key) {
        return values.get(key);
    }

    /** The config server's side: publishes a parameter's value, or withdraws it with null. */
    public void publish(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }
}
