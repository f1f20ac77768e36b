// Stand-in for Play Asset Delivery (the Play Store's delivery is not rebuilt): one manager an app.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) instance = new AssetPackManager();
        return instance;
    }
}
