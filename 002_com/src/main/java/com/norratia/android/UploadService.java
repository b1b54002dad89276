/*
 * Runs uploads as an Android service. Each start command records the intent's local video id in a
 * static synchronized set, may promote the service to the foreground with a notification, and
 * starts an UploadTask thread on the intent. doCleanup removes the id and, when the foreground
 * setting is on and no ids remain, leaves the foreground and stops the service. isUploading
 * reports whether an id is still in that set.
 */
package com.norratia.android;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.util.NorratiaUtils;

public class UploadService extends Service {
	/**
	 * Static and synchronized, so the set is shared across service instances and the threads that
	 * call doCleanup and isUploading.
	 */
	private static Set<String> uploadingVideoIds = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String videoId = intent.getStringExtra("local_video_id");
		if (videoId != null && videoId.length() > 0) {
			uploadingVideoIds.add(videoId);
		}
		if (NorratiaSettings.getDoForegroundUploadService() == true) {
			int iconId = NorratiaUtils.getResourceId("drawable", "norratia");
			try {
				// The app's own icon is preferred; 0 means the app set none. If the lookup fails,
				// the Norratia drawable found just above stays in use.
				int packageIconId = getPackageManager().getApplicationInfo(
						getPackageName(), 0).icon;
				if (packageIconId != 0) {
					iconId = packageIconId;
				} else {
					Norratia.Logger
							.warn("App icon not set! Defaulting to the Norratia icon.");
				}
			} catch (Exception ex) {
				Norratia.Logger
						.warn("Couldn't find this app's icon ID. Using the Norratia icon in its place.");
				ex.printStackTrace();
			}
			Notification.Builder builder = new Notification.Builder(this);
			Notification notification = builder
					.setContentTitle(NorratiaUtils.getString("norratia"))
					.setContentText(NorratiaUtils.getString("norratiaUploading"))
					.setSmallIcon(iconId).build();
			// The same notification id is used on every start, so repeated uploads update one
			// foreground notification rather than adding more.
			startForeground(314159, notification);
		}
		(new UploadTask(this, intent)).start();
		// With START_NOT_STICKY, the system does not recreate the service after killing it, so
		// onStartCommand never runs with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void doCleanup(String videoId) {
		if (videoId != null && videoId.length() > 0) {
			uploadingVideoIds.remove(videoId);
		}
		boolean doForeground = NorratiaSettings.getDoForegroundUploadService();
		// When the foreground setting is off, this method never stops the service.
		if (doForeground == true && uploadingVideoIds.size() == 0) {
			stopForeground(true);
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Norratia.Logger.verbose("UploadService", "Destroying upload service...");
	}

	public static boolean isUploading(String videoId) {
		return uploadingVideoIds.contains(videoId);
	}
}
