package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.ui.NorratiaActivity;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK counts its events and posts the counts to the analytics API at the first event 12 hours
 * after its last upload (AnalyticsManager). Here the game's last session uploaded 12 hours less
 * WAIT seconds ago, so the counts of this session go out with the first event after WAIT seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final long WAIT = 30;

    @Test
    public void theSessionsEventsAreSentWhenTheUploadIsDue() throws Exception {
        long lastUpload = System.currentTimeMillis() / 1000 - 43200 + WAIT;
        RuntimeEnvironment.getApplication().getSharedPreferences("norratiaPreferences", Context.MODE_PRIVATE)
                .edit().putLong("lastDataUpload", lastUpload).commit();
        WebApiScenario.start();
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        GameListener game = new GameListener();
        Norratia.addListener(game);

        // the player records a clip and opens the SDK's screens
        RecordScenario.run();
        Thread gl = UnityListenerTest.frames();
        Norratia.showWatchView();
        Intent started = null;
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Robolectric.buildActivity(NorratiaActivity.class, started).setup().pause().stop().destroy();
        gl.interrupt();
        assertEquals("codec info once, at init; no counts yet", "[{\"device_id\":\"robolectric\"}] []",
                WebApiScenario.server.events("codecinfo") + " " + WebApiScenario.server.events("trackevent"));

        System.out.println("session took " + (System.currentTimeMillis() / 1000 - lastUpload - 43200 + WAIT) + " s");
        // the upload is due: the next event sends everything counted
        Thread.sleep(Math.max(0, (lastUpload + 43200 + 1) * 1000 - System.currentTimeMillis()));
        Norratia.notifyVideoSharedTo("v1", "Facebook", true);
        JsonObject sent = await("trackevent", 1);
        assertEquals("demo-key", sent.getAsJsonObject("app_id").get("value").getAsString());
        assertEquals("robolectric", sent.getAsJsonObject("device_info").getAsJsonObject("android").get("device").getAsString());
        assertEquals(Norratia.getSharedPreferences().getString("uuid", null), sent.get("app_device_id").getAsString());
        assertEquals("1.6.5", sent.get("client_version").getAsString());
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (JsonElement e : sent.getAsJsonArray("event")) {
            JsonObject bin = e.getAsJsonObject();
            assertNotNull(bin.get("grouping_id"));
            assertTrue(bin.get("bin_start").getAsLong() % 3600 == 0);
            counts.put(bin.get("name").getAsString(), bin.get("count").getAsInt());
        }
        assertEquals("{FACEBOOK_SHARE_SUCCEEDED_COUNT=1, LAUNCH_COUNT=1, RECORDING_COUNT=1, UI_OPEN_COUNT=1}", counts.toString());

        // the counts start over and the next upload waits another 12 hours
        Norratia.notifyVideoSharedTo("v1", "Twitter", true);
        Thread.sleep(1000);
        assertEquals(1, WebApiScenario.server.events("trackevent").size());
    }

    private static JsonObject await(String kind, int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; WebApiScenario.server.events(kind).size() < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return WebApiScenario.server.events(kind).get(n - 1);
    }
}
