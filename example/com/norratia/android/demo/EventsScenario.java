package com.norratia.android.demo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaListener;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the SDK tells the game and its web API about the session. listen() adds the game's
 * listener right after init, so every later callback is printed. report() prints what the
 * analytics side of the web API stand-in received: the event counts (posted as "trackevent" when
 * an upload is due: at the first event, then at the first event 12 hours after the last upload),
 * the device's codec info (once, at init) and the ids of shared videos; and the counts the SDK
 * keeps for its next upload. crash() (-Ddemo.crash=true) has a faulty listener of the game throw
 * inside a callback the SDK's recording worker makes: the worker's handler catches the error and
 * the SDK turns itself off and tells the game.
 */
public final class EventsScenario {
    /** The AnalyticsManager event types, by the preference key each count is kept under. */
    static final String[] COUNTS = { "RECORDING_EVENT_V2", "UI_OPEN_EVENT_V2", "REPLAY_EVENT_V2", "SHARE_EVENT_V2",
            "VIDEO_VIEW_EVENT_V2", "APP_LAUNCH_EVENT_V2", "FACEBOOK_SHARE_EVENT_V2", "TWITTER_SHARE_EVENT_V2" };

    public static final GameListener listener = new GameListener();

    private EventsScenario() {
    }

    public static void listen() {
        Norratia.addListener(listener);
    }

    public static void play() throws Exception {
        report();
        if (Boolean.getBoolean("demo.crash")) {
            crash();
        }
    }

    public static void report() throws Exception {
        for (JsonObject body : WebApiScenario.server.events("trackevent")) {
            System.out.println("analytics: trackevent from " + body.getAsJsonObject("app_id").get("value").getAsString()
                    + " on " + body.getAsJsonObject("device_info").getAsJsonObject("android").get("device").getAsString()
                    + " (device " + body.get("app_device_id").getAsString() + ") at " + body.get("device_time") + ":");
            for (JsonElement bin : body.getAsJsonArray("event")) {
                JsonObject b = bin.getAsJsonObject();
                System.out.println("  " + b.get("name").getAsString() + " = " + b.get("count") + " in the hour from " + b.get("bin_start"));
            }
        }
        for (String kind : new String[] { "codecinfo", "videocodecinfo" }) {
            for (JsonObject body : WebApiScenario.server.events(kind)) {
                System.out.println("analytics: " + kind + " " + body);
            }
        }
        SharedPreferences prefs = Norratia.getSharedPreferences();
        StringBuilder pending = new StringBuilder();
        for (String key : COUNTS) {
            JSONObject counter = new JSONObject(prefs.getString(key, "{}"));
            JSONArray bins = counter.optJSONArray("bins");
            int count = 0;
            for (int i = 0; bins != null && i < bins.length(); i++) {
                count += bins.getJSONObject(i).getInt("count");
            }
            if (count > 0) {
                pending.append(pending.length() > 0 ? ", " : "").append(counter.getString("name")).append(" = ").append(count);
            }
        }
        long due = prefs.getLong("lastDataUpload", 0) + 43200;
        System.out.println("analytics: counted for the next upload (due with the first event after " + new java.util.Date(due * 1000) + "): "
                + (pending.length() > 0 ? pending : "nothing"));
    }

    public static void crash() throws Exception {
        NorratiaListener faulty = new GameListener() {
            @Override
            protected void event(String name, Object... args) {
                if (name.startsWith("NorratiaView")) {
                    throw new IllegalStateException("the game's listener failed in " + name);
                }
            }
        };
        Norratia.addListener(faulty);
        // the worker answers showView() with NorratiaViewDidAppear or NorratiaViewDidNotAppear, on its own thread
        Norratia.showView();
        String told = listener.await("NorratiaIsEnabledChanged", 10000);
        System.out.println("crash in the worker: the game was told " + told + ", Norratia.isEnabled() = " + Norratia.isEnabled());
        Norratia.startRecording();
        System.out.println("startRecording() after the crash: isRecording() = " + Norratia.isRecording());
    }
}
