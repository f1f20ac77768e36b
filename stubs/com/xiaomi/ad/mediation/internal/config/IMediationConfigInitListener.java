// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): how its init ends.
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int errorCode);
}
