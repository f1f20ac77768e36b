// Stand-in for Play Asset Delivery's pack location (the Play Store's delivery is not rebuilt).
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    public AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
