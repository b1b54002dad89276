package com.norratia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.android.demo.DemoGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A device blacklisted before init leaves the SDK disabled, with the facade's reason. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistedStartTest {
    @Test
    public void initOnABlacklistedDeviceLeavesTheSdkDisabled() throws Exception {
        // Set before the activity is built, since the device list is settled at init and a later
        // change is ignored.
        System.setProperty("demo.blacklistAll", "true");
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        assertFalse(Norratia.isWhitelisted());
        assertFalse(Norratia.isEnabled());
        // Only the reason's prefix is fixed; anything after it may vary.
        assertTrue(Norratia.getDisabledReason().startsWith("Device not whitelisted"));
    }
}
