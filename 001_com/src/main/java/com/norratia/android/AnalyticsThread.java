/*
 * Runs analytics work on a dedicated handler thread, where the handler created here receives
 * message codes and calls back into these methods. Track events are gathered from a Bundle of
 * stored JSON strings into one payload and posted over HTTP. The outcome goes to AnalyticsManager
 * as either a success or a reset of its upload timer. A codec marker file is created only when it
 * is absent, and only a newly created marker leads to a request, and only with a network
 * connection.
 */
package com.norratia.android;

import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;

import com.norratia.android.server.background.RequestSender;
import com.norratia.android.server.background.StringRequestSender;
import app.media.util.FileStorage;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsThread extends NorratiaHandlerThread {
	
	/**
	 * Message codes read by EventMessageHandler's switch, so the values must stay distinct for
	 * dispatch to work.
	 */
	public static final int MESSAGE_NOTIFY_EVENT = 3;
	public static final int MESSAGE_SEND_EVENT = 2;
	public static final int MESSAGE_WRITE_CODEC_MARKER = 4;
    public static final int MESSAGE_SEND_VIDEO_ID = 5;

	public AnalyticsThread() {
		super("norratia-analytics");
	}

	@Override
	protected final WorkerHandler createHandler() {
		return new EventMessageHandler(getLooper(), this);
	}
	
	public final void writeCodecMarker() {
		try {
            File file = new File(FileStorage.getStorageDirectory() + "/.codec");
            // An existing marker ends the method early, so the request below is sent only by the
            // call that created the file.
            if (file.exists()) {
            	// marker file already exists
                return;
            }
            // Opening and closing the writer creates an empty file, and its presence, not its
            // content, is the marker.
            FileWriter fw = new FileWriter(file);
            fw.close();
		} catch (Exception e) {
			Norratia.Logger.warn("Error writing codec file...");
			e.printStackTrace();
			return;
		}

		// Without a connection the marker stays written but nothing is sent, and later calls won't
		// retry because the file now exists.
		if (!FileStorage.isNetworkConnected()) {
			return;
		}
		RequestSender.sendRequest();
	}

    public static void sendVideoId(String video_id) {
        StringRequestSender.sendRequest(video_id);
    }
	
	public final void sendTrackEvent(Bundle bundle) {
		JSONObject payload = buildEventPayload(bundle);
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connect and read waits are each capped at timeoutMillis, 20000 ms, so a stalled server
		// ends the attempt after about 20 s.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpPost request = ApiRequests.createJsonPost("trackEvent", payload);

		boolean success = false;
		HttpResponse response = null;
		try {
			response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				success = true;
			} else {
				// A non-200 body is parsed only to log status_reason; a body that isn't JSON
				// throws into the catch below, leaving success false.
				JSONObject replyJson = new JSONObject(EntityUtils.toString(response.getEntity()));
				if (replyJson.has("status_reason")) {
					Norratia.Logger.warn("Response from analytics not OK, status_reason: " + replyJson.getString("status_reason"));
				}
			}
		} catch (Exception e) {
			Norratia.Logger.warn("Something went wrong connecting to analytics...");
			e.printStackTrace();
		}
		
		// Only status 200 counts as success, and errors, timeouts and other statuses reset the
		// upload timer instead.
		if (success) {
			AnalyticsManager.onUploadSucceeded();
		} else {
			AnalyticsManager.resetUploadTimer();
		}
	}
	
	private JSONObject buildEventPayload(Bundle data) {
		JSONObject eventPayload = new JSONObject();
		// A JSONException stops filling where it occurs, yet the partly built object is still
		// returned and posted.
		try {
			// app_id
			JSONObject appId = new JSONObject();
			appId.put("key", "DEVELOPER_KEY");
			appId.put("value", NorratiaSettings.getDeveloperKey());
			eventPayload.put("app_id", appId);

			// device_info
			JSONObject deviceInfo = new JSONObject();
			JSONObject android = new JSONObject();
			android.put("device", Build.DEVICE);
			android.put("board", Build.BOARD);
			android.put("model", Build.MODEL);
			android.put("sdk_int", Build.VERSION.SDK_INT);
			deviceInfo.put("android", android);
			eventPayload.put("device_info", deviceInfo);

			// events
			JSONArray events = new JSONArray();
			for (AnalyticsManager.EventDefinition eventType : AnalyticsManager.eventTypes) {
				if (data.containsKey(eventType.prefKey)) {
					JSONObject eventTypeData = new JSONObject(data.getString(eventType.prefKey));
					
					// add each bin of the event type to the array, tagged with its name and grouping id
					addBinsToArray(events, eventTypeData);
				}
			}
			eventPayload.put("event", events);

			// device_time
			long currTimeInSeconds = System.currentTimeMillis() / 1000;
			// Whole seconds since the epoch: 12345 ms becomes 12, with the remainder dropped by
			// integer division.
			eventPayload.put("device_time", currTimeInSeconds);

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return eventPayload;
	}
	
	/**
	 * With name "open", grouping_id "g1" and two bins, two bin objects are changed in place to
	 * carry both tags and are appended. If any of the three keys is missing, nothing is added.
	 */
	private static void addBinsToArray(JSONArray array, JSONObject eventTypeData) throws JSONException {
		if (eventTypeData.has("name") && eventTypeData.has("grouping_id") &&
				eventTypeData.has("bins")) {
			JSONArray bins = eventTypeData.getJSONArray("bins");
			for (int i = 0; i < bins.length(); i++) {
				JSONObject bin = bins.getJSONObject(i);
				bin.put("name", eventTypeData.getString("name"));
				bin.put("grouping_id", eventTypeData.getString("grouping_id"));
				array.put(bin);
			}

		}
	}

	// Connection and socket timeout for analytics requests
	private static int timeoutMillis = 20000;

	/**
	 * Only resets the event in AnalyticsManager, and the handler calls uploadData right after.
	 */
	public static void notifyEvent(int eventType) {
		AnalyticsManager.resetEvent(eventType);
	}
}
