/*
 * Fetches device information on a background thread, stores it as JSON in a hidden .config file in
 * the app directory, then reads that file back and applies the built DeviceInfo to DeviceSettings.
 * The caller waits on a latch only when no cache file exists yet. Otherwise it reads whatever file
 * is already there. Instances separately hold four hardware figures given to the constructor.
 */
package com.norratia.android.device;

import app.util.NorratiaUtils;
import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.DeviceInfoBuilder;

import sdk.internal.device.server.DeviceInfoServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceConfigCache {
    private long    memoryBytes;
    private double  screenDensity;
    private long    storageBytes;
    private double  cpuFrequency;

    public static void loadConfigAsync() {
        // Has one count, which the worker releases only after a successful write. If the fetch
        // returns null or throws, nothing counts it down and the wait below runs its full 5000 ms.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Thread getDeviceInfoBuilderThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
	                final DeviceInfoBuilder config = DeviceInfoServer.fetchDeviceInfoBuilder();
	                if (config != null) {
	                    // Overwrites any earlier cache at the same path that readCachedConfig
	                    // reads and hasCachedConfig checks.
	                    FileWriter configWriter = new FileWriter(NorratiaUtils.getNorratiaDir() + "/.config");
	                    Gson gson = new Gson();
	                    StringWriter jsonWriter = new StringWriter();
	                    if (config == null) {
	                        gson.toJson(JsonNull.INSTANCE, jsonWriter);
	                    } else {
	                        // Passing the runtime class keeps the fields of any DeviceInfoBuilder
	                        // subclass in the JSON.
	                        gson.toJson(config, config.getClass(), jsonWriter);
	                    }
	                    String json = jsonWriter.toString();
	                    configWriter.write(json);
	                    configWriter.close();
	                    Norratia.Logger.info("Successfully cached device configuration response.");
	                    countDownLatch.countDown();
	                }
            	}catch(Exception e) {
            		e.printStackTrace();
            	}
            }
        });

        getDeviceInfoBuilderThread.start();
        Norratia.Logger.info("Attempting to get cached device configuration...");

        // With a cache already on disk the caller goes on at once and may read the previous file
        // while the worker is still fetching.
        if (!hasCachedConfig()) {
            try {
                // The boolean result is ignored, so a timeout falls through to the read, which
                // returns null when no file was written.
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DeviceInfoBuilder config = readCachedConfig();
        if(config!=null) {
	        DeviceInfo deviceConfig = config.build();
	        Norratia.Logger.info("Device configured!");
	        DeviceSettings.applyConfig(deviceConfig);
        } else {
        	Norratia.Logger.info("Unable to get cached device configuration. Falling back to configuration list.");
        }
    }

    public static DeviceInfoBuilder readCachedConfig() {
        DeviceInfoBuilder config = null;
        try {
            if (hasCachedConfig()) {
                BufferedReader bf = new BufferedReader(new FileReader(NorratiaUtils.getNorratiaDir() + "/.config"));
                StringBuilder stringData = new StringBuilder();
                String line;

                // Lines are joined without separators, which is harmless for JSON because
                // whitespace between tokens is insignificant.
                while ((line = bf.readLine()) != null) {
                    stringData.append(line);
                }
                bf.close();

                Gson gson = new Gson();

                config = gson.fromJson(stringData.toString(), DeviceInfoBuilder.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    public static boolean hasCachedConfig() {
        return new File(NorratiaUtils.getNorratiaDir() + "/.config").exists();
    }

    /**
     * The arguments come in storage, memory, CPU, density order, which differs from the order of
     * the fields.
     */
    public DeviceConfigCache(long storageBytes, long memoryBytes, double cpuFrequency, double screenDensity) {
        this.memoryBytes = memoryBytes;
        this.screenDensity = screenDensity;
        this.storageBytes = storageBytes;
        this.cpuFrequency = cpuFrequency;
    }

    public long getMemoryBytes() {
        return memoryBytes;
    }

    public double getScreenDensity() {
        return screenDensity;
    }

    public long getStorageBytes() {
        return storageBytes;
    }

    public double getCpuFrequency() {
        return cpuFrequency;
    }
}
