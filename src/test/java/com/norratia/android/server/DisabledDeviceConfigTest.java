/*
 * Starts a local WebApiStandIn server whose device config for every device ("*") sets
 * disable_device, launches the demo activity and waits for init. The SDK must then report the
 * device as whitelisted but not enabled, so the config's switch wins over the whitelist.
 */
package com.norratia.android.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.android.Norratia;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.testing.WebApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device config can switch recording off for a device, even on a whitelisted one. */
@RunWith(RobolectricTestRunner.class)
public class DisabledDeviceConfigTest {
    @Test
    public void aConfigThatDisablesTheDeviceDisablesTheSdkAtInit() throws Exception {
        WebApiStandIn server = new WebApiStandIn("demo-key", "demo-secret").start();
        try {
            server.deviceConfig("*").addProperty("disable_device", true);
            // Set before the activity is built, so the init that setup() triggers reaches this
            // server and not another one.
            System.setProperty("norratia.server.url", server.url());
            Robolectric.buildActivity(DemoGameActivity.class).setup();
            DemoGameActivity.awaitInit();
            assertTrue(Norratia.isWhitelisted());
            assertFalse(Norratia.isEnabled());
        } finally {
            // Stopped in finally, so a failed assertion still frees the server's port for later
            // tests.
            server.stop();
        }
    }
}
