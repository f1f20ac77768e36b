// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): a loaded banner. Shown, it puts
// a placeholder banner (a blue block with the word AD; a click on it is the ad's click) into its
// container.
package com.xiaomi.ad.mediation.bannermimo;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdLoader;

public class MMBannerAd {
    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int code, String message);
    }

    private final ViewGroup container;
    private View view;

    MMBannerAd(ViewGroup container) {
        this.container = container;
    }

    public void show(AdBannerActionListener listener) {
        if (view != null) {
            listener.onAdRenderFail(-2, "banner destroyed or already shown");
            return;
        }
        view = MMAdLoader.placeholder(container, "AD", 0xFF1E5AA8, v -> listener.onAdClicked());
        listener.onAdShow();
    }

    public void destroy() {
        if (view != null && view.getParent() == container) container.removeView(view);
    }
}
