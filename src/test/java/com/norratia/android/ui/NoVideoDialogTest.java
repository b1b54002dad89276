/*
 * Calls showView twice with no recorded clip and an event log listener attached. The first call
 * runs with the incomplete-video warning left as it is and must log only DidNotAppear, add no
 * dialog fragment and start no activity. After the warning is turned on, the second call must show
 * the no-video dialog with its localized title, log a second DidNotAppear and still start nothing.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.ScreensScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.NorratiaUtils;

/**
 * showView() with no clip opens no screens: the view did not appear, and the no-video dialog is
 * shown when the game asked for the warning.
 */
@RunWith(RobolectricTestRunner.class)
public class NoVideoDialogTest {
    @Test
    public void showViewWithNoClipShowsTheNoVideoDialogOnlyWhenTheWarningIsOn() throws Exception {
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        // The expected strings below show each event appended to ScreensScenario.events with a
        // leading space.
        Norratia.addListener(new ScreensScenario.EventLog());

        Norratia.showView();
        // The event arrives asynchronously, so this polls every 20 ms for up to 10 s; if nothing
        // comes, the equality check below fails on an empty log.
        long end = System.currentTimeMillis() + 10000;
        while (ScreensScenario.events.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs posted main-thread work first, so a dialog or activity start, had one been queued,
        // would be seen by the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" DidNotAppear", ScreensScenario.events.toString());
        assertNull(game.getFragmentManager().findFragmentByTag("InvalidVideoDialogFragment"));
        assertNull(shadowOf(game).getNextStartedActivity());

        Norratia.setVideoIncompleteWarningEnabled(true);
        Norratia.showView();
        String title = ScreensScenario.dialogTitle(ScreensScenario.awaitNoVideoDialog(game, 10000));
        assertEquals(NorratiaUtils.getString("norratiaNoVideoAvailable"), title);
        assertEquals(" DidNotAppear DidNotAppear", ScreensScenario.events.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
