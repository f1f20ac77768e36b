// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): loads banners into the container
// that the load config names.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdLoader;

import java.util.Collections;
import java.util.List;

public class MMAdBanner extends MMAdLoader {
    public interface BannerAdListener {
        void onBannerAdLoadError(MMAdError error);

        void onBannerAdLoaded(List<MMBannerAd> ads);
    }

    public MMAdBanner(Context context, String adUnitId) {
        super(adUnitId);
    }

    public void load(MMAdConfig config, BannerAdListener listener) {
        MMAdError error = config.getContainer() == null ? new MMAdError(-3, "no banner container") : loadError();
        MAIN.post(() -> {
            if (error != null) listener.onBannerAdLoadError(error);
            else listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(config.getContainer())));
        });
    }
}
