/*
 * Makes the thread that reads game audio fail with an Error once a recording starts. It then
 * checks that the game hears the SDK turn off, and that within ten seconds no thread named as an
 * encoder or the muxer is still alive.
 */
package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norratia.android.AudioSource;
import com.norratia.android.NativeAudioSource;
import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoDevice;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.WebApiScenario;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An error thrown on a recording thread goes to its uncaught handler, CrashReporter: the SDK turns
 * itself off, tells the game and asks every SDK thread to stop, so the encoder threads end though
 * no frame comes any more.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingThreadCrashTest {
    @Test
    public void anErrorOnARecordingThreadStopsTheRecordingThreads() throws Exception {
        WebApiScenario.start();
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        GameListener game = new GameListener();
        Norratia.addListener(game);
        DemoDevice.installEncoders();
        // the game's audio source: its native library is missing, so reading samples fails
        final NativeAudioSource pcm = new NativeAudioSource(44100, 2);
        // Every member delegates to pcm except obtainAudioSamples, which throws an
        // UnsatisfiedLinkError, an Error that a catch of Exception does not stop.
        Norratia.setAudioSource(new AudioSource() {
            public int getSampleRate() { return pcm.getSampleRate(); }
            public int getNumChannels() { return pcm.getNumChannels(); }
            public int getNumBytesPerChannel() { return pcm.getNumBytesPerChannel(); }
            public void start() { pcm.start(); }
            public void stop() { pcm.stop(); }
            public void skip() { pcm.skip(); }
            public int getNumAudioSamplesReady() { return pcm.getNumAudioSamplesReady(); }
            public void obtainAudioSamples(ByteBuffer buffer, int samples) { throw new UnsatisfiedLinkError("no game audio library"); }
        });
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        gl.awaitFrames(5);
        Norratia.startRecording();

        // Waits up to 10000 ms for the enabled change and gets the callback back as name and
        // arguments.
        assertEquals("NorratiaIsEnabledChanged(false)", game.await("NorratiaIsEnabledChanged", 10000));
        assertFalse(Norratia.isEnabled());
        List<String> running = recordingThreads();
        // Rechecks every 50 ms for up to 10000 ms; the list stays non-empty only while one of
        // those threads is still alive.
        for (long end = System.currentTimeMillis() + 10000; !running.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            running = recordingThreads();
        }
        // Compared as a string so that a failure names the threads still running.
        assertEquals("[]", running.toString());
        gl.quit();
    }

    /**
     * String.matches needs the whole name to equal one of the four, so a thread whose name merely
     * contains one is not listed; dead threads are skipped too.
     */
    private static List<String> recordingThreads() {
        List<String> names = new ArrayList<String>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().matches("video-encoder|audio-encoder|voice-encoder|muxer-thread")) {
                names.add(t.getName());
            }
        }
        return names;
    }
}
