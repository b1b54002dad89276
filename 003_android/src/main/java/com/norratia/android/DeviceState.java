package com.norratia.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.SparseArray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps per-device event counts in SharedPreferences. Counting and uploads run through the
 * AnalyticsThread handler. Shared state is guarded by the instance lock.
 */
public final class DeviceState
{

	private static DeviceState instance = null;

	// Counters keyed by event type: 0 recording, 1 UI open, 2 replay, 3 share, 4 video view
	private SparseArray<EventCounter> counters = new SparseArray<EventCounter>();
	private long lastUploadTime;
	// When the pending upload was queued, in seconds; kept in memory only.
	private long uploadQueuedTime;
	private LinkedList<EventCounter> pastEvents = new LinkedList<EventCounter>();
	// Counters carried by the pending upload; removed from pastEvents once it succeeds.
	private LinkedList<EventCounter> uploadingEvents = new LinkedList<EventCounter>();

    private AnalyticsThread uploader;

	DeviceState()
	{
		// Order matters: lastUploadTime must be loaded before saveCounters, or the save would
		// write 0 over the stored upload time.
		SharedPreferences preferences = Norratia.getSharedPreferences();
		loadOrCreateUuid(preferences);
		loadCounters(preferences);
		lastUploadTime = preferences.getLong("lastDataUpload", 0);
		// Writes the loaded or default counters back, so every key exists in preferences from now
		// on.
		saveCounters();

        // Started last, so dispatchEvent can only post to the handler once the counters are
        // loaded.
        this.uploader = new AnalyticsThread();
        this.uploader.start();
	}

	/**
	 * Gets the UUID of the device. If one doesn't exist for this device, it will create one.
	 */
	private static void loadOrCreateUuid(SharedPreferences preferences)
	{
		String uuid = null;
        try
        {
            //Check to see if a UUID is stored on the SD card.
            String extStorageLocation = Environment.getExternalStorageDirectory().getPath() + "/Norratia/.guid";
            File uuidFile = new File(extStorageLocation);

            // The file length is only the builder's starting capacity; lines are joined with the
            // platform separator and then trimmed.
            StringBuilder text = new StringBuilder((int) uuidFile.length());
            Scanner scanner = new Scanner(uuidFile);
            String NL = System.getProperty("line.separator");
            try
            {
                while (scanner.hasNextLine())
                {
                    text.append(scanner.nextLine() + NL);
                }
                uuid = text.toString().trim();
            }
            finally
            {
                scanner.close();
            }

            // Checks the format only; a missing file, an unreadable file or a malformed value all
            // land in the catch and get a fresh UUID.
            UUID.fromString(uuid);
        }
        catch (Exception e)
        {
            //No valid UUID exists, so we create a new one.
            uuid = UUID.randomUUID().toString();

            //Write the UUID to the SD card.
            try
            {
                FileWriter uuidFileWriter = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/Norratia/.guid");
                uuidFileWriter.write(uuid);
                uuidFileWriter.close();
            }
            catch (IOException f)
            {
                // A failed write is logged and ignored; the new UUID is still stored in
                // preferences below.
                f.printStackTrace();
            }
        }
        preferences.edit().putString("uuid", uuid).apply();
	}

	private void loadCounters(SharedPreferences preferences)
	{
		// Each default is a counter with only a name, used on first run or when the key is absent.
		counters.append(0, EventCounter.fromJson(preferences.getString("RECORDING_EVENT", "{'name':'RECORDING_COUNT'}")));
		counters.append(1, EventCounter.fromJson(preferences.getString("UI_OPEN_EVENT", "{'name':'UI_OPEN_COUNT'}")));
		counters.append(2, EventCounter.fromJson(preferences.getString("REPLAY_EVENT", "{'name':'REPLAY_COUNT'}")));
		counters.append(3, EventCounter.fromJson(preferences.getString("SHARE_EVENT", "{'name':'SHARE_COUNT'}")));
		counters.append(4, EventCounter.fromJson(preferences.getString("VIDEO_VIEW_EVENT", "{'name':'VIDEO_VIEW_COUNT'}")));

		try
		{
			// If parsing fails partway through, the events added before the bad entry are kept.
			JSONArray pastEventEvents = new JSONArray(preferences.getString("PAST_EVENTS_KEY", "[]"));
			for (int i = 0; i < pastEventEvents.length(); i++)
				pastEvents.add(EventCounter.fromJson(pastEventEvents.getJSONObject(i)));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves data from counters to SharedPreferences.
	 */
	private void saveCounters()
	{
		JSONArray eventsArray = new JSONArray();
		for (EventCounter c : pastEvents)
			eventsArray.put(c.toJson());
		// Saved synchronously with commit, unlike the UUID, which uses apply.
		Norratia.getSharedPreferences().edit().
			putString("RECORDING_EVENT", counters.get(0).toString()).
			putString("UI_OPEN_EVENT", counters.get(1).toString()).
			putString("REPLAY_EVENT", counters.get(2).toString()).
			putString("SHARE_EVENT", counters.get(3).toString()).
			putString("VIDEO_VIEW_EVENT", counters.get(4).toString()).
			putString("PAST_EVENTS_KEY", eventsArray.toString()).
			putLong("lastDataUpload", lastUploadTime).
			commit();
	}

	/**
	 *  Queues the counter for eventType to be incremented and queues an upload if one is due.
	 */
    public static void recordEvent(int eventType)
    {
        getInstance().dispatchEvent(eventType);
    }

    // handles the business logic of determining if an upload is due
    private synchronized void dispatchEvent(int eventType)
    {
        Bundle b = new Bundle();
        b.putInt("event", eventType);

        Message m = new Message();
        // Message 3 only queues the increment. The snapshot below is built on this thread and is
        // not guaranteed to include this event.
        m.what = 3; // count the event
        m.setData(b);

        // count the event (on the non-ui thread)
        uploader.handler.sendMessage(m);

        if (isUploadDue())
        {
            JSONArray pastEventsArray = new JSONArray();
            for (EventCounter aCounter : pastEvents)
                pastEventsArray.put(aCounter.toJson());

            // Seconds, not milliseconds, matching lastUploadTime.
            long uploadTime = System.currentTimeMillis()/1000;
            for (int i = 0; i < counters.size(); i++)
            {
                EventCounter counter = counters.valueAt(i);
                counter.timestamp = uploadTime;
            }

            Bundle b1 = new Bundle();
            b1.putString("RECORDING_EVENT", counters.get(0).toString());
            b1.putString("UI_OPEN_EVENT", counters.get(1).toString());
            b1.putString("REPLAY_EVENT", counters.get(2).toString());
            b1.putString("SHARE_EVENT", counters.get(3).toString());
            b1.putString("VIDEO_VIEW_EVENT", counters.get(4).toString());
            b1.putString("PAST_EVENTS_KEY", pastEventsArray.toString());

            Message m1 = new Message();
            m1.what = 2; // upload the counters
            m1.setData(b1);

            uploader.handler.sendMessage(m1);

            // Counts recorded from here on go to fresh counters; the sent ones are kept with the
            // past events until the upload succeeds.
            uploadQueuedTime = uploadTime;
            uploadingEvents = new LinkedList<EventCounter>(pastEvents);
            for (int i = 0; i < counters.size(); i++)
            {
                uploadingEvents.add(counters.valueAt(i));
                pastEvents.add(counters.valueAt(i));
            }
            counters.put(0, new EventCounter("RECORDING_COUNT"));
            counters.put(1, new EventCounter("UI_OPEN_COUNT"));
            counters.put(2, new EventCounter("REPLAY_COUNT"));
            counters.put(3, new EventCounter("SHARE_COUNT"));
            counters.put(4, new EventCounter("VIDEO_VIEW_COUNT"));
            saveCounters();
        }
    }
	/**
	 *  Returns true when more than 12 hours have passed since the last upload and since the last queued upload, indicating that counter data needs to be uploaded.
	 */
	private synchronized boolean isUploadDue()
	{
		//Upload every 12 hours
		long timeNow = System.currentTimeMillis() / 1000;
		// Times are in seconds: 43200 is 12 hours. With no stored upload time, lastUploadTime is
		// 0, so the first check is always due.
		return (timeNow - Math.max(lastUploadTime, uploadQueuedTime) > 43200);
	}

	/**
	 *  Once upload is complete, drop the uploaded counters and update timestamp
	 */
	public static void onUploadSucceeded()
	{
		DeviceState.getInstance().resetCounters();
	}

	private synchronized void resetCounters()
	{
		Norratia.Logger.verbose("NorratiaAnalytics", "Data successfully uploaded.");
		// Only the counters sent with the upload are dropped; counts recorded since then stay.
        pastEvents.removeAll(uploadingEvents);
        uploadingEvents.clear();
		lastUploadTime = System.currentTimeMillis() / 1000;

		saveCounters();
	}

    public static void archiveCounters()
    {
        getInstance().doArchiveCounters();
    }

	/**
	 * Moves the current counters into pastEvents and starts fresh ones. It also restarts the
	 * 12-hour upload clock.
	 */
	private synchronized void doArchiveCounters()
	{
		for (int i = 0; i < counters.size(); i++)
		{
			EventCounter counter = counters.valueAt(i);
			pastEvents.add(counter);
		}
		counters.put(0, new EventCounter("RECORDING_COUNT"));
		counters.put(1, new EventCounter("UI_OPEN_COUNT"));
		counters.put(2, new EventCounter("REPLAY_COUNT"));
		counters.put(3, new EventCounter("SHARE_COUNT"));
		counters.put(4, new EventCounter("VIDEO_VIEW_COUNT"));

		lastUploadTime = System.currentTimeMillis()/1000;

		saveCounters();
	}

    public static void countEvent(int eventType)
    {
        getInstance().incrementCounter(eventType);
    }

	private synchronized void incrementCounter(int eventType)
	{
		EventCounter counter;
        counter = counters.get(eventType);
		// An unknown event type is ignored, but the counters are still saved.
		if (counter != null)
		{
			counter.increment();
		}
		saveCounters();
	}

	/**
	 * Lazily created under the class lock, so only one analytics thread is started.
	 */
	private synchronized static DeviceState getInstance()
	{
		if (instance == null)
			instance = new DeviceState();
		return instance;
	}

	public static String getUuid()
	{
		SharedPreferences prefs = Norratia.getSharedPreferences();
		if (!prefs.contains("uuid"))
		{
			loadOrCreateUuid(prefs);
		}
		String uuid = Norratia.getSharedPreferences().getString("uuid", "");
		return uuid;
	}
}
