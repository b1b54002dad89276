package com.norratia.android;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts one day's event counts to the form API's analyticsData call. After the server answers
 * 200 the counts start again from zero; on any failure they are kept for the next report.
 */
final class AnalyticsUploadTask extends AsyncTask<Void, Void, Boolean> {
	private String deviceId;
	private int startRecordingCount;
	private int viewPresentedCount;
	private int replayCount;
	private int uploadCount;
	private int videoViewedCount;

	/**
	 * The counts are a snapshot taken here; the task sends these values, not the live counters.
	 */
	AnalyticsUploadTask(String deviceId, int startRecordingCount, int viewPresentedCount, int replayCount, int uploadCount, int videoViewedCount) {
		this.deviceId = deviceId;
		this.startRecordingCount = startRecordingCount;
		this.viewPresentedCount = viewPresentedCount;
		this.replayCount = replayCount;
		this.uploadCount = uploadCount;
		this.videoViewedCount = videoViewedCount;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// The form field names differ from the field names: viewPresentedCount goes as
		// ui_open_count and uploadCount as share_count.
		parameters.add(new BasicNameValuePair("device_id", deviceId));
		parameters.add(new BasicNameValuePair("recording_count", Integer.toString(startRecordingCount)));
		parameters.add(new BasicNameValuePair("ui_open_count", Integer.toString(viewPresentedCount)));
		parameters.add(new BasicNameValuePair("replay_count", Integer.toString(replayCount)));
		parameters.add(new BasicNameValuePair("share_count", Integer.toString(uploadCount)));
		parameters.add(new BasicNameValuePair("video_view_count", Integer.toString(videoViewedCount)));
		try {
			HttpResponse response = new DefaultHttpClient().execute(ApiRequests.createFormPost("analyticsData", parameters));
			return response.getStatusLine().getStatusCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean stored) {
		if (stored) {
			NorratiaAnalytics.resetCounts();
		}
	}
}
