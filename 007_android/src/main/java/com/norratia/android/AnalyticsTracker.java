/*
 * Keeps the app's per-event usage counters in memory and in SharedPreferences, hands lifecycle and
 * event messages to a background worker through its handler, and persists a device GUID in a file.
 * A single lazily created instance owns the counters, the last-upload time and the worker, and the
 * static entry points all go through it. load() must run before anything that calls save() or
 * upload(), because those look up a counter for every defined event. Counters are snapshotted by
 * upload() and cleared only when onUploadSucceeded() is called.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.UUID;

import app.util.NorratiaUtils;

public final class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private static String guid = null;
    /**
     * The fixed set of eight definitions built in the static block; iteration follows HashSet
     * order, not id order.
     */
    static HashSet<EventDefinition> events;
    /**
     * Counters keyed by event id, filled by load(); save() and upload() read one entry per
     * definition.
     */
    private SparseArray<EventCounter> stats = new SparseArray();
    /**
     * Seconds since the epoch, from currentTimeMillis() / 1000; it stays 0 until a stored value is
     * loaded or an upload time is recorded.
     */
    private long lastUploadTime;
    private AnalyticsThread worker = new AnalyticsThread();

    /**
     * Only getInstance() constructs this, so the worker thread starts on the first call to any
     * static entry point.
     */
    AnalyticsTracker() {
        worker.start();
    }

    public static void notifyStart() {
        AnalyticsTracker analytics = getInstance();
        Message msg = new Message();
        // Message codes set in this class: 1 start, 2 upload snapshot, 3 event, 4 pause, 5 video
        // id, 6 close.
        msg.what = 1;
        analytics.worker.handler.sendMessage(msg);
    }

    public static void load() {
        AnalyticsTracker analytics = getInstance();
        SharedPreferences prefs = Norratia.getSharedPreferences();
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            EventDefinition event = (EventDefinition) iterator.next();
            // A missing preference yields a counter built from a JSON default with the event's
            // name and no bins; append falls back to an ordinary put when ids arrive out of order.
            analytics.stats.append(event.id, EventCounter.fromJson(prefs.getString(event.key, "{\"name\":\"" + event.name + "\", \"bins\":[]}")));
        }
        // With the default 0, isUploadDue() is true at once.
        analytics.lastUploadTime = prefs.getLong("lastDataUpload", 0);
        // Writes the defaults straight back, so every event key exists in preferences after the
        // first load.
        analytics.save();
    }

    private void save() {
        Editor prefs = Norratia.getSharedPreferences().edit();
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            EventDefinition event = (EventDefinition) iterator.next();
            // Assumes load() ran first; an id with no stats entry makes this lookup yield null and
            // the toString call throw.
            prefs.putString(event.key, stats.get(event.id).toString());
        }
        prefs.putLong("lastDataUpload", lastUploadTime);
        // commit() writes synchronously on the calling thread.
        prefs.commit();
    }

    public static void recordEvent(int event) {
        getInstance().sendEvent(event);
    }

    private synchronized void sendEvent(int event) {
        Bundle data = new Bundle();
        // Only forwards the id to the worker; the local counters are changed by incrementEvent(),
        // not here.
        data.putInt("event", event);
        Message msg = new Message();
        msg.what = 3;
        msg.setData(data);
        worker.handler.sendMessage(msg);
    }

    public static void upload() {
        AnalyticsTracker analytics = getInstance();
        if (analytics.isUploadDue()) {
            Bundle data = new Bundle();
            Iterator iterator = events.iterator();
            while (iterator.hasNext()) {
                EventDefinition event = (EventDefinition) iterator.next();
                // Each counter's string form goes out under its preference key; the counters
                // themselves stay until onUploadSucceeded() resets them.
                data.putString(event.key, analytics.stats.get(event.id).toString());
            }
            Message msg = new Message();
            msg.what = 2;
            msg.setData(data);
            analytics.worker.handler.sendMessage(msg);
        }
    }

    public static void sendClose() {
        AnalyticsTracker analytics = getInstance();
        Message msg = new Message();
        msg.what = 6;
        analytics.worker.handler.sendMessage(msg);
    }

    public static void sendPause() {
        AnalyticsTracker analytics = getInstance();
        Message msg = new Message();
        msg.what = 4;
        analytics.worker.handler.sendMessage(msg);
    }

    public static void recordVideoId(String id) {
        AnalyticsTracker analytics = getInstance();
        Bundle data = new Bundle();
        data.putString("video_id", id);
        Message msg = new Message();
        msg.what = 5;
        msg.setData(data);
        analytics.worker.handler.sendMessage(msg);
    }

    // An upload is due once more than 12 hours (43200 s) have passed since the last one
    private synchronized boolean isUploadDue() {
        // Example: lastUploadTime 1000 and now 44201 gives 43201 > 43200, so it is due; at exactly
        // 43200 it is not.
        return System.currentTimeMillis() / 1000 - lastUploadTime > 43200;
    }

    public static void onUploadSucceeded() {
        getInstance().handleUploadSuccess();
    }

    private synchronized void handleUploadSuccess() {
        Norratia.Logger.verbose("NorratiaAnalytics", "Data successfully uploaded.");
        // Replaces every counter with an empty one named after its event, so counts already
        // uploaded are not sent again.
        for (EventDefinition e : events) {
            stats.put(e.id, new EventCounter(e.name));
        }
        lastUploadTime = System.currentTimeMillis() / 1000;
        save();
    }

    public static void markUploaded() {
        getInstance().recordUploadTime();
    }

    private synchronized void recordUploadTime() {
        // Stamps the time but keeps the counters, so the same counts appear in the next snapshot.
        lastUploadTime = System.currentTimeMillis() / 1000;
        save();
    }

    public static void incrementEvent(int id) {
        getInstance().incrementCount(id);
    }

    private synchronized void incrementCount(int id) {
        EventCounter stat = stats.get(id);
        // An id with no counter is ignored, yet save() still runs, so each call rewrites all eight
        // entries.
        if (stat != null) {
            stat.increment();
        }
        save();
    }

    private static synchronized AnalyticsTracker getInstance() {
        AnalyticsTracker analyticsTracker;
        synchronized (AnalyticsTracker.class) {
            if (instance == null) {
                instance = new AnalyticsTracker();
            }
            analyticsTracker = instance;
        }
        return analyticsTracker;
    }

    public static String getGuid() {
        // Lookup order: the config base path, then the Norratia folder on external storage, and
        // finally a fresh random UUID. Whatever is found is copied back to the base path.
        if (guid == null) {
            try {
                readGuid(NorratiaUtils.getNorratiaDir() + "/.guid");
            } catch (Exception e1) {
                try {
                    readGuid(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Norratia" + "/.guid");
                    writeGuid();
                } catch (Exception e2) {
                    guid = UUID.randomUUID().toString();
                    writeGuid();
                }
            }
        }
        return guid;
    }

    private static void readGuid(String path) throws FileNotFoundException {
        File f = new File(path);
        // The capacity comes from the file length, but only the first line is kept.
        StringBuilder guidBuf = new StringBuilder((int) f.length());
        Scanner scanner = new Scanner(f);
        try {
            guidBuf.append(scanner.nextLine());
            guid = guidBuf.toString();
            // The value is assigned before this check, so a failing check leaves it in guid until
            // a later branch of getGuid replaces it.
            UUID.fromString(guid);
        } finally {
            scanner.close();
        }
    }

    private static void writeGuid() {
        try {
            // Failures are only printed; guid stays set in memory and is still returned by
            // getGuid.
            FileWriter w = new FileWriter(NorratiaUtils.getNorratiaDir() + "/.guid");
            w.write(guid);
            w.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    static {
        events = new HashSet<>();
        events.add(new EventDefinition("RECORDING_COUNT", 0, "RECORDING_EVENT_V2"));
        events.add(new EventDefinition("UI_OPEN_COUNT", 1, "UI_OPEN_EVENT_V2"));
        events.add(new EventDefinition("REPLAY_COUNT", 2, "REPLAY_EVENT_V2"));
        events.add(new EventDefinition("NORRATIA_VIDEO_UPLOAD_SUCCEEDED_COUNT", 3, "SHARE_EVENT_V2"));
        events.add(new EventDefinition("VIDEO_VIEW_COUNT", 4, "VIDEO_VIEW_EVENT_V2"));
        events.add(new EventDefinition("LAUNCH_COUNT", 5, "APP_LAUNCH_EVENT_V2"));
        events.add(new EventDefinition("FACEBOOK_SHARE_SUCCEEDED_COUNT", 6, "FACEBOOK_SHARE_EVENT_V2"));
        events.add(new EventDefinition("TWITTER_SHARE_SUCCEEDED_COUNT", 7, "TWITTER_SHARE_EVENT_V2"));
    }

    /**
     * Declares no equals or hashCode, so the HashSet tells entries apart by identity; id keys the
     * counter, key names the preference and upload entry, and name seeds fresh counters.
     */
    static final class EventDefinition {
        int id;
        String key;
        String name;

        EventDefinition(String name, int id, String key) {
            this.name = name;
            this.id = id;
            this.key = key;
        }
    }
}
