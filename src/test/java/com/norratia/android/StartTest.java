package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.android.demo.DemoGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: a game hands the SDK its key, secret, app name and activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initOnAWhitelistedDeviceEnablesTheSdk() throws Exception {
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        // Must match the SDK's version; AnalyticsTest expects the same value as client_version.
        assertEquals("1.6.5", Norratia.version());
        assertTrue(Norratia.isWhitelisted());
        assertTrue(Norratia.isEnabled());
        // the device list is settled before init: a later change is ignored
        Norratia.blacklistAll();
        assertTrue(Norratia.isEnabled());
        assertFalse(NorratiaSettings.getDeveloperKey().isEmpty());
    }
}
