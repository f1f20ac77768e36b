// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): loads reward videos.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdLoader;

/**
 * Fetches nothing, unlike the SDK: after onCreate, a non-blank unit id always loads.
 */
public class MMAdRewardVideo extends MMAdLoader {
    public interface RewardVideoAdListener {
        void onRewardVideoAdLoadError(MMAdError error);

        void onRewardVideoAdLoaded(MMRewardVideoAd ad);
    }

    public MMAdRewardVideo(Context context, String adUnitId) {
        super(adUnitId);
    }

    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        MMAdError error = loadError();
        MAIN.post(() -> {
            if (error != null) listener.onRewardVideoAdLoadError(error);
            else listener.onRewardVideoAdLoaded(new MMRewardVideoAd());
        });
    }
}
