// Stand-in for Umeng's analytics SDK (not served): it keeps the events it is given, in order, so
// that a run or a test can show them, and the page (activity) sessions it is told of. Nothing is
// sent anywhere.
package com.umeng.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {
    /** An event as it was given: its name and its parameters (null for a plain event). */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return params == null ? name : name + " " + params;
        }
    }

    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static volatile Context resumed;

    public static void onEvent(Context context, String eventId) {
        events.add(new Event(eventId, null));
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        events.add(new Event(eventId, map));
    }

    public static void onResume(Context context) {
        resumed = context;
    }

    public static void onPause(Context context) {
        if (resumed == context) resumed = null;
    }
}
