package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoDevice;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** With the voice overlay on, the player's microphone is recorded into the video's voice track. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTrackTest {
    @Test
    public void voiceOverlayWritesTheMicrophoneIntoTheVoiceTrack() throws Exception {
        // The device's microphone: 16-bit samples at the rate asked, delivered in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Real-time length of the bytes at 16-bit mono, e.g. 4096 bytes at 44100 Hz is
                    // 46439909 ns, split into 46 ms and 439909 ns for sleep.
                    long nanos = sizeInBytes * 1000000000L / (record.getSampleRate() * 2);
                    Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
                } catch (InterruptedException e) {
                    // An interrupted read delivers no bytes.
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    // A fixed fill that the voice[44] check finds right after the header.
                    buffer.put(i, (byte) 0x11);
                }
                return sizeInBytes;
            }
        });
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        DemoDevice.installEncoders();
        Norratia.setVoiceOverlayEnabled(true);
        Norratia.setVoiceOverlayActivated(true);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        // Made before startRecording so the result of the stop below can't be missed.
        RecordScenario.ClipWatcher watcher = new RecordScenario.ClipWatcher();
        Norratia.startRecording();
        gl.awaitFrames(60);
        Norratia.stopRecording();
        Video video = watcher.await(60);
        gl.quit();

        assertTrue(Norratia.isEnabled());
        assertTrue(watcher.ready);
        // a 44-byte WAV header, then the microphone's 16-bit mono samples at 44.1 kHz
        byte[] voice = Files.readAllBytes(new File(video.getVoiceTrackPath()).toPath());
        assertEquals("RIFF", new String(voice, 0, 4, StandardCharsets.US_ASCII));
        // The first sample byte sits just past the 44-byte header.
        assertEquals(0x11, voice[44]);
        // about the clip's length (the microphone runs on real time, so a loaded machine loses some)
        double expected = video.duration * 44100 * 2;
        // A 40% margin, since the microphone sleeps on the wall clock and falls behind on a busy
        // machine.
        assertEquals(expected, voice.length - 44, 0.4 * expected);
    }
}
