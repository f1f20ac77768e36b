// Stand-in for the Adjust SDK (not served): it keeps the events it is given, in order, so that a
// run or a test can show them. Nothing is sent anywhere.
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }
}
