package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.GameListener;
import com.norratia.android.demo.WebApiScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An error thrown in the SDK's recording worker turns the SDK off and the game is told. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test
    public void anErrorInTheRecordingWorkerDisablesTheSdkAndTellsTheGame() throws Exception {
        WebApiScenario.start();
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        GameListener game = new GameListener();
        Norratia.addListener(game);
        // a second listener of the game fails in the callback the worker makes for showView()
        Norratia.addListener(new GameListener() {
            @Override
            protected void event(String name, Object... args) {
                throw new IllegalStateException("listener failed in " + name);
            }
        });
        Norratia.showView();

        assertEquals("NorratiaIsEnabledChanged(false)", game.await("NorratiaIsEnabledChanged", 10000));
        assertFalse(Norratia.isEnabled());
        assertTrue(Norratia.fatalError());
        // the worker lives on but takes no more recording work, and the game hears nothing more
        int told = game.events().size();
        Norratia.startRecording();
        Norratia.showView();
        Thread.sleep(300);
        assertFalse(Norratia.isRecording());
        assertEquals(told, game.events().size());
        assertEquals(1, game.events().stream().filter(e -> e.startsWith("NorratiaIsEnabledChanged")).count());
    }
}
