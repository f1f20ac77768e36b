// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): a loaded reward video. Shown,
// it plays through at once: shown, complete, reward, closed, each on the main looper.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardVideoAdInteractionListener listener;
    private boolean shown;

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (listener == null) return;
        if (shown) {
            main.post(() -> listener.onAdError(this, new MMAdError(-2, "ad already shown")));
            return;
        }
        shown = true;
        main.post(() -> {
            listener.onAdShown(this);
            listener.onAdVideoComplete(this);
            listener.onAdReward(this, new MMAdReward(true));
            listener.onAdClosed(this);
        });
    }
}
