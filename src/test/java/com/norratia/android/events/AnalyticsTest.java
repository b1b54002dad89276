/*
 * Plants a last-upload time before init, records a clip, opens the SDK's screens and shares the
 * clip, then reads the bodies the web API server received, kind by kind. Only codec info is posted
 * before the due time. The share after it carries one hourly bin per counted event, and an event
 * right after that upload posts no second batch.
 */
package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.EventsScenario;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.ui.NorratiaActivity;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK counts its events and posts the counts to the analytics API at the first event 12 hours
 * after its last upload (AnalyticsManager). Here the game's last session uploaded 12 hours less
 * WAIT seconds ago, so the counts of this record-share session go out with the share.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Seconds from now until the upload falls due; the test sleeps through them before the share.
     */
    private static final long WAIT = 30;

    @Test
    public void theCountsOfARecordShareSessionAreSentWhenTheUploadIsDue() throws Exception {
        // Twelve hours less WAIT back from now: at now = 100000 s this gives 100000 - 43200 + 30 =
        // 56830, so the upload is due at 100030, thirty seconds on.
        long lastUpload = System.currentTimeMillis() / 1000 - 43200 + WAIT;
        // Written straight into the SDK's preferences before the activity starts, so init reads it
        // as the previous session's upload.
        RuntimeEnvironment.getApplication().getSharedPreferences("norratiaPreferences", Context.MODE_PRIVATE)
                .edit().putLong("lastDataUpload", lastUpload).commit();
        WebApiScenario.start();
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        Norratia.addListener(EventsScenario.listener);
        RecordScenario.run();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        Norratia.showView();
        ActivityController<NorratiaActivity> screens = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
        // events(kind) gives the bodies posted so far under one kind; the two lists are joined
        // with a space so one comparison covers both.
        assertEquals("codec info once, at init; no counts yet", "[{\"device_id\":\"robolectric\"}] []",
                WebApiScenario.server.events("codecinfo") + " " + WebApiScenario.server.events("trackevent"));

        // the upload is due when the player shares the clip
        Thread.sleep(Math.max(0, (lastUpload + 43200 + 1) * 1000 - System.currentTimeMillis()));
        EventsScenario.tapShare(screens.get());
        String uploaded = EventsScenario.listener.await("NorratiaVideoFinishedUploading", 60000);
        gl.quit();
        assertEquals("NorratiaVideoFinishedUploading(v1, true)", uploaded);
        assertEquals("{\"codec_name\":\"v1\",\"device_id\":\"robolectric\"}", await("videocodecinfo", 1).toString());
        JsonObject sent = await("trackevent", 1);
        assertEquals("demo-key", sent.getAsJsonObject("app_id").get("value").getAsString());
        assertEquals("robolectric", sent.getAsJsonObject("device_info").getAsJsonObject("android").get("device").getAsString());
        assertEquals(Norratia.getSharedPreferences().getString("uuid", null), sent.get("app_device_id").getAsString());
        assertEquals("1.6.5", sent.get("client_version").getAsString());
        // A TreeMap sorts the names, so the comparison below does not depend on the order of the
        // bins in the body.
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (JsonElement e : sent.getAsJsonArray("event")) {
            JsonObject bin = e.getAsJsonObject();
            assertNotNull(bin.get("grouping_id"));
            // Each bin starts on a whole hour: its start in seconds divides by 3600.
            assertTrue(bin.get("bin_start").getAsLong() % 3600 == 0);
            counts.put(bin.get("name").getAsString(), bin.get("count").getAsInt());
        }
        assertEquals("{LAUNCH_COUNT=1, NORRATIA_VIDEO_UPLOAD_SUCCEEDED_COUNT=1, RECORDING_COUNT=1, UI_OPEN_COUNT=1}", counts.toString());

        // the counts start over and the next upload waits another 12 hours
        ScreensScenario.close(screens);
        // An event right after the upload: with the upload time just reset, it must not post a
        // second batch within the following second.
        Norratia.notifyVideoSharedTo("v1", "Twitter", true);
        Thread.sleep(1000);
        assertEquals(1, WebApiScenario.server.events("trackevent").size());
    }

    /**
     * Polls every 20 ms for up to 20 s until n bodies of that kind have arrived, then returns the
     * nth, at index n - 1; if time runs out first, that get fails instead.
     */
    private static JsonObject await(String kind, int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; WebApiScenario.server.events(kind).size() < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return WebApiScenario.server.events(kind).get(n - 1);
    }
}
