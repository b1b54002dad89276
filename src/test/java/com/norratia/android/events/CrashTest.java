package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.WebApiScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An error thrown in the SDK's recording worker turns the SDK off and the game is told; on a device
 * in the test program the SDK also sends its test report with the error.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test
    public void anErrorInTheRecordingWorkerDisablesTheSdkAndTellsTheGame() throws Exception {
        WebApiScenario.start();
        // this device is in the test program: the SDK keeps a test report and sends it after a crash
        JsonObject config = WebApiScenario.server.deviceConfig("*").deepCopy();
        config.addProperty("is_test_config", true);
        WebApiScenario.server.setDeviceConfig(Norratia.getDevice(), config);
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        GameListener game = new GameListener();
        Norratia.addListener(game);
        // a second listener of the game fails in the callback the worker makes for showView()
        Norratia.addListener(new GameListener() {
            @Override
            protected void event(String name, Object... args) {
                if (name.startsWith("NorratiaView")) {
                    throw new IllegalStateException("listener failed in " + name);
                }
            }
        });
        Norratia.showView();

        // Up to 10 s for the worker to fail in the view callback, turn the SDK off and say so with
        // the value false.
        assertEquals("NorratiaIsEnabledChanged(false)", game.await("NorratiaIsEnabledChanged", 10000));
        assertFalse(Norratia.isEnabled());
        assertTrue(Norratia.fatalError());
        // the worker lives on but takes no more recording work, and the game hears nothing more
        int told = game.events().size();
        Norratia.startRecording();
        Norratia.showView();
        // This gives the worker time to act on the two calls if it still took work. Without the
        // wait, a late event or recording start could go unseen.
        Thread.sleep(300);
        assertFalse(Norratia.isRecording());
        assertEquals(told, game.events().size());
        // The game is told of the shutdown exactly once.
        assertEquals(1, game.events().stream().filter(e -> e.startsWith("NorratiaIsEnabledChanged")).count());
        JsonObject report = WebApiScenario.server.events("testconfig").get(0);
        assertEquals("Exception caused norratia worker thread to shut down.", report.get("stackTrace").getAsString());
        assertEquals(1, report.get("initStarted").getAsInt());
    }
}
