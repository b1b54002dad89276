/*
 * Starts the demo game under Robolectric and waits for its init, then records at least 30 frames
 * drawn by a demo GL thread and stops. It checks that the clip watcher gets a result that is not
 * ready, and that the SDK is still enabled afterwards.
 */
package com.norratia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A device that lists no video encoder: the recording stops with a failed video and the SDK stays on. */
@RunWith(RobolectricTestRunner.class)
public class NoVideoEncoderTest {
    @Test
    public void withNoVideoEncoderTheVideoFailsAndTheSdkStaysOn() throws Exception {
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        // Recording is only started once the game's init has finished.
        DemoGameActivity.awaitInit();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            Norratia.startRecording();
            gl.awaitFrames(30);
            // The watcher is made before stopRecording, so it is already waiting when the stop's
            // result arrives.
            RecordScenario.ClipWatcher watcher = new RecordScenario.ClipWatcher();
            Norratia.stopRecording();
            assertNotNull(watcher.await(30));
            assertFalse(watcher.ready);
            assertTrue(Norratia.isEnabled());
        } finally {
            // Runs in finally, so the GL thread is stopped even when an assertion fails.
            gl.quit();
        }
    }
}
