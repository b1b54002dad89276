package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.ReplayScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The player replays the last clip from the share tab: the video with its voice track, then back. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    @Test
    public void thumbnailReplaysTheClipWithItsVoiceTrackAndGoesBackWhenItCompletes() throws Exception {
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        ReplayScenario.Result r = ReplayScenario.run(game);

        assertTrue(r.video.complete && r.video.hasVoiceTrack());
        assertEquals(r.video.getVideoUri(), r.model.video_uri);
        assertEquals(r.video.getVoiceUri(), r.model.voice_uri);
        // the video and the voice track play side by side, each on its own MediaPlayer
        assertEquals(2, ReplayScenario.players.size());
        assertEquals(r.model.video_uri, r.sources.get(0));
        assertEquals(r.model.voice_uri, r.sources.get(1));
        assertEquals(State.STARTED, r.playingStates.get(0));
        assertEquals(State.STARTED, r.playingStates.get(1));
        // the video's end sends the screen back; the shorter voice track, done first, does not
        assertEquals(State.PLAYBACK_COMPLETED, r.statesAtBack.get(0));
        // At back, the video had played to within 20 ms of its duration.
        assertEquals(r.durations.get(0), r.positionsAtBack.get(0), 20);
        assertEquals(State.PLAYBACK_COMPLETED, r.statesAtBack.get(1));
        assertTrue(r.activity.isFinishing());
        assertTrue(r.activity.getBackPressed());
        // Closing the screen released both players.
        assertEquals(State.END, r.closedStates.get(0));
        assertEquals(State.END, r.closedStates.get(1));
    }
}
