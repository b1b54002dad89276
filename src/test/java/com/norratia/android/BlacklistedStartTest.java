/*
 * Checks the device whitelist two ways under Robolectric: one test starts the demo game with a
 * system property set and waits for the SDK's init before reading the facade's state, the other
 * calls WhitelistManager directly with a device entry and a board entry.
 */
package com.norratia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.devicewhitelist.WhitelistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A device blacklisted before init leaves the SDK disabled, with the facade's reason. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistedStartTest {
    @Test
    public void initOnABlacklistedDeviceLeavesTheSdkDisabled() throws Exception {
        // Set before the activity is built, since building it starts the init whose outcome is
        // checked.
        System.setProperty("demo.blacklistAll", "true");
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        assertFalse(Norratia.isWhitelisted());
        assertFalse(Norratia.isEnabled());
        assertTrue(Norratia.getDisabledReason().startsWith("Device not whitelisted"));
    }

    @Test
    public void aBlacklistedBoardIsRefusedOverAnEarlierDeviceEntry() {
        WhitelistManager.whitelistDevice(Build.DEVICE);
        WhitelistManager.blacklistBoard(Build.BOARD);
        assertFalse(WhitelistManager.isWhitelisted());
    }
}
