// Stand-in for the Adjust SDK (not served): its start settings.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public interface OnAttributionChangedListener {
        void onAttributionChanged(AdjustAttribution attribution);
    }

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final String appToken;
    public final String environment;
    LogLevel logLevel = LogLevel.INFO;
    String defaultTracker;
    String fbAppId;
    OnAttributionChangedListener attributionChangedListener;

    /**
     * The context is not kept here, where Adjust's own config keeps it for the SDK's start.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.attributionChangedListener = listener;
    }
}
