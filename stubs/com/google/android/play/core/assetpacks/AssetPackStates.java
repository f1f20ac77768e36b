// Stand-in for Play Asset Delivery's pack states (the Play Store's delivery is not rebuilt).
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    public AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
