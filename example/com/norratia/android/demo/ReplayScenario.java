package com.norratia.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.core.Video;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.ReplayActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.util.NorratiaUtils;

/**
 * The player replays the last clip (-Ddemo.replay=true): the game records a clip with the voice
 * overlay on (the device's microphone), opens the share tab and the player taps the clip's
 * thumbnail, which starts ui.ReplayActivity. The replay screen plays the video with the voice
 * track on a second MediaPlayer and goes back when playback completes. The harness does the
 * system's part: it builds the started activity from its intent, gives the replay's TextureView
 * its SurfaceTexture (the hardware renderer does that when the view is first drawn; Robolectric
 * draws nothing), moves the clock on, and takes the screens through their lifecycle.
 */
public final class ReplayScenario {
    /** Every MediaPlayer made since trackPlayers(), in order. */
    public static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private ReplayScenario() {
    }

    /** What the scenario saw. */
    public static final class Result {
        public Video video;
        public ReplayVideoPlayerIntentModel model;
        public ReplayActivity activity;
        /** Each player's source (the intent's video or voice URI), length and state once playing. */
        public final List<String> sources = new ArrayList<String>();
        public final List<Integer> durations = new ArrayList<Integer>();
        public final List<ShadowMediaPlayer.State> playingStates = new ArrayList<ShadowMediaPlayer.State>();
        /** Each player's position and state when the screen went back, and after it closed. */
        public final List<Integer> positionsAtBack = new ArrayList<Integer>();
        public final List<ShadowMediaPlayer.State> statesAtBack = new ArrayList<ShadowMediaPlayer.State>();
        public final List<ShadowMediaPlayer.State> closedStates = new ArrayList<ShadowMediaPlayer.State>();
    }

    public static Result run(Activity game) throws Exception {
        Result result = new Result();
        result.video = recordWithVoice();
        if (result.video == null) {
            return result;
        }
        trackPlayers();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            ActivityController<NorratiaActivity> screens = openShareTab(game);
            Intent intent = tapThumbnail(screens.get());
            result.model = model(intent);
            System.out.println("replay: thumbnail tapped, started " + intent.getComponent().getClassName()
                    + " with serialized=" + intent.getStringExtra("serialized"));
            // the share screen goes to the background while the replay screen is up
            screens.pause().stop();

            ActivityController<ReplayActivity> replay = openReplay(intent);
            result.activity = replay.get();
            advanceUntil(() -> allIn(ShadowMediaPlayer.State.STARTED), 10000);
            for (MediaPlayer player : players) {
                String source = sourceOf(player, result.model);
                result.sources.add(source);
                result.durations.add(player.getDuration());
                result.playingStates.add(shadowOf(player).getState());
                System.out.println("replay: " + (source != null && source.equals(result.model.voice_uri) ? "voice" : "video")
                        + " player " + source + ", " + player.getDuration() + " ms, " + shadowOf(player).getState());
            }
            StringBuilder tree = new StringBuilder();
            ScreensScenario.dump(replay.get().getWindow().getDecorView().findViewById(android.R.id.content), "  ", tree);
            System.out.print("replay screen:\n" + tree);
            // play on until the screen goes back
            advanceUntil(() -> players.get(0).getCurrentPosition() >= 1100, 10000);
            System.out.println("replay: controls after a second: " + controls(replay.get()));
            advanceUntil(() -> replay.get().isFinishing(), 60000);
            System.out.println("replay: controls at the end: " + controls(replay.get()));
            StringBuilder states = new StringBuilder();
            for (MediaPlayer player : players) {
                result.positionsAtBack.add(player.getCurrentPosition());
                result.statesAtBack.add(shadowOf(player).getState());
                states.append(' ').append(shadowOf(player).getState()).append(" at ").append(player.getCurrentPosition()).append(" ms");
            }
            System.out.println("replay: back after playback, players" + states + "; back pressed="
                    + replay.get().getBackPressed() + ", finishing=" + replay.get().isFinishing());
            close(replay);
            for (MediaPlayer player : players) {
                result.closedStates.add(shadowOf(player).getState());
            }
            screens.restart().start().resume();
            ScreensScenario.settle(screens.get());
            System.out.println("replay: closed, players " + result.closedStates + "; back on the share tab: "
                    + ScreensScenario.where(screens.get()) + ", thumbnail shown="
                    + screens.get().findViewById(NorratiaUtils.getResourceId("id", "thumbnailButton")).isShown());
            screens.get().findViewById(NorratiaUtils.getResourceId("id", "tabbar_back")).performClick();
            ScreensScenario.close(screens);
            return result;
        } finally {
            gl.quit();
        }
    }

    /** The game records a clip with the voice overlay on; the device's player can then open its files. */
    public static Video recordWithVoice() throws Exception {
        DemoDevice.installMicrophone();
        Norratia.setVoiceOverlayEnabled(true);
        Norratia.setVoiceOverlayActivated(true);
        Video video = RecordScenario.run().video;
        if (video != null && video.getVideoUri() != null) {
            DemoDevice.addMedia(video.getVideoUri(), DemoDevice.mp4Millis(new File(video.getVideoPath())));
        }
        if (video != null && video.getVoiceUri() != null) {
            DemoDevice.addMedia(video.getVoiceUri(), DemoDevice.wavMillis(new File(video.getVoiceTrackPath())));
        }
        return video;
    }

    public static void trackPlayers() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** showView() after a clip opens the share tab (the game's GL thread must be drawing). */
    public static ActivityController<NorratiaActivity> openShareTab(Activity game) throws InterruptedException {
        Norratia.showView();
        return ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
    }

    /** Taps the clip's thumbnail and returns the intent the share screen started. */
    public static Intent tapThumbnail(NorratiaActivity share) {
        share.findViewById(NorratiaUtils.getResourceId("id", "thumbnailButton")).performClick();
        return shadowOf(share).getNextStartedActivity();
    }

    public static ReplayVideoPlayerIntentModel model(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra("serialized"), ReplayVideoPlayerIntentModel.class);
    }

    /** Builds the started replay screen and draws it once, which gives its TextureView a surface. */
    public static ActivityController<ReplayActivity> openReplay(Intent intent) {
        ActivityController<ReplayActivity> replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
        idle();
        giveSurface(replay.get());
        return replay;
    }

    /** After finish(), the system takes the activity down. */
    public static void close(ActivityController<ReplayActivity> replay) {
        replay.pause().stop().destroy();
        idle();
    }

    /**
     * Moves the device's clock on in 10 ms steps until the condition holds, for at most the given
     * time (under Robolectric the main looper's clock also moves while the views animate).
     */
    public static boolean advanceUntil(BooleanSupplier condition, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }

    /** Whether the players made since trackPlayers() that are not released are all in this state. */
    public static boolean allIn(ShadowMediaPlayer.State state) {
        boolean any = false;
        for (MediaPlayer player : players) {
            ShadowMediaPlayer.State s = shadowOf(player).getState();
            if (s != ShadowMediaPlayer.State.END) {
                if (s != state) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** The replay controls' times and progress bar (0-1000). */
    public static String controls(Activity replay) {
        return ((TextView) replay.findViewById(NorratiaUtils.getResourceId("id", "time_current"))).getText() + " / "
                + ((TextView) replay.findViewById(NorratiaUtils.getResourceId("id", "time"))).getText() + ", progress "
                + ((ProgressBar) replay.findViewById(NorratiaUtils.getResourceId("id", "mediacontroller_progress"))).getProgress();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The source a player was given: the intent's video or voice URI. */
    public static String sourceOf(MediaPlayer player, ReplayVideoPlayerIntentModel model) {
        DataSource source = shadowOf(player).getDataSource();
        if (source == null) {
            return null;
        }
        if (model.video_uri != null && source.equals(DataSource.toDataSource(model.video_uri))) {
            return model.video_uri;
        }
        if (model.voice_uri != null && source.equals(DataSource.toDataSource(model.voice_uri))) {
            return model.voice_uri;
        }
        return String.valueOf(source);
    }

    /** The renderer's part: the TextureView gets its SurfaceTexture and tells its listener. */
    public static void giveSurface(Activity activity) {
        TextureView view = find(activity.getWindow().getDecorView());
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        idle();
    }

    static TextureView find(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
