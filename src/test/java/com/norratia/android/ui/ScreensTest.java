/*
 * Follows one game session through the SDK's screens, with an event log listener and a GL thread
 * running. showWatchView starts NorratiaActivity with a feed tab and a profile tab. The test
 * checks the logged font path, that a second showView is refused while the screens are up, and tab
 * switching. It also checks a pushed sign-in screen being popped by tapping its tab or by back,
 * and that back on a tab's first screen finishes the activity. After a recorded clip, showView
 * opens three tabs with the share tab first, and sharing while offline shows the no-internet
 * dialog.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.ui.fragments.FeedFragment2;
import com.norratia.android.ui.fragments.ProfileFragment;
import com.norratia.android.ui.fragments.ShareFragment;
import com.norratia.android.ui.fragments.SignInFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.util.NorratiaUtils;

/**
 * The game opens the SDK's screens: the watch view, its tab stacks and back, then, after it
 * recorded a clip, the share tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void showWatchViewOpensTheWatchTabAndShowViewAfterAClipTheShareTab() throws Exception {
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        Norratia.addListener(new ScreensScenario.EventLog());
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();

        Norratia.showWatchView();
        Intent intent = ScreensScenario.awaitStartedActivity(game, 10000);
        assertEquals(NorratiaActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NorratiaActivity> screens = ScreensScenario.open(intent);
        NorratiaActivity activity = screens.get();
        assertEquals(2, activity.getTabBar().size());
        // The watch view opens on index 0, the feed tab.
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertTrue(activity.getTabFragmentManager().topOfTab(0) instanceof FeedFragment2);
        assertTrue(activity.getTabFragmentManager().topOfTab(1) instanceof ProfileFragment);
        // the screens' font is the file that init copied
        String font = null;
        // Every log line is scanned and the last match is kept, so the newest font load wins; the
        // path is everything after " at ".
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).contains("Trying to load font at ")) {
                font = item.msg.substring(item.msg.indexOf(" at ") + 4);
            }
        }
        // The path doubles as the failure message, so a missing file is named in the report.
        assertTrue(font, new File(font).isFile());
        // while the screens are up, another showView is refused
        Norratia.showView();
        // The log must end with DidAppear from the watch view followed by DidNotAppear from this
        // refused call.
        assertTrue(ScreensScenario.events.toString().endsWith("DidAppear DidNotAppear"));

        ScreensScenario.tapTab(activity, 1);
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertTrue(activity.getTabBar().get(1).getView().isSelected());
        assertFalse(activity.getTabBar().get(0).getView().isSelected());
        activity.findViewById(NorratiaUtils.getResourceId("id", "signIn")).performClick();
        ScreensScenario.settle(activity);
        // Sign-in is pushed onto tab 1's own stack, above the profile screen.
        assertTrue(activity.getTabFragmentManager().topOfTab(1) instanceof SignInFragment);
        // tapping the tab on screen returns it to its first screen
        ScreensScenario.tapTab(activity, 1);
        assertTrue(activity.getTabFragmentManager().topOfTab(1) instanceof ProfileFragment);
        activity.findViewById(NorratiaUtils.getResourceId("id", "signIn")).performClick();
        ScreensScenario.settle(activity);
        // This first back pops the pushed sign-in screen instead of leaving the activity.
        activity.onBackPressed();
        ScreensScenario.settle(activity);
        assertTrue(activity.getTabFragmentManager().topOfTab(1) instanceof ProfileFragment);
        // The profile page's view must be shown again once the screen above it is popped.
        assertTrue(ScreensScenario.page(activity, 1).getView().isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With only the tab's first screen left, back finishes the activity.
        assertTrue(activity.isFinishing());
        ScreensScenario.close(screens);
        // Closing the screens must log DidDisappear as the latest event.
        assertTrue(ScreensScenario.events.toString().endsWith("DidDisappear"));

        // The GL thread is stopped while RecordScenario records a clip, then a fresh one is
        // started. A true ready flag is required before showView so that a clip exists for the
        // share tab.
        gl.quit();
        assertTrue(RecordScenario.run().ready);
        gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        Norratia.showView();
        activity = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000)).get();
        // With a clip, the bar grows to three tabs and opens on index 0, the share page.
        assertEquals(3, activity.getTabBar().size());
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertTrue(ScreensScenario.page(activity, 0) instanceof ShareFragment);
        Button share = (Button) activity.findViewById(NorratiaUtils.getResourceId("id", "share"));
        assertTrue(share.isEnabled());
        // every resource the screens looked up by name exists
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The scan covers every log line so far, including lookups made by the earlier watch
            // screens.
            assertFalse(item.msg, String.valueOf(item.msg).contains("No resource with name"));
        }
        assertEquals(NorratiaUtils.getString("norratiaShare"), share.getText().toString());
        // offline, sharing stops at the no-internet dialog
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        share.performClick();
        ScreensScenario.settle(activity);
        assertEquals(NorratiaUtils.getString("norratiaNoInternet"),
                ScreensScenario.dialogTitle((AlertDialog) ShadowDialog.getLatestDialog()));
        // The share button stays enabled after the dialog, so the user can tap it again.
        assertTrue(share.isEnabled());
        // every resource the screens looked up by name exists
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Scanning again catches any lookups made by the share click and its dialog.
            assertFalse(item.msg, String.valueOf(item.msg).contains("No resource with name"));
        }
    }
}
