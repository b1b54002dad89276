/*
 * Keeps per-device usage counters and timing state in shared preferences, and decides when data
 * should be uploaded and when configuration should be refreshed. A lazily created singleton loads
 * the stored values, writes them straight back and starts a worker thread. The static methods
 * delegate to synchronized instance methods. Each tracked event is queued to the worker's handler,
 * followed by upload and config requests whenever those are due. These requests keep being queued
 * until onDataUploaded or updateConfig moves the matching timestamp forward. A device is sampled
 * when its stored random id divides evenly by the sample rate.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import java.util.Random;

public final class NorratiaAnalytics {
    /**
     * Preference keys; each is written by saveState and read once in the constructor.
     */
    private static String sampleIdKey = "uniqueSampleId";
    private static String sampleRateKey = "dataSampleRate";
    private static String recordingCountKey = "recordingCount";
    private static String uiOpenCountKey = "uiOpenCount";
    private static String replayCountKey = "replayCount";
    private static String shareCountKey = "shareCount";
    private static String videoViewCountKey = "videoViewCount";
    private static String lastConfigUpdateKey = "lastConfigUpdate";
    private static String configTimeIntervalKey = "configTimeInterval";
    private static String lastDataUploadKey = "lastDataUpload";

    private static NorratiaAnalytics instance = null;

    private int sampleId;
    private int sampleRate;
    private int recordingCount;
    private int uiOpenCount;
    private int replayCount;
    private int shareCount;
    private int videoViewCount;
    private long lastConfigUpdate;
    private long lastDataUpload;
    private long configTimeInterval;
    private boolean sampled;

    private AnalyticsThread worker;

    NorratiaAnalytics() {
        SharedPreferences preferences = Norratia.getSharedPreferences();

        // The random id is only a default: saving it at once means later launches read the same id
        // back, so the sampling decision stays stable for a given rate.
        this.sampleId = preferences.getInt(NorratiaAnalytics.sampleIdKey, new Random().nextInt());
        // With the default rate of Integer.MAX_VALUE, only ids 0, Integer.MAX_VALUE and its
        // negation divide evenly, so before any config update almost no device is sampled.
        this.sampleRate = preferences.getInt(NorratiaAnalytics.sampleRateKey, 0x7fffffff);
        this.recordingCount = preferences.getInt(NorratiaAnalytics.recordingCountKey, 0);
        this.uiOpenCount = preferences.getInt(NorratiaAnalytics.uiOpenCountKey, 0);
        this.replayCount = preferences.getInt(NorratiaAnalytics.replayCountKey, 0);
        this.shareCount = preferences.getInt(NorratiaAnalytics.shareCountKey, 0);
        this.videoViewCount = preferences.getInt(NorratiaAnalytics.videoViewCountKey, 0);
        this.lastConfigUpdate = preferences.getLong(NorratiaAnalytics.lastConfigUpdateKey, 0);
        // Times are in whole seconds. The default interval is 604800 seconds, seven days, and a
        // last update of 0 makes the config stale on the first event.
        this.configTimeInterval = preferences.getLong(NorratiaAnalytics.configTimeIntervalKey, 604800);
        this.lastDataUpload = preferences.getLong(NorratiaAnalytics.lastDataUploadKey, 0);

        // Example: id 300 with rate 100 gives remainder 0, so the device is sampled; id 301 is
        // not. A negative id works the same way, since only a zero remainder counts.
        this.sampled = ((this.sampleId % this.sampleRate) == 0);

        saveState();

        worker = new AnalyticsThread();
        worker.start();
    }

    private void saveState() {
        Norratia.getSharedPreferences().edit()
                .putInt(NorratiaAnalytics.sampleIdKey, this.sampleId)
                .putInt(NorratiaAnalytics.sampleRateKey, this.sampleRate)
                .putInt(NorratiaAnalytics.recordingCountKey, this.recordingCount)
                .putInt(NorratiaAnalytics.uiOpenCountKey, this.uiOpenCount)
                .putInt(NorratiaAnalytics.replayCountKey, this.replayCount)
                .putInt(NorratiaAnalytics.shareCountKey, this.shareCount)
                .putInt(NorratiaAnalytics.videoViewCountKey, this.videoViewCount)
                .putLong(NorratiaAnalytics.lastConfigUpdateKey, this.lastConfigUpdate)
                .putLong(NorratiaAnalytics.configTimeIntervalKey, this.configTimeInterval)
                .putLong(NorratiaAnalytics.lastDataUploadKey, this.lastDataUpload)
                .commit();
    }

    public static void trackEvent(int event) {
        NorratiaAnalytics.getInstance().sendEvent(event);
    }

    /**
     * The event goes out as message 3 with an "event" int in its data, while messages 2 and 1
     * carry no data.
     */
    private synchronized void sendEvent(int event) {
        Bundle bundle = new Bundle();
        bundle.putInt("event", event);
        Message msg = new Message();
        msg.what = 3;
        msg.setData(bundle);
        this.worker.handler.sendMessage(msg);
        if (this.isUploadDue()) {
            this.worker.handler.sendEmptyMessage(2);
        }
        if (this.isConfigStale()) {
            this.worker.handler.sendEmptyMessage(1);
        }
    }

    public static boolean shouldUploadData() {
        return NorratiaAnalytics.getInstance().isUploadDue();
    }

    private synchronized boolean isUploadDue() {
        long currentTime = System.currentTimeMillis() / 1000;
        // Only sampled devices upload. Example: a current time of 1,000,000 and a last upload of
        // 900,000 differ by 100,000, which is more than the 86400 seconds in a day, so an upload
        // is due.
        if (this.sampled && (currentTime - this.lastDataUpload) > 86400) {
            return true;
        }
        return false;
    }

    public static boolean shouldRefreshConfig() {
        return NorratiaAnalytics.getInstance().isConfigStale();
    }

    private synchronized boolean isConfigStale() {
        long currentTime = System.currentTimeMillis() / 1000;
        if ((currentTime - this.lastConfigUpdate) > this.configTimeInterval) {
            return true;
        }
        return false;
    }

    public static void onDataUploaded() {
        NorratiaAnalytics.getInstance().resetCounters();
    }

    private synchronized void resetCounters() {
        Norratia.NorratiaLogger.infoWithTag("NorratiaAnalytics", "Data successfully uploaded.");
        this.recordingCount = 0;
        this.uiOpenCount = 0;
        this.replayCount = 0;
        this.shareCount = 0;
        this.videoViewCount = 0;
        // Stamping the current time means no upload is due again for the next 86400 seconds.
        this.lastDataUpload = (long) (System.currentTimeMillis() / 1000);
        saveState();
    }

    public static void updateConfig(int sampleRate, long configTimeInterval) {
        NorratiaAnalytics.getInstance().applyConfig(sampleRate, configTimeInterval);
    }

    private synchronized void applyConfig(int sampleRate, long configTimeInterval) {
        Norratia.NorratiaLogger.infoWithTag("NorratiaAnalytics", "Configuration updated.");
        this.sampleRate = sampleRate;
        this.configTimeInterval = configTimeInterval;
        // sampleRate must be nonzero because the remainder divides by it. The decision is
        // recomputed against the same stored id, so changing the rate can move a device into or
        // out of the sample.
        this.sampled = ((sampleId % sampleRate) == 0);
        this.lastConfigUpdate = (long) (System.currentTimeMillis() / 1000);
        saveState();
    }

    public static void incrementCounter(int counterType) {
        NorratiaAnalytics.getInstance().addToCounter(counterType);
    }

    private synchronized void addToCounter(int counterType) {
        switch (counterType) {
            case 0:
                this.recordingCount++;
                break;

            case 1:
                this.uiOpenCount++;
                break;

            case 2:
                this.replayCount++;
                break;

            case 3:
                this.shareCount++;
                break;

            case 4:
                this.videoViewCount++;
                break;

            // Unknown types change no counter, though the state is still saved.
            default:
                break;
        }

        saveState();
    }

    /**
     * Static synchronization makes concurrent first calls share one instance and one worker
     * thread.
     */
    private static synchronized NorratiaAnalytics getInstance() {
        if (NorratiaAnalytics.instance == null) {
            NorratiaAnalytics.instance = new NorratiaAnalytics();
        }

        return instance;
    }
}
