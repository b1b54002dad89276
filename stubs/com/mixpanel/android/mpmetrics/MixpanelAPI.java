package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Mixpanel's Android client class com.mixpanel.android.mpmetrics.MixpanelAPI
 * (com.mixpanel.android:mixpanel-android), which is served only as an AAR and cannot be put on the
 * main compile path here. It has only the members the SDK calls (NorratiaAnalytics:
 * getInstance(Context, String) and track(String, JSONObject)), plus getTrackedEvents() for tests.
 * Like the real client it keeps one instance per project token; tracked events are kept in memory,
 * in order, and nothing is sent over the network.
 */
public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final List<Event> trackedEvents = new ArrayList<Event>();

    /**
     * The context and token are not kept. Mixpanel's client uses them to store and send events,
     * while this stub only holds events in memory.
     */
    private MixpanelAPI(Context context, String token) {
    }

    /** Returns the one instance for this token, creating it on first use. */
    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI(context, token);
                instances.put(token, instance);
            }
            return instance;
        }
    }

    /**
     * Records an event. The properties are copied, so later changes by the caller do not change
     * the recorded event; null properties are recorded as an empty object.
     */
    public void track(String eventName, JSONObject properties) {
        JSONObject copy;
        try {
            copy = properties == null ? new JSONObject() : new JSONObject(properties.toString());
        } catch (JSONException e) {
            copy = new JSONObject();
        }
        synchronized (trackedEvents) {
            trackedEvents.add(new Event(eventName, copy));
        }
    }

    /** The events tracked on this instance so far, oldest first (a copy). */
    public List<Event> getTrackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<Event>(trackedEvents);
        }
    }

    /** One tracked event: its name and the properties it was sent with. */
    public static final class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }
}
