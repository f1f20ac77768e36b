// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): loads full-screen interstitials.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdLoader;

public class MMAdFullScreenInterstitial extends MMAdLoader {
    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoadError(MMAdError error);

        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);
    }

    public MMAdFullScreenInterstitial(Context context, String adUnitId) {
        super(adUnitId);
    }

    /**
     * The config is ignored. Once onCreate has run, any non-blank unit id loads, with none of the
     * real SDK's network fetch.
     */
    public void load(MMAdConfig config, FullScreenInterstitialAdListener listener) {
        MMAdError error = loadError();
        MAIN.post(() -> {
            if (error != null) listener.onFullScreenInterstitialAdLoadError(error);
            else listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
        });
    }
}
