/*
 * Dispatches messages on the analytics thread's looper to AnalyticsThread by their what code,
 * reading arguments from the data Bundle under "event" and "video_id". A notify-event message
 * resets that event and then starts an upload, and unlisted codes are ignored.
 */
package com.norratia.android;

import android.os.Looper;
import android.os.Message;

final class EventMessageHandler extends WorkerHandler {

	private AnalyticsThread analytics;

	public EventMessageHandler(Looper looper, AnalyticsThread analytics) {
		super(looper);
		this.analytics = analytics;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case AnalyticsThread.MESSAGE_NOTIFY_EVENT:
			AnalyticsThread.notifyEvent(msg.getData().getInt("event"));
			AnalyticsManager.uploadData();
			break;
		case AnalyticsThread.MESSAGE_SEND_EVENT:
			analytics.sendTrackEvent(msg.getData());
			break;
		case AnalyticsThread.MESSAGE_WRITE_CODEC_MARKER:
			analytics.writeCodecMarker();
			break;
		case AnalyticsThread.MESSAGE_SEND_VIDEO_ID:
			AnalyticsThread.sendVideoId(msg.getData().getString("video_id"));
			break;
		}
	}

	@Override
	public final void postProcessMessage(Message msg) {
	}
}
