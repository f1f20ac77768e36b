// Stand-in for Firebase Analytics (not served): it keeps the events, user properties and default
// event parameters it is given, so that a run or a test can show them. Nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    /** An event as logged: its name and its parameters, the default event parameters included. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static final Map<String, String> userProperties = new ConcurrentHashMap<>();

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private final Bundle defaultParameters = new Bundle();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle all = new Bundle(defaultParameters);
        if (params != null) all.putAll(params);
        events.add(new Event(name, all));
    }

    /** A null value removes the property. */
    public void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }

    /** The given parameters replace the defaults held before. */
    public void setDefaultEventParameters(Bundle parameters) {
        defaultParameters.clear();
        if (parameters != null) defaultParameters.putAll(parameters);
    }
}
