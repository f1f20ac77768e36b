// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): what a load asks for, and the
// container and activity an ad is shown in.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    ViewGroup container;
    Activity activity;

    public void setRewardVideoActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getRewardVideoActivity() {
        return activity;
    }

    public void setInsertActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBannerActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBannerContainer(ViewGroup container) {
        this.container = container;
    }

    public void setTemplateContainer(ViewGroup container) {
        this.container = container;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
