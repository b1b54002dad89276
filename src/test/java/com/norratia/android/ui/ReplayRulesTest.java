package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ToggleButton;

import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ReplayScenario;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import app.util.NorratiaUtils;

/**
 * The replay's rules: the share screen's voice toggle decides whether the voice track plays;
 * back leaves at once; a replay sent to the background comes back paused at its place and plays
 * on in step; a player error ends the replay.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayRulesTest {
    @Test
    public void voiceToggleBackBackgroundAndPlayerError() throws Exception {
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        Video video = ReplayScenario.recordWithVoice();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        NorratiaActivity share = ReplayScenario.openShareTab(game).get();
        gl.quit();

        // voice toggle off: only the video plays; back leaves at once
        ToggleButton voice = (ToggleButton) share.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlayToggle"));
        // The toggle starts on, so one click turns the voice off.
        assertTrue(voice.isShown() && voice.isChecked());
        voice.performClick();
        Intent intent = ReplayScenario.tapThumbnail(share);
        // With the voice off, the intent carries no voice uri, which leaves a single player.
        assertNull(ReplayScenario.model(intent).voice_uri);
        // A fresh player list before each replay makes index 0 that replay's video.
        ReplayScenario.trackPlayers();
        ActivityController<ReplayActivity> alone = ReplayScenario.openReplay(intent);
        assertTrue(ReplayScenario.advanceUntil(() -> ReplayScenario.allIn(State.STARTED), 10000));
        assertEquals(1, ReplayScenario.players.size());
        alone.get().onBackPressed();
        assertTrue(alone.get().isFinishing() && alone.get().getBackPressed());
        ReplayScenario.close(alone);
        assertEquals(State.END, shadowOf(ReplayScenario.players.get(0)).getState());

        // voice toggle on: backgrounded after a second, the replay comes back paused at that place
        voice.performClick();
        intent = ReplayScenario.tapThumbnail(share);
        ReplayVideoPlayerIntentModel model = ReplayScenario.model(intent);
        assertEquals(video.getVoiceUri(), model.voice_uri);
        ReplayScenario.trackPlayers();
        ActivityController<ReplayActivity> replay = ReplayScenario.openReplay(intent);
        assertTrue(ReplayScenario.advanceUntil(() -> ReplayScenario.allIn(State.STARTED), 10000));
        // A condition that never holds just lets 1000 ms of playback pass.
        ReplayScenario.advanceUntil(() -> false, 1000);
        int position = ReplayScenario.players.get(0).getCurrentPosition();
        // Pause and stop send the replay to the background.
        replay.pause().stop();
        // a voice track that fails half a second later
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(
                ReplayScenario.players.get(1).getDuration(), 50);
        // The error fires 500 ms past the saved place: paused at 1000 ms, the error comes at 1500
        // ms.
        failing.scheduleErrorAtOffset(position + 500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Registered before the restart, so the voice player created then picks it up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.voice_uri), failing);
        replay.restart().start().resume();
        assertTrue(ReplayScenario.advanceUntil(() -> ReplayScenario.allIn(State.PREPARED), 10000));
        // Coming back created a new video and voice player, at 2 and 3 after the first two.
        assertEquals(4, ReplayScenario.players.size());
        MediaPlayer video2 = ReplayScenario.players.get(2);
        MediaPlayer voice2 = ReplayScenario.players.get(3);
        assertEquals(position, video2.getCurrentPosition());
        assertFalse(video2.isPlaying());
        // play: both players go on from there in step
        replay.get().findViewById(NorratiaUtils.getResourceId("id", "pauseButton")).performClick();
        assertTrue(ReplayScenario.advanceUntil(() -> ReplayScenario.allIn(State.STARTED), 1000));
        ReplayScenario.advanceUntil(() -> false, 200);
        // The two positions must agree within 50 ms.
        assertEquals(video2.getCurrentPosition(), voice2.getCurrentPosition(), 50);
        // the voice track's error ends the replay before the video's end
        assertTrue(ReplayScenario.advanceUntil(() -> replay.get().isFinishing(), 2000));
        // The error ended the replay, not the video's completion.
        assertTrue(video2.getCurrentPosition() < video2.getDuration());
        assertEquals(State.ERROR, shadowOf(voice2).getState());
    }
}
