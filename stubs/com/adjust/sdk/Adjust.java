// Stand-in for the Adjust SDK (not served): it keeps the events it is given, in order, so that a
// run or a test can show them, and follows the activity lifecycle it is told of. Nothing is sent
// anywhere: with no attribution server, every install is organic, and the device id (adid) is made
// here when the SDK starts; callers asking for either before then are answered at start.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public interface OnAdidReadListener {
        void onAdidRead(String adid);
    }

    public interface OnAttributionReadListener {
        void onAttributionRead(AdjustAttribution attribution);
    }

    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static volatile boolean resumed;
    private static volatile AdjustConfig config;
    private static volatile String adid;
    private static volatile AdjustAttribution attribution;
    private static final List<Runnable> waiting = new ArrayList<>();

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        List<Runnable> ready;
        synchronized (waiting) {
            if (config != null) return;
            config = adjustConfig;
            adid = UUID.randomUUID().toString().replace("-", "");
            attribution = new AdjustAttribution("Organic", "Organic");
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (adjustConfig.attributionChangedListener != null) {
            main.post(() -> adjustConfig.attributionChangedListener.onAttributionChanged(attribution));
        }
        for (Runnable task : ready) main.post(task);
    }

    public static void getAdid(OnAdidReadListener listener) {
        whenStarted(() -> listener.onAdidRead(adid));
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        whenStarted(() -> listener.onAttributionRead(attribution));
    }

    private static void whenStarted(Runnable task) {
        synchronized (waiting) {
            if (config == null) {
                waiting.add(task);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
