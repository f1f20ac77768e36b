// Stand-in for the card ad library (an ad service, not rebuilt): it keeps its debug switch and the
// variables it is given, and has no card to show.
package com.ixtafen.ad.card;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IxtafenAdCard {
    public static volatile boolean debug;
    public static final Map<String, String> globalVariables = new ConcurrentHashMap<>();

    public static void initYFDataAgent() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void setGlobalVariable(String key, String value) {
        if (value == null) globalVariables.remove(key);
        else globalVariables.put(key, value);
    }

    public static boolean hasAd(Context context) {
        return false;
    }

    public static void show(Activity activity) {
    }
}
