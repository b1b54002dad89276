/*
 * Counts app events per type, keeps the counts in shared preferences and passes work to a
 * background AnalyticsThread through its handler. One lazily built instance sets up a device id,
 * loads the stored counters, writes them straight back with the last upload time and starts the
 * worker. The static entry points post messages whose what codes mark an event (3), a counter
 * snapshot to upload (2), an upload success (4) and a video id (5). The private methods that
 * change the counters or the upload time are synchronized and commit each change at once.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.SparseArray;

import app.media.util.FileStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.UUID;

public final class AnalyticsManager {
    /**
     * Fixed set of event types, filled by the static block below; EventDefinition keeps identity
     * equality, so each added object is its own entry and iteration order is unspecified.
     */
    static HashSet<EventDefinition> eventTypes = new HashSet<EventDefinition>();

    /**
     * Background thread whose handler receives every message posted by the static entry points.
     */
    private AnalyticsThread worker;
    /**
     * One counter per event type, keyed by EventDefinition.id; loadCounters fills an entry for
     * every definition.
     */
    private SparseArray<EventCounter> eventCounters;
    /**
     * Seconds since the epoch of the last upload, or 0 when none was stored, which makes the first
     * isUploadDue call true.
     */
    private long lastUploadTime;

    AnalyticsManager() {
        eventCounters = new SparseArray<EventCounter>();
        SharedPreferences sp = Norratia.getSharedPreferences();
        AnalyticsManager.initGuid(sp);
        loadCounters(sp);
        lastUploadTime = sp.getLong("lastDataUpload", 0);
        // Writing straight back stores the default JSON for any event type that had none yet, so
        // every preference key exists afterwards.
        saveCounters();
        worker = new AnalyticsThread();
        worker.start();
    }

    /**
     * Reads the id from the first line of .guid under external storage. A missing or empty file,
     * or text that is not a UUID, throws into the catch, which makes a random UUID and tries to
     * write it under FileStorage's directory. A failed write is only printed, and the new id is
     * still stored in preferences.
     */
    private static void initGuid(SharedPreferences pref) {
        String uuid;

        try {
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Norratia/.guid");

            StringBuilder text = new StringBuilder((int) file.length());
            Scanner scanner = new Scanner(file);
            try{
                text.append(scanner.nextLine());
                uuid = text.toString();
            }finally{
                scanner.close();
            }

            // throws if the stored id is not a valid UUID, so a new one is made
            UUID.fromString(uuid);
        } catch(Exception ex) {
            uuid = UUID.randomUUID().toString();
            FileWriter writer = null;
            try {
                writer = new FileWriter(FileStorage.getStorageDirectory() + "/.guid");
                writer.write(uuid);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        pref.edit().putString("uuid", uuid).apply();
    }

    private void loadCounters(SharedPreferences pref) {
        for (EventDefinition definition : AnalyticsManager.eventTypes) {
            // A type with no stored JSON starts from an object holding its name and an empty bins
            // array.
            EventCounter eventCounter = EventCounter.fromJson(pref.getString(definition.prefKey, "{\"name\":\"" + definition.name + "\", \"bins\":[]}"));
            eventCounters.append(definition.id, eventCounter);
        }

    }

    private void saveCounters() {
        SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();

        for (EventDefinition definition : eventTypes) {
            // Relies on loadCounters having put an entry for every definition; a missing one would
            // make toString throw.
            EventCounter eventCounter = eventCounters.get(definition.id);
            editor.putString(definition.prefKey, eventCounter.toString());
        }

        editor.putLong("lastDataUpload", lastUploadTime);
        // commit writes synchronously, and every caller holds the instance or class lock while it
        // runs.
        editor.commit();
    }

    /**
     * Returns once the message is queued; the worker handles it later on its own thread.
     */
    public static void trackEvent(int event) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.sendEventMessage(event);
    }

    private synchronized void sendEventMessage(int event) {
        Bundle data = new Bundle();
        data.putInt("event", event);
        Message message = new Message();
        message.what = 3;
        message.setData(data);
        worker.handler.sendMessage(message);
    }

    /**
     * Snapshots every counter as a string under its preference key and posts it ahead of messages
     * already waiting. Nothing is sent when the last upload is under 12 hours old, and the
     * counters are only cleared later by handleUploadSucceeded.
     */
    public static void uploadData() {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        if(analyticsManager.isUploadDue()) {
            Bundle data = new Bundle();
            for (EventDefinition definition : AnalyticsManager.eventTypes) {
                EventCounter eventCounter = analyticsManager.eventCounters.get(definition.id);
                data.putString(definition.prefKey, eventCounter.toString());
            }

            Message message = new Message();
            message.what = 2;
            message.setData(data);
            analyticsManager.worker.handler.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * Posts the success to the worker thread, whereas onUploadSucceeded applies it on the calling
     * thread.
     */
    public static void sendUploadSucceeded() {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        Message message = new Message();
        message.what = 4;
        analyticsManager.worker.handler.sendMessage(message);
    }

    public static void trackVideoId(String videoId) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        Bundle data = new Bundle();
        data.putString("video_id", videoId);
        Message message = new Message();
        message.what = 5;
        message.setData(data);
        analyticsManager.worker.handler.sendMessage(message);
    }

    // an upload is due once 12 hours have passed since the last one
    private synchronized boolean isUploadDue() {
        long now = System.currentTimeMillis() / 1000;
        // Example: lastUploadTime 1000 and now 44201 give 43201 > 43200, so an upload is due; at
        // exactly 43200 seconds it is not yet due.
        return now - lastUploadTime > 43200;
    }

    public static void onUploadSucceeded() {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.handleUploadSucceeded();
    }

    /**
     * Replaces each counter with an empty one, stamps the time in seconds and saves, so the next
     * upload is due 12 hours from now.
     */
    private synchronized void handleUploadSucceeded() {
        Norratia.Logger.verbose("NorratiaAnalytics", "Data successfully uploaded.");
        for (EventDefinition definition : AnalyticsManager.eventTypes) {
            eventCounters.put(definition.id, new EventCounter(definition.name));
        }

        lastUploadTime = System.currentTimeMillis() / 1000;
        saveCounters();
    }

    public static void resetUploadTimer() {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.updateUploadTime();
    }

    /**
     * Moves the upload time to now without touching the counters, so the next upload waits another
     * 12 hours.
     */
    private synchronized void updateUploadTime() {
        lastUploadTime = System.currentTimeMillis() / 1000;
        saveCounters();
    }

    public static void resetEvent(int event) {
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.resetEventCounter(event);
    }

    /**
     * Increments the counter stored under the given id; an unknown id changes nothing, but the
     * counters are still saved.
     */
    private synchronized void resetEventCounter(int event) {
        EventCounter eventCounter = eventCounters.get(event);
        if(eventCounter != null) {
            eventCounter.increment();
        }

        saveCounters();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance; the
     * constructor runs inside this lock.
     */
    private synchronized static AnalyticsManager getInstance() {
        if(instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Creates the id when preferences lack it, then reads it back; the empty-string default shows
     * only if the key is still absent.
     */
    public static String getUuid() {
        SharedPreferences sp = Norratia.getSharedPreferences();

        if(!sp.contains("uuid")) {
            AnalyticsManager.initGuid(sp);
        }
        return Norratia.getSharedPreferences().getString("uuid", "");
    }

    private static AnalyticsManager instance;
    static {
        // Ids must be unique because they key eventCounters; the preference keys also label each
        // counter in the upload bundle.
        eventTypes.add(new EventDefinition("RECORDING_COUNT", 0, "RECORDING_EVENT_V2"));
        eventTypes.add(new EventDefinition("UI_OPEN_COUNT", 1, "UI_OPEN_EVENT_V2"));
        eventTypes.add(new EventDefinition("REPLAY_COUNT", 2, "REPLAY_EVENT_V2"));
        eventTypes.add(new EventDefinition("NORRATIA_VIDEO_UPLOAD_SUCCEEDED_COUNT", 3, "SHARE_EVENT_V2"));
        eventTypes.add(new EventDefinition("VIDEO_VIEW_COUNT", 4, "VIDEO_VIEW_EVENT_V2"));
        eventTypes.add(new EventDefinition("LAUNCH_COUNT", 5, "APP_LAUNCH_EVENT_V2"));
        eventTypes.add(new EventDefinition("FACEBOOK_SHARE_SUCCEEDED_COUNT", 6, "FACEBOOK_SHARE_EVENT_V2"));
        eventTypes.add(new EventDefinition("TWITTER_SHARE_SUCCEEDED_COUNT", 7, "TWITTER_SHARE_EVENT_V2"));
    }

    /**
     * Ties an event's counter name, the int id that trackEvent and the counter map use, and the
     * preference key its counter is stored under.
     */
    static final class EventDefinition {

        String name;
        int id;
        String prefKey;

        EventDefinition(String name, int id, String prefKey) {
            this.name = name;
            this.id = id;
            this.prefKey = prefKey;
        }
    }
}
