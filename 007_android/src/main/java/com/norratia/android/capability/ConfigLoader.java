/*
 * Loads the device's codec configuration by fetching it from the server on a background thread,
 * caching it as JSON in the .configv2 file and passing the built result to DeviceCodecSupport. The
 * caller waits up to five seconds only when no cache exists yet; otherwise it reads the existing
 * file at once, while the fetch refreshes it for a later call. When no cache can be read, it only
 * logs a fallback message. Instances are plain holders of a start and end time in milliseconds, a
 * rate and a load.
 */
package com.norratia.android.capability;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.ServerApi;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.server.api.VideoApi;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.NorratiaUtils;
import com.google.gson.Gson;

public class ConfigLoader {
    private double load;
    private double rate;
    private long startMillis;
    private long endMillis;


    public static void loadConfig() {
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable() {
            public final void run() {
                try {
                    DeviceInfoBuilderModel model = ServerApi.fetchDeviceInfo();
                    if (model != null) {
                        FileWriter writer = new FileWriter(NorratiaUtils.getNorratiaDir() + "/" + ".configv2");
                        writer.write(new Gson().toJson(model));
                        writer.close();
                        Norratia.Logger.info("Successfully cached device configuration response.");
                        // The latch is counted down only after a successful write; a null model or
                        // an exception leaves it, so a waiting caller times out after five
                        // seconds.
                        latch.countDown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        Norratia.Logger.info("Attempting to get cached device configuration...");
        // Without a cached file, wait up to five seconds for the fetch above
        if (!hasCachedConfig()) {
            try {
                // The result of await is ignored, so a timeout and a fetch both go on to read
                // whatever cache exists.
                latch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
        DeviceInfoBuilderModel config = readCachedConfig();
        if (config != null) {
            VideoApi info = config.build();
            Norratia.Logger.info("Device configured!");
            DeviceCodecSupport.setDeviceConfig(info);
            return;
        }
        Norratia.Logger.info("Unable to get cached device configuration. Falling back to configuration list.");
    }

    public static DeviceInfoBuilderModel readCachedConfig() {
        DeviceInfoBuilderModel deviceInfo = null;
        try {
            if (hasCachedConfig()) {
                // Lines are joined without separators, which JSON parsing tolerates.
                BufferedReader reader = new BufferedReader(new FileReader(NorratiaUtils.getNorratiaDir() + "/" + ".configv2"));
                StringBuilder configStringBuilder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    configStringBuilder.append(line);
                }
                reader.close();
                // Any read or parse exception is caught below, and the method then returns null
                // just as it does when no file exists.
                deviceInfo = new Gson().fromJson(configStringBuilder.toString(), DeviceInfoBuilderModel.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    public static boolean hasCachedConfig() {
        return new File(NorratiaUtils.getNorratiaDir() + "/" + ".configv2").exists();
    }

    /**
     * Argument order is start, end, rate, load.
     */
    public ConfigLoader(long startMillis, long endMillis, double rate, double load) {
        this.startMillis = startMillis;
        this.rate = rate;
        this.endMillis = endMillis;
        this.load = load;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public double getRate() {
        return rate;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public double getLoad() {
        return load;
    }
}
