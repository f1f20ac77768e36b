// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): loads template (native) ads into
// the container that the load config names.
package com.xiaomi.ad.mediation.template;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdLoader;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate extends MMAdLoader {
    public interface TemplateAdListener {
        void onTemplateAdLoadError(MMAdError error);

        void onTemplateAdLoaded(List<MMTemplateAd> ads);
    }

    public MMAdTemplate(Context context, String adUnitId) {
        super(adUnitId);
    }

    public void load(MMAdConfig config, TemplateAdListener listener) {
        MMAdError error = config.getContainer() == null ? new MMAdError(-3, "no template container") : loadError();
        MAIN.post(() -> {
            if (error != null) listener.onTemplateAdLoadError(error);
            else listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(config.getContainer())));
        });
    }
}
