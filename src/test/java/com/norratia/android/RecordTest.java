package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoDevice;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The example game records 60 frames, pauses, records 30 more and stops (RecordScenario). */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Test
    public void theGameRecordsAClipWithAPause() throws Exception {
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        RecordScenario.Result r = RecordScenario.run();

        // a stopRecording with no recording is only logged
        assertNull(r.videoAfterStrayStop);
        assertFalse(r.recordingBefore);
        assertTrue(r.pausedWhilePaused);
        assertFalse(r.recordingAfter);

        Video video = r.video;
        assertTrue(r.ready);
        assertTrue(video.complete);
        assertEquals(1, video.clipCount);
        // the clip's length leaves the pause out
        assertTrue(video.duration > 1.0);
        // The 0.3 s margin absorbs the lag between the scenario's clock and the encoder's
        // timestamps.
        assertTrue(video.duration < r.recordedSeconds - r.pausedSeconds + 0.3);

        // the game's frames before and after the pause reached the clip, and so did its audio
        byte[] clip = Files.readAllBytes(new File(video.getVideoPath()).toPath());
        assertTrue(hasLumaRow(clip, DemoGlThread.START_COLOR));
        assertTrue(hasLumaRow(clip, RecordScenario.RESUMED_COLOR));
        // Raw YUV 4:2:0 takes 1.5 bytes per pixel, e.g. 12 bytes for a 4x2 frame.
        int frameBytes = RecordScenario.WIDTH * RecordScenario.HEIGHT * 3 / 2;
        assertTrue(DemoDevice.audioBuffers.get() > 0);
        // The clip must hold more bytes than every counted frame at raw 4:2:0 size.
        assertTrue(clip.length > DemoDevice.videoFrames.get() * frameBytes);

        assertEquals(RecordScenario.WIDTH, r.screenshot.getWidth());
        assertEquals(RecordScenario.HEIGHT, r.screenshot.getHeight());
        assertEquals(3, video.metadata.size());
        assertTrue(new File(video.getThumbnailPath()).length() > 0);
    }

    /** Whether the clip holds one frame row of the colour's BT.601 luma. */
    private static boolean hasLumaRow(byte[] clip, int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // BT.601 studio-range luma. For white (255,255,255): 220 * 255 + 128 = 56228, >> 8 = 219,
        // + 16 = 235. The byte cast makes it signed like the clip's bytes.
        byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        int run = 0;
        for (byte value : clip) {
            run = value == y ? run + 1 : 0;
            // Any other byte resets the run, so this needs WIDTH equal bytes in a row, one full
            // luma row.
            if (run == RecordScenario.WIDTH) {
                return true;
            }
        }
        return false;
    }
}
