package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.norratia.android.core.Video;
import com.norratia.android.demo.DemoDevice;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's activity goes to the background during a paused recording and comes back: the SDK
 * saves the state and closes the clip, then appends a new clip to the same video, paused again.
 * The clips are not stopped and merged here: the merge parses them as MP4 with isoparser, and
 * Robolectric's MediaMuxer writes only the samples, on which isoparser's box parser never returns.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreRecordingTest {
    @Test
    public void backgroundingClosesTheClipAndForegroundingAppendsAPausedOne() throws Exception {
        ActivityController<DemoGameActivity> game = Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        DemoDevice.installEncoders();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            Norratia.startRecording();
            gl.awaitFrames(30);
            Norratia.pauseRecording();
            gl.awaitFrames(2);

            game.pause();
            SharedPreferences prefs = Norratia.getSharedPreferences();
            assertTrue(prefs.getBoolean("was_recording", false));
            assertTrue(prefs.getBoolean("was_paused", false));
            Video video = Norratia.getCurrentVideo();
            assertTrue(new File(video.getClipPath(0)).length() > 0);
            assertEquals(1, video.clipHashes.size());

            game.resume();
            gl.awaitFrames(10);
            assertEquals(2, video.clipCount);
            int framesWhilePaused = DemoDevice.videoFrames.get();
            gl.awaitFrames(10);
            assertEquals(framesWhilePaused, DemoDevice.videoFrames.get());

            Norratia.resumeRecording();
            gl.awaitFrames(20);
            assertTrue(DemoDevice.videoFrames.get() > framesWhilePaused);
            assertTrue(new File(video.getClipPath(1)).length() > 0);
        } finally {
            gl.quit();
        }
    }
}
