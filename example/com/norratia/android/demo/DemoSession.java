package com.norratia.android.demo;

import com.norratia.android.Norratia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One session of the example game under Robolectric (the Android host here), run by Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoSession {
    @Test
    public void play() throws Exception {
        WebApiScenario.start();
        ActivityController<DemoGameActivity> controller = Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity game = controller.get();
        // Waited on before the listener is added and the state is printed, so that isEnabled and
        // the disabled reason are read after the worker has settled them.
        DemoGameActivity.awaitInit();
        EventsScenario.listen();
        System.out.println("Norratia.version() = " + Norratia.version());
        System.out.println("Norratia.isEnabled() = " + Norratia.isEnabled());
        System.out.println("Norratia.isWhitelisted() = " + Norratia.isWhitelisted());
        System.out.println("Norratia.getDisabledReason() = " + Norratia.getDisabledReason());
        WebApiScenario.report();
        if (Boolean.getBoolean("demo.screens")) ScreensScenario.beforeClip(game);
        RecordScenario.run();
        if (!Norratia.isEnabled()) {
            return; // a blacklisted device: the SDK records nothing and shows no share view
        }
        if (Boolean.getBoolean("demo.screens")) ScreensScenario.afterClip(game);
        if (Boolean.getBoolean("demo.watch")) WatchScenario.run(game);
        RecordScenario.runSavedAndRestored(controller);
        EventsScenario.play(game);
        if (Boolean.getBoolean("demo.share")) ShareScenario.run(game);
        if (Boolean.getBoolean("demo.account")) AccountScenario.run(game);
        if (Boolean.getBoolean("demo.replay")) ReplayScenario.run(game);
    }
}
