package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoDevice;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The game's activity goes to the background during a paused recording and comes back: the SDK
 * saves the state and closes the clip, then appends a new clip to the same video, paused again.
 * On stop the SDK merges the two clips (MP4 files from the device muxer stand-in) into the video,
 * and the voice overlay's two microphone clips into its voice track.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreRecordingTest {
    @Test
    public void backgroundingClosesTheClipAndForegroundingAppendsAPausedOneThatStopMerges() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the bytes last in real time at 16-bit mono, e.g. 8820
                    // bytes at 44100 Hz is 100 ms.
                    Thread.sleep(sizeInBytes * 1000L / (record.getSampleRate() * 2));
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    // A fixed fill that the voice[44] check below looks for right after the WAV
                    // header.
                    buffer.put(i, (byte) 0x11);
                }
                return sizeInBytes;
            }
        });
        ActivityController<DemoGameActivity> game = Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        // Installed after init, so the recording below has encoders to use.
        DemoDevice.installEncoders();
        Norratia.setAudioSource(new NativeAudioSource(44100, 2));
        Norratia.setVoiceOverlayEnabled(true);
        Norratia.setVoiceOverlayActivated(true);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            long started = System.nanoTime();
            Norratia.startRecording();
            gl.awaitFrames(30);
            Norratia.pauseRecording();
            gl.awaitFrames(2);

            // Backgrounding saves was_recording and was_paused and closes the first clip while
            // still paused.
            game.pause();
            SharedPreferences prefs = Norratia.getSharedPreferences();
            assertTrue(prefs.getBoolean("was_recording", false));
            assertTrue(prefs.getBoolean("was_paused", false));
            Video video = Norratia.getCurrentVideo();
            assertTrue(new File(video.getClipPath(0)).length() > 0);
            assertEquals(1, video.clipHashes.size());

            game.resume();
            gl.awaitFrames(10);
            // Foregrounding has appended a second clip to the same video.
            assertEquals(2, video.clipCount);
            // The frame count is taken after resuming the activity; the next check shows it does
            // not grow while the recording is still paused.
            int framesWhilePaused = DemoDevice.videoFrames.get();
            gl.awaitFrames(10);
            assertEquals(framesWhilePaused, DemoDevice.videoFrames.get());

            Norratia.resumeRecording();
            gl.awaitFrames(40);
            assertTrue(DemoDevice.videoFrames.get() > framesWhilePaused);

            // Read before stopRecording, which deletes the clip files once it merges them.
            double firstClipSeconds = videoSeconds(MovieCreator.build(video.getClipPath(0)));
            RecordScenario.ClipWatcher watcher = new RecordScenario.ClipWatcher();
            Norratia.stopRecording();
            // Taken after the stop returns, so it bounds the whole recording from above, pause
            // included.
            double recordedSeconds = (System.nanoTime() - started) / 1E9;
            assertSame(video, watcher.await(60));
            assertTrue(watcher.ready);
            assertTrue(video.complete);
            assertEquals(2, video.clipCount);
            assertFalse(new File(video.getClipPath(0)).exists());
            assertFalse(new File(video.getClipPath(1)).exists());
            // one audio and one video track holding both clips' frames, as long as the two clips
            Movie merged = MovieCreator.build(video.getVideoPath());
            assertEquals(2, merged.getTracks().size());
            // The merged file holds the audio track first and the video track second.
            assertEquals("soun", merged.getTracks().get(0).getHandler());
            // The video track holds every frame encoded across both clips.
            assertEquals(DemoDevice.videoFrames.get(), merged.getTracks().get(1).getSamples().size());
            assertEquals(video.duration, videoSeconds(merged), 0.001);
            assertTrue(video.duration > firstClipSeconds + 0.5);
            assertTrue(video.duration < recordedSeconds);
            // the microphone's clips behind one WAV header, each cut or padded to its clip's length
            byte[] voice = Files.readAllBytes(new File(video.getVoiceTrackPath()).toPath());
            assertEquals(0x11, voice[44]);
            // 16-bit mono at 44.1 kHz is 88200 bytes a second, e.g. 2.0 s gives 176400 bytes after
            // the 44-byte header; 4 bytes of slack.
            assertEquals(video.duration * 44100 * 2, voice.length - 44, 4);

            // a recording the game stops while it is in the background: the clip that the pause
            // closed becomes the video
            Norratia.startRecording();
            gl.awaitFrames(60);
            game.pause();
            Video closed = Norratia.getCurrentVideo();
            assertEquals(1, closed.clipHashes.size());
            watcher = new RecordScenario.ClipWatcher();
            Norratia.stopRecording();
            assertSame(closed, watcher.await(60));
            assertTrue(watcher.ready);
            assertTrue(closed.complete);
            assertFalse(closed.tampered);
            // Still one hash: stopping in the background appends no new clip.
            assertEquals(1, closed.clipHashes.size());
        } finally {
            gl.quit();
        }
    }

    /**
     * Track duration is counted in timescale units, e.g. 90000 units at timescale 30000 is 3.0 s;
     * gives 0 when there is no video track.
     */
    private static double videoSeconds(Movie movie) {
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals("vide")) {
                return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            }
        }
        return 0;
    }
}
