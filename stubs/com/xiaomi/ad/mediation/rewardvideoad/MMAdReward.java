// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): the reward of a watched video.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    public final boolean isValid;

    public MMAdReward(boolean isValid) {
        this.isValid = isValid;
    }
}
