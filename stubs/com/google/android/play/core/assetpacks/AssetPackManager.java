// Stand-in for Play Asset Delivery's manager (the Play Store's delivery is not rebuilt): no pack is
// installed and, with no store to download from, a fetch fails and tells the listeners so.
package com.google.android.play.core.assetpacks;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public AssetPackLocation getPackLocation(String packName) {
        return null;
    }

    /**
     * Here every pack reads NOT_INSTALLED, whatever is on the device.
     */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Tasks.forResult(states(packNames, AssetPackStatus.NOT_INSTALLED));
    }

    /**
     * This stub never downloads: listeners hear FAILED at once on the caller's thread, and the
     * task fails.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        AssetPackStates states = states(packNames, AssetPackStatus.FAILED);
        for (AssetPackState state : states.packStates().values()) {
            for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
        }
        return Tasks.forException(new IllegalStateException("no store to download " + packNames));
    }

    public AssetPackStates cancel(List<String> packNames) {
        return states(packNames, AssetPackStatus.CANCELED);
    }

    private static AssetPackStates states(List<String> packNames, int status) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) states.put(name, new AssetPackState(status, 0, 0));
        return new AssetPackStates(states);
    }
}
