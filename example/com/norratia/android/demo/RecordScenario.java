package com.norratia.android.demo;

import android.graphics.Bitmap;

import com.norratia.android.NativeAudioSource;
import com.norratia.android.Norratia;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.core.LocalVideoNotifier;
import com.norratia.android.core.Video;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.android.controller.ActivityController;

/**
 * The game records a clip: its GL thread draws 30 frames a second with game audio, and the game
 * starts recording, lets 60 frames go by, pauses, resumes for 30 more, takes a screenshot, tags
 * the video and stops. The SDK then finishes the clip on its worker thread (the GL thread keeps
 * drawing, as a game does), and the scenario prints what it made.
 */
public final class RecordScenario {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    /** The scene's colour after the pause (before it, DemoGlThread's start colour). */
    public static final int RESUMED_COLOR = 0xff33cc33;

    private RecordScenario() {
    }

    /** Waits for the SDK's word that the finished video is ready, or could not be completed. */
    public static final class ClipWatcher implements VideoStatusListener {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile Video video;
        public volatile boolean ready;

        public ClipWatcher() {
            LocalVideoNotifier.addListener(this);
        }

        public Video await(long seconds) throws InterruptedException {
            done.await(seconds, TimeUnit.SECONDS);
            LocalVideoNotifier.removeListener(this);
            return video;
        }

        @Override public void localVideoReady(Video video) { this.video = video; ready = true; done.countDown(); }
        @Override public void localVideoFailed(Video video) { this.video = video; done.countDown(); }
        @Override public void receivedVideoId(String localId, String serverId) { }
        @Override public void videoUploadStarted(String localId) { }
        @Override public void videoUploadFinished(String localId) { }
        @Override public void voiceUploadStarted(String localId) { }
        @Override public void voiceUploadFinished(String localId) { }
        @Override public void uploadStarted(String localId, int retryCount) { }
        @Override public void uploadProgressed(String localId, float progress) { }
        @Override public void uploadFinished(String localId) { }
        @Override public void uploaderDone(String localId, boolean success) { }
        @Override public void shareTo(List<ShareModel> shares, String localId, String serverId) { }
    }

    /** What the scenario saw. */
    public static final class Result {
        public boolean recordingBefore;
        public boolean recordingAfter;
        public boolean pausedWhilePaused;
        public Video videoAfterStrayStop;
        public Bitmap screenshot;
        public Video video;
        public boolean ready;
        /** Wall time from startRecording to stopRecording, and of the pause, in seconds. */
        public double recordedSeconds;
        public double pausedSeconds;
    }

    public static Result run() throws Exception {
        Result result = new Result();
        DemoDevice.installEncoders();
        Norratia.setAudioSource(new NativeAudioSource(DemoGlThread.SAMPLE_RATE, 2));
        DemoGlThread gl = new DemoGlThread(WIDTH, HEIGHT);
        gl.start();
        try {
            gl.awaitFrames(5);
            Norratia.stopRecording();
            result.videoAfterStrayStop = Norratia.getVideoToShare();
            System.out.println("stopRecording() with no recording: ignored, isRecording() = "
                    + Norratia.isRecording() + ", getVideoToShare() = " + result.videoAfterStrayStop);

            result.recordingBefore = Norratia.isRecording();
            System.out.println("isRecording() before startRecording = " + result.recordingBefore);
            ClipWatcher watcher = new ClipWatcher();
            long started = System.nanoTime();
            Norratia.startRecording();
            if (!Norratia.isRecording()) {
                System.out.println("recording did not start (the SDK is disabled)");
                return result;
            }
            gl.awaitFrames(60);
            Norratia.setDeveloperMetadata(Norratia.MetadataType.LIST, "Items", "sword,shield");
            Norratia.setLevelAndScore("Forest Temple", 1200);
            Norratia.pauseRecording();
            long paused = System.nanoTime();
            result.pausedWhilePaused = Norratia.isPaused();
            System.out.println("after 60 frames: pauseRecording(), isPaused() = " + result.pausedWhilePaused);
            gl.awaitFrames(15);
            gl.setSceneColor(RESUMED_COLOR);
            Norratia.resumeRecording();
            result.pausedSeconds = (System.nanoTime() - paused) / 1E9;
            gl.awaitFrames(30);
            result.screenshot = Norratia.getScreenshot();
            Norratia.stopRecording();
            result.recordedSeconds = (System.nanoTime() - started) / 1E9;
            result.recordingAfter = Norratia.isRecording();
            System.out.println("after 30 more frames: stopRecording(), isRecording() = " + result.recordingAfter);
            System.out.println("getScreenshot() = " + (result.screenshot == null ? "null"
                    : result.screenshot.getWidth() + "x" + result.screenshot.getHeight()));

            result.video = watcher.await(60);
            result.ready = watcher.ready;
            Video video = result.video;
            if (video == null) {
                System.out.println("the SDK did not finish the clip");
                return result;
            }
            File clip = new File(video.getVideoPath());
            System.out.println("clip " + (watcher.ready ? "ready" : "failed") + ": " + clip.getPath());
            System.out.println("clip size = " + clip.length() + " bytes, segments = " + video.clipCount
                    + ", duration = " + video.duration + " s, complete = " + video.complete);
            System.out.println("frames encoded = " + DemoDevice.videoFrames.get() + ", audio buffers encoded = "
                    + DemoDevice.audioBuffers.get());
            for (VideoMetadataModel m : video.metadata) {
                System.out.println("metadata: " + m);
            }
            return result;
        } finally {
            gl.quit();
        }
    }

    /**
     * The game goes to the background during a paused recording and comes back: the SDK closes the
     * clip on the pause and appends a new one, paused, on the resume (on its worker thread, done
     * 10 frames later). The game resumes recording for 30 frames and stops, and the SDK merges the
     * two clips into the video.
     */
    public static Video runSavedAndRestored(ActivityController<DemoGameActivity> game) throws Exception {
        DemoDevice.installEncoders();
        Norratia.setAudioSource(new NativeAudioSource(DemoGlThread.SAMPLE_RATE, 2));
        DemoGlThread gl = new DemoGlThread(WIDTH, HEIGHT);
        gl.start();
        try {
            ClipWatcher watcher = new ClipWatcher();
            Norratia.startRecording();
            if (!Norratia.isRecording()) {
                return null;
            }
            gl.awaitFrames(30);
            Norratia.pauseRecording();
            game.pause();
            game.resume();
            gl.awaitFrames(10);
            System.out.println("recording 30 frames, paused, game to the background and back: isPaused() = "
                    + Norratia.isPaused() + ", clips = " + Norratia.getCurrentVideo().clipCount);
            Norratia.resumeRecording();
            gl.awaitFrames(30);
            Norratia.stopRecording();
            Video video = watcher.await(60);
            if (video == null) {
                System.out.println("the SDK did not finish the video");
                return null;
            }
            System.out.println("after 30 more frames, stopRecording(): video " + (watcher.ready ? "ready" : "failed")
                    + ", segments = " + video.clipCount + ", merged into " + new File(video.getVideoPath()).length()
                    + " bytes, duration = " + video.duration + " s, complete = " + video.complete);
            return video;
        } finally {
            gl.quit();
        }
    }
}
