package com.norratia.android.demo;

import com.norratia.android.Norratia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One session of the example game under Robolectric (the Android host here), run by Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoSession {
    @Test
    public void play() throws Exception {
        WebApiScenario.start();
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        System.out.println("Norratia.version() = " + Norratia.version());
        System.out.println("Norratia.isEnabled() = " + Norratia.isEnabled());
        System.out.println("Norratia.isWhitelisted() = " + Norratia.isWhitelisted());
        System.out.println("Norratia.getDisabledReason() = " + Norratia.getDisabledReason());
        WebApiScenario.report();
        if (Boolean.getBoolean("demo.screens")) ScreensScenario.beforeClip(game);
        RecordScenario.run();
        if (Boolean.getBoolean("demo.screens")) ScreensScenario.afterClip(game);
        if (Boolean.getBoolean("demo.share")) ShareScenario.run(game);
    }
}
