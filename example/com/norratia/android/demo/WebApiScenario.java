package com.norratia.android.demo;

import android.os.Build;

import com.norratia.android.capability.Settings;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.renderer.UploadBuilder;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.testing.WebApiStandIn;

import java.io.IOException;
import java.util.Locale;

/**
 * The web API side of the example: the stand-in server is started and the SDK pointed at it before
 * the game's init, so init fetches this device's config from it; report() prints what the server
 * sent and what the SDK now reports.
 */
public final class WebApiScenario {
    /** The running stand-in, for the other scenarios. */
    public static WebApiStandIn server;

    /**
     * Must run before the activity is built: the game's init fetches this device's config, and the
     * SDK reads norratia.server.url for that fetch, so setting it afterwards comes too late.
     */
    public static void start() throws IOException {
        server = new WebApiStandIn("demo-key", "demo-secret").start();
        System.setProperty("norratia.server.url", server.url());
    }

    public static void report() {
        // Lower-cased in the ENGLISH locale so the result doesn't depend on the default locale; a
        // Turkish default would turn 'I' into a dotless 'ı'.
        String device = Build.DEVICE.toLowerCase(Locale.ENGLISH);
        System.out.println("web API stand-in at " + server.url() + ", device config for '" + device + "': " + server.deviceConfig(device));
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        Settings settings = DeviceCodecSupport.getSettings();
        // Only the first size offered for the screen is printed; an empty list would throw here.
        Dimensions size = settings.getDimensionsFor(new Dimensions(1920, 1080)).get(0);
        System.out.println("SDK settings now: " + settings.getClass().getSimpleName());
        System.out.println("  video codec: " + settings.getSession());
        System.out.println("  size for a 1920x1080 screen: " + size.width + "x" + size.height);
        System.out.println("  audio codec: " + settings.getBaseUrl());
        DeviceInfoBuilderModel cached = UploadBuilder.readCachedConfig();
        System.out.println("  cached config: " + cached.name + ", target_frame_time " + cached.targetFrameTime
                + ", circular_buffer_size " + cached.circularBufferSize);
    }
}
