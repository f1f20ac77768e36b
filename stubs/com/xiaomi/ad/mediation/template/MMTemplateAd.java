// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): a loaded template ad. Shown, it
// puts a placeholder native ad (a green block with the words NATIVE AD; a click on it is the ad's
// click) into its container.
package com.xiaomi.ad.mediation.template;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdLoader;

public class MMTemplateAd {
    public interface TemplateAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);
    }

    private final ViewGroup container;
    private View view;
    private boolean destroyed;

    MMTemplateAd(ViewGroup container) {
        this.container = container;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        if (destroyed || view != null) {
            listener.onError(new MMAdError(-2, "template destroyed or already shown"));
            return;
        }
        view = MMAdLoader.placeholder(container, "NATIVE AD", 0xFF2E7D32, v -> listener.onAdClicked());
        listener.onAdLoaded();
        listener.onAdShow();
    }

    public void destroy() {
        destroyed = true;
        if (view != null && view.getParent() == container) container.removeView(view);
    }
}
