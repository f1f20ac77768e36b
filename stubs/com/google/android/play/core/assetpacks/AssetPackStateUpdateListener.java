// Stand-in for Play Asset Delivery's state listener (the Play Store's delivery is not rebuilt).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
