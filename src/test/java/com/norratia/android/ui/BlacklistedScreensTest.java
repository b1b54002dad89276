/*
 * Checks that with the system property demo.blacklistAll set, the SDK comes up disabled. In that
 * state showView starts no activity, while showWatchView still starts the screens activity in
 * watch-only mode, showing its two tabs with the watch tab current.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.ScreensScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With recording disabled (a blacklisted device) the share view stays shut, but the watch view,
 * gated on watch availability, still opens, without waiting for a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistedScreensTest {
    @Test
    public void aDisabledSdkStillOpensTheWatchViewButNotTheShareView() throws Exception {
        // Set ahead of building the game and awaiting its init, so the isEnabled check below
        // reflects it.
        System.setProperty("demo.blacklistAll", "true");
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        assertFalse(Norratia.isEnabled());

        Norratia.showView();
        // Draining the main looper runs any work showView posted, so a null next activity means
        // none was started, not that one was still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        Norratia.showWatchView();
        // No GL thread is started in this test, so this activity start shows the watch view opens
        // without a rendered frame; the helper waits at most 10000 ms.
        Intent intent = ScreensScenario.awaitStartedActivity(game, 10000);
        assertEquals(NorratiaActivity.WATCH_ONLY_MODE, intent.getIntExtra("mode", -1));
        NorratiaActivity activity = ScreensScenario.open(intent).get();
        // Two tabs is the layout without a share tab; ScreensTest sees three once a clip exists.
        assertEquals(2, activity.getTabBar().size());
        assertEquals(TabItem.TabType.WATCH, activity.getTabBar().get(activity.getViewPager().getCurrentItem()).getType());
    }
}
