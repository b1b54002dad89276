/*
 * Sends analytics events to the server over HTTP with a bounded retry loop, and reports the final
 * result to DeviceState. sendEvents turns a Bundle of serialized events into one JSON payload
 * through buildEventPayload. It gets a JSON POST for the "trackEvent" endpoint from ApiRequests
 * and retries until it gets a 200 status, the server sends a non-retriable 500, or the attempts
 * run out. Success or failure is then passed on through DeviceState.onAnalyticsSuccess or
 * onAnalyticsFailure. Work runs on an AsyncWorker whose handler is an EventHandler bound to this
 * worker's looper.
 */
package com.norratia.android;

import android.os.Bundle;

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

import com.norratia.android.Norratia.NorratiaLog;

final public class AnalyticsThread extends AsyncWorker {

	/**
	 * Used as both the connection timeout and the socket read timeout, so one slow attempt can
	 * wait up to 20 s for each of the two.
	 */
	private static int timeoutMillis = 20000;
	/**
	 * Counts whole attempts, not retries after the first: counter runs 0 to 4, which gives five
	 * calls to client.execute.
	 */
	private static int maxRetries    = 5;

	public final void sendEvents(Bundle bundle) {
		// The payload and the request are built once, and the same HttpPost is sent again on every
		// attempt.
		final JSONObject payload = AnalyticsThread.buildEventPayload(bundle);

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
		HttpConnectionParams.setSoTimeout(params, timeoutMillis);
		HttpClient client = new DefaultHttpClient(params);
		HttpPost request = ApiRequests.createJsonPost("trackEvent", payload);

		HttpResponse response = null;
		boolean exception = false;
     	int counter = 0;
		while (counter < maxRetries) {
			try {
				// The flag is cleared at the start of each attempt, so after the loop it only
				// reflects whether the last attempt threw.
				exception = false;
				response = client.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					break;
				} else if (code == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					// A 500 body that is not valid JSON makes this throw JSONException, which the
					// catch below handles like a connection error, and the loop retries.
					JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity()));
					if (responseJson.has("status_reason")) {
						String statusReason = responseJson.getString("status_reason");
						NorratiaLog.warn("Response from analytics not OK, status_reason: " + statusReason);
					}
					// If "retriable" is missing or true, the loop falls through to ++counter and
					// tries again.
					if (responseJson.has("retriable")) {
						boolean retriable = responseJson.getBoolean("retriable");
						if (retriable == false) {
							// Pushing counter to maxRetries + 1 (break skips the ++counter below)
							// is what routes this case into the failure
							// branch after the loop.
							counter = maxRetries + 1;
							break;
						}
					}
				} else {
					NorratiaLog.warn("Response from analytics not OK, retrying...");
				}
			}
			catch (Exception e) {
				exception = true;
				NorratiaLog.warn("Something went wrong connecting to analytics, retrying...");
				e.printStackTrace();
			}
			++counter;
		}
		// Non-retriable case: counter is 6, which is greater than 5. Exhaustion by exceptions:
		// counter is 5 and the last attempt threw. Either way the failure callback runs.
		if (counter > maxRetries || exception == true) {
			NorratiaLog.error("After trying " + maxRetries + " times, unable to connect to analytics. " +
							 "Giving up.");
			DeviceState.onAnalyticsFailure();
		}
		else {
			// When every attempt got a non-200 status without throwing, the code reaches here with
			// a non-OK code, and neither callback is called.
			if (response != null) {
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					DeviceState.onAnalyticsSuccess();
				}
			}
		}
	}

	private static JSONObject buildEventPayload(Bundle bundle) {
		JSONObject payload = new JSONObject();
		try {
			JSONObject appId = new JSONObject();
			appId.put("key", "DEVELOPER_KEY");
			appId.put("value", Norratia.getDeveloperKey());
			payload.put("app_id", appId);

			JSONArray events = new JSONArray();

			// Single events are added in a fixed order (recording, replay, share, UI open, video
			// view), and each bundle value must be a JSON object string.
			if (bundle.containsKey("RECORDING_EVENT")) {
				JSONObject event = new JSONObject(bundle.getString("RECORDING_EVENT"));
				events.put(event);
			}
			if (bundle.containsKey("REPLAY_EVENT")) {
				JSONObject event = new JSONObject(bundle.getString("REPLAY_EVENT"));
				events.put(event);
			}
			if (bundle.containsKey("SHARE_EVENT")) {
				JSONObject event = new JSONObject(bundle.getString("SHARE_EVENT"));
				events.put(event);
			}
			if (bundle.containsKey("UI_OPEN_EVENT")) {
				JSONObject event = new JSONObject(bundle.getString("UI_OPEN_EVENT"));
				events.put(event);
			}
			if (bundle.containsKey("VIDEO_VIEW_EVENT")) {
				JSONObject event = new JSONObject(bundle.getString("VIDEO_VIEW_EVENT"));
				events.put(event);
			}
			// PAST_EVENTS_KEY must hold a JSON array string, and its objects are appended after
			// the single events.
			if (bundle.containsKey("PAST_EVENTS_KEY")) {
				JSONArray pastEvents = new JSONArray(bundle.getString("PAST_EVENTS_KEY"));
				for (int i = 0; i < pastEvents.length(); ++i) {
					JSONObject event = pastEvents.getJSONObject(i);
					events.put(event);
				}
			}

			payload.put("event", events);
			// Epoch seconds from integer division, so for example 12345 ms becomes 12.
			payload.put("device_time", System.currentTimeMillis() / 1000);
		}
		catch (JSONException e) {
			// A parse error partway through returns whatever was already put, for example app_id
			// without "event" or "device_time".
			e.printStackTrace();
		}

		return payload;
	}
	public static void notifyState(int state) {
		DeviceState.updateState(state);
	}
	public AnalyticsThread() {
		// The name string is passed to the AsyncWorker constructor.
		super("streamco-analytics");
	}

	@Override
	protected final BaseHandler createHandler() {
		// The handler is created on this worker's looper and gets a reference back to this worker.
		EventHandler newHandler = new EventHandler(getLooper(), this);
		return newHandler;
	}

}
