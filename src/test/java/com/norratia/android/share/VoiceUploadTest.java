/*
 * Feeds Robolectric's AudioRecord with a constant byte at a real-time pace, turns the voice
 * overlay on and records a clip, then shares it. The test then checks that the server holds a
 * voice object equal to the local voice.mp4. It parses that MP4 with mp4parser and checks that its
 * single sound track's samples are the recorded WAV's data bytes. Together these checks show that
 * the voice was converted and uploaded beside the video, and that the conversion drained every
 * sample.
 */
package com.norratia.android.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.norratia.android.Norratia;
import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ShareScenario;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.NorratiaActivity;

import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.util.NorratiaUtils;

/** With the voice overlay on, sharing turns the voice track into AAC and uploads it beside the video. */
@RunWith(RobolectricTestRunner.class)
public class VoiceUploadTest {
    @Test
    public void theVoiceTrackIsConvertedAndUploaded() throws Exception {
        WebApiStandIn server = new WebApiStandIn("demo-key", "demo-secret").start();
        System.setProperty("norratia.server.url", server.url());
        // Every AudioRecord the SDK opens reads from this source in place of a microphone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the request would take to record at 2 bytes per sample.
                    // For example, 4096 bytes at 44100 Hz gives 4096000 / 88200 = 46 ms, so the
                    // track length follows the clock.
                    Thread.sleep(sizeInBytes * 1000L / (record.getSampleRate() * 2));
                } catch (InterruptedException e) {
                    // Returns 0 bytes read when the recording thread is interrupted during the
                    // sleep.
                    return 0;
                }
                // Every byte is the same value, so the samples can be compared byte for byte with
                // the WAV's data.
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(i, (byte) 0x11);
                }
                return sizeInBytes;
            }
        });
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        // Both calls come before the recording, so the clip is made with a voice track.
        Norratia.setVoiceOverlayEnabled(true);
        Norratia.setVoiceOverlayActivated(true);
        assertTrue(RecordScenario.run().ready);
        Video video = Norratia.getVideoToShare();
        // The raw WAV as recorded; its data, after the 44-byte header, is compared below with the
        // converted track's samples.
        byte[] wav = Files.readAllBytes(new File(video.getVoiceTrackPath()).toPath());

        GameListener listener = new GameListener();
        Norratia.addListener(listener);
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        NorratiaActivity activity = ShareScenario.openShareView(game).get();
        gl.quit();
        // The share view opens with the voice toggle checked, carrying the overlay on into the
        // share.
        assertTrue(((ToggleButton) activity.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlayToggle"))).isChecked());
        ShareScenario.startService(ShareScenario.share(activity, ShareScenario.TITLE));
        assertTrue(ShareScenario.awaitFinished(listener, 0, 1, 60000));

        WebApiStandIn.Video stored = server.videos().get(0);
        assertTrue(stored.uploaded);
        assertTrue(stored.voice);
        byte[] voice = server.object(stored.voiceBucket, stored.voiceKey);
        // The bytes in storage are exactly the local voice.mp4 that the conversion wrote.
        assertArrayEquals(Files.readAllBytes(new File(video.directoryPath, "voice.mp4").toPath()), voice);
        // an MP4 with one AAC track; the device's encoder hands back its input, so the track's
        // samples are the microphone's, all of them (the encoder is drained to its end of stream)
        Track track = MovieCreator.build(new File(video.directoryPath, "voice.mp4").getPath()).getTracks().get(0);
        assertEquals("soun", track.getHandler());
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (Sample sample : track.getSamples()) {
            sample.writeTo(Channels.newChannel(samples));
        }
        // Skips the 44-byte canonical WAV header, leaving the sample data.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), samples.toByteArray());
        assertTrue(stored.completed.get("uploaded").getAsBoolean());
        assertTrue(listener.events().contains("NorratiaVideoFinishedUploading(" + stored.id + ", true)"));
        server.stop();
    }
}
