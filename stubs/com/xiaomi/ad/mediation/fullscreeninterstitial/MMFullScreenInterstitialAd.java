// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): a loaded interstitial. Shown, it
// is seen and closed at once, each on the main looper.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MMFullScreenInterstitialAd {
    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String message);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private FullScreenInterstitialAdInteractionListener listener;
    private boolean shown;

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (listener == null) return;
        if (shown) {
            main.post(() -> listener.onAdRenderFail(this, -2, "ad already shown"));
            return;
        }
        shown = true;
        main.post(() -> {
            listener.onAdShown(this);
            listener.onAdClosed(this);
        });
    }
}
