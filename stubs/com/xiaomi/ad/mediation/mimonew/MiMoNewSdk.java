// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): its init answers on the main
// looper, as the SDK does; it fails only without an app id.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    public static final int NO_APP_ID = -1;
    public static volatile String appId;

    public static void init(Context context, String appId, String appName, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.trim().isEmpty()) {
                listener.onFailed(NO_APP_ID);
            } else {
                MiMoNewSdk.appId = appId;
                listener.onSuccess();
            }
        });
    }
}
