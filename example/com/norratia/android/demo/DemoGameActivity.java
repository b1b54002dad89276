package com.norratia.android.demo;

import android.app.Activity;
import android.os.Bundle;

import com.norratia.android.Norratia;

import java.lang.reflect.Field;

/**
 * The README's example game: it embeds the SDK the way a game does. The device list is settled
 * before init (whitelistAll, or blacklistAll when -Ddemo.blacklistAll=true), then the key, secret
 * and app name and the activity are handed to the SDK.
 */
public class DemoGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The property is read as a system property. When it is absent or not "true", the result
        // is whitelistAll. The list must be set before initKeyAndSecret.
        if (Boolean.getBoolean("demo.blacklistAll")) {
            Norratia.blacklistAll();
        } else {
            Norratia.whitelistAll();
        }
        Norratia.initKeyAndSecret("demo-key", "demo-secret", "Demo Game");
        Norratia.initActivity(this);
    }

    /**
     * Waits until the SDK's worker thread has finished its initialization (the SDK has no public
     * signal for it, so the harness reads the worker's own flag).
     */
    public static void awaitInit() throws Exception {
        // This reads the SDK's private static field by name. A rename there makes this throw
        // NoSuchFieldException.
        Field core = Norratia.class.getDeclaredField("core");
        core.setAccessible(true);
        // Poll every 20 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The field stays null until the SDK creates its worker, so null means "not yet" and
            // the loop keeps polling.
            Object worker = core.get(null);
            if (worker != null && (Boolean) worker.getClass().getMethod("isInitialized").invoke(worker)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the SDK did not finish its initialization");
    }
}
