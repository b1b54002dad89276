package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.ui.NorratiaActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A Unity game: the facade finds UnityPlayer when it is loaded and forwards each callback the
 * game's own listener gets to the game's "NorratiaPrefab" object through UnitySendMessage.
 */
@RunWith(UnityGameRunner.class)
public class UnityListenerTest {
    @Test
    public void unityGetsTheEventsTheGamesListenerGets() throws Exception {
        WebApiScenario.start();
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        GameListener game = new GameListener();
        Norratia.addListener(game);
        // the facade registered its Unity listener and then forgot it, as its comment says
        assertFalse(Norratia.usingUnity());

        Norratia.showView();
        game.await("NorratiaViewDidNotAppear", 10000);
        RecordScenario.run();
        Thread gl = frames();
        Norratia.showWatchView();
        assertNotNull(game.await("NorratiaViewDidAppear", 10000));
        Intent started = null;
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Robolectric.buildActivity(NorratiaActivity.class, started).setup().pause().stop().destroy();
        gl.interrupt();
        Norratia.notifyVideoSharedTo("v1", "Twitter", true);
        Norratia.fatalError("the game's test of a fatal error");

        List<String> forwarded = new ArrayList<String>();
        for (String[] m : unityMessages()) {
            assertEquals("NorratiaPrefab", m[0]);
            forwarded.add(m[1]);
        }
        List<String> told = new ArrayList<String>();
        for (String e : game.events()) {
            told.add("_" + e.substring(0, e.indexOf('(')));
        }
        assertEquals(told, forwarded);
        List<String[]> m = unityMessages();
        JSONObject shared = new JSONObject(m.get(told.indexOf("_NorratiaVideoSharedTo"))[2]);
        assertEquals("v1 Twitter true", shared.getString("videoID") + " " + shared.getString("networkName") + " " + shared.getBoolean("success"));
        String thumbnail = game.await("NorratiaVideoThumbnailReadyAtFilePath", 0);
        assertEquals(thumbnail.substring(thumbnail.indexOf('(') + 1, thumbnail.length() - 1),
                new JSONObject(m.get(told.indexOf("_NorratiaVideoThumbnailReadyAtFilePath"))[2]).getString("url"));
        assertEquals("{\"isEnabled\":false}", m.get(m.size() - 1)[2]);
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> unityMessages() throws Exception {
        return (List<String[]>) Class.forName("com.unity3d.player.UnityPlayer").getMethod("messages").invoke(null);
    }

    /** The game's GL thread: the worker waits for a frame before it opens the screens. */
    static Thread frames() {
        Thread gl = new Thread(() -> {
            try {
                while (true) {
                    Norratia.beginDraw();
                    Norratia.endDraw();
                    Thread.sleep(16);
                }
            } catch (InterruptedException e) {
                // the game closes
            }
        });
        gl.start();
        return gl;
    }
}
