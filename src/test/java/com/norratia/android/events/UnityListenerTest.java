/*
 * Registers the game's listener under the Unity runner, then takes it through the view, a
 * recording, a share, a share notification and a fatal error. Afterwards it reads back every
 * UnitySendMessage call that UnityPlayer kept and checks that they match the listener's callbacks
 * one for one and in order. It also checks that their JSON payloads carry the same values.
 */
package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.EventsScenario;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.WebApiScenario;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * A Unity game: the facade finds UnityPlayer when it is loaded and forwards each callback the
 * game's own listener gets to the game's "NorratiaPrefab" object through UnitySendMessage.
 */
@RunWith(UnityGameRunner.class)
public class UnityListenerTest {
    @Test
    public void unityGetsTheEventsTheGamesListenerGets() throws Exception {
        WebApiScenario.start();
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        GameListener listener = EventsScenario.listener;
        Norratia.addListener(listener);
        // the facade registered its Unity listener and keeps it
        assertTrue(Norratia.usingUnity());

        Norratia.showView();
        listener.await("NorratiaViewDidNotAppear", 10000);
        RecordScenario.run();
        EventsScenario.share(game);
        Norratia.notifyVideoSharedTo("v1", "Twitter", true);
        Norratia.fatalError("the game's test of a fatal error");

        // Each message is an array of object name, method name and payload string.
        List<String> forwarded = new ArrayList<String>();
        for (String[] m : unityMessages()) {
            assertEquals("NorratiaPrefab", m[0]);
            forwarded.add(m[1]);
        }
        // A callback recorded as NorratiaVideoFinishedUploading(v1, true) becomes
        // _NorratiaVideoFinishedUploading, the method name that Unity is sent.
        List<String> told = new ArrayList<String>();
        for (String e : listener.events()) {
            told.add("_" + e.substring(0, e.indexOf('(')));
        }
        assertEquals(told, forwarded);
        // A LinkedHashSet drops repeats, such as several progress callbacks, but keeps the order
        // in which each name first appeared.
        assertEquals("[_NorratiaViewDidNotAppear, _NorratiaVideoThumbnailReadyAtFilePath, _NorratiaViewDidAppear, "
                + "_NorratiaVideoWillBeginUploading, _NorratiaVideoUploadProgressed, _NorratiaVideoFinishedUploading, _NorratiaViewDidDisappear, "
                + "_NorratiaVideoSharedTo, _NorratiaVideoSharedToTwitter, _NorratiaIsEnabledChanged]", new LinkedHashSet<String>(told).toString());
        List<String[]> m = unityMessages();
        // Since the two lists are equal, a name's index in told is also its message's index in m.
        JSONObject shared = new JSONObject(m.get(told.indexOf("_NorratiaVideoSharedTo"))[2]);
        assertEquals("v1 Twitter true", shared.getString("videoID") + " " + shared.getString("networkName") + " " + shared.getBoolean("success"));
        JSONObject finished = new JSONObject(m.get(told.indexOf("_NorratiaVideoFinishedUploading"))[2]);
        assertEquals("v1 true", finished.getString("videoID") + " " + finished.getBoolean("success"));
        // A zero wait returns the callback already received; the text between its parentheses is
        // the path that the payload's url must match.
        String thumbnail = listener.await("NorratiaVideoThumbnailReadyAtFilePath", 0);
        assertEquals(thumbnail.substring(thumbnail.indexOf('(') + 1, thumbnail.length() - 1),
                new JSONObject(m.get(told.indexOf("_NorratiaVideoThumbnailReadyAtFilePath"))[2]).getString("url"));
        // The last message is the fatal error's enabled change, with isEnabled false.
        assertEquals("{\"isEnabled\":false}", m.get(m.size() - 1)[2]);
    }

    /**
     * UnityPlayer is looked up by name at run time, so this class compiles without it; the cast of
     * the result of messages() is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<String[]> unityMessages() throws Exception {
        return (List<String[]>) Class.forName("com.unity3d.player.UnityPlayer").getMethod("messages").invoke(null);
    }
}
