package com.norratia.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaListener;
import com.norratia.android.UploadService;
import com.norratia.android.ui.NorratiaActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.util.NorratiaUtils;

/**
 * What the SDK tells the game and its web API about the session. listen() adds the game's
 * listener right after init, so every later callback is printed. share() has the player share
 * the recorded clip from the share tab, which uploads it. report() prints what the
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
    /**
     * The upload services the SDK started. The system keeps a started service alive; the SDK's
     * upload task holds it only weakly.
     */
    public static final java.util.List<ServiceController<UploadService>> uploads = new java.util.ArrayList<ServiceController<UploadService>>();

    private EventsScenario() {
    }

    public static void listen() {
        Norratia.addListener(listener);
    }

    public static void play(Activity game) throws Exception {
        share(game);
        report();
        if (Boolean.getBoolean("demo.crash")) {
            crash();
        }
    }

    /** The player opens the share tab on the recorded clip, taps Share, and closes the tab when the upload is done. */
    public static void share(Activity game) throws Exception {
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            Norratia.showView();
            ActivityController<NorratiaActivity> screens = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
            tapShare(screens.get());
            System.out.println("share: the upload " + (listener.await("NorratiaVideoFinishedUploading", 120000) == null ? "did not finish" : "finished"));
            ScreensScenario.close(screens);
        } finally {
            gl.quit();
        }
    }

    /**
     * Taps Share on the share tab and starts the upload service the SDK asks for, as the system
     * would (under Robolectric startService only records the intent).
     */
    public static void tapShare(NorratiaActivity screens) throws InterruptedException {
        screens.findViewById(NorratiaUtils.getResourceId("id", "share")).performClick();
        ScreensScenario.settle(screens);
        Intent upload = null;
        for (long end = System.currentTimeMillis() + 10000; upload == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ScreensScenario.settle(screens);
            upload = shadowOf(screens.getApplication()).getNextStartedService();
        }
        uploads.add(Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1));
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
