/*
 * Collects upload options through chained setters and turns them into an explicit Intent aimed at
 * UploadService, with one string-keyed extra per option. The constructor gives every field a
 * starting value, so buildIntent can be called straight away, and each setter returns the builder
 * for chaining.
 */
package com.norratia.android;

import android.content.Intent;

import java.util.HashSet;

import org.json.JSONObject;

public final class UploadRequestBuilder {
	private String title;
	private String message;
	private String youtubeDescription;
	private String facebookDescription;
	private String twitterDescription;
	private String youtubeKeywords;
	private boolean hasVoiceEnabled;
	private double videoDuration;
	/**
	 * Network names collected by addSharedOn; being a HashSet, a repeated name is stored once, and
	 * null names are skipped.
	 */
	private HashSet<String> sharedOn;
	/**
	 * Never null: it starts as an empty object and setDeveloperMetadata ignores null, so
	 * buildIntent can always call toString on it.
	 */
	private JSONObject developerMetadata;
	private String videoDirectoryPath;
	private String localVideoId;
	private String serverVideoId;
	private boolean isReshare;

	public UploadRequestBuilder() {
		// Titles, descriptions and keywords start from the Norratia defaults and have no setters
		// here.
		title = NorratiaSettings.getDefaultVideoTitle();
		youtubeDescription = NorratiaSettings.getDefaultYoutubeDescription();
		facebookDescription = NorratiaSettings.getDefaultFacebookDescription();
		twitterDescription = NorratiaSettings.getDefaultTwitterDescription();
		youtubeKeywords = NorratiaSettings.getDefaultYoutubeKeywords();
		hasVoiceEnabled = false;
		videoDuration = 0.0;
		sharedOn = new HashSet<String>();
		developerMetadata = new JSONObject();
		videoDirectoryPath = null;
		localVideoId = null;
		serverVideoId = null;
		isReshare = false;
	}

	public final UploadRequestBuilder setMessage(String msg) {
		this.message = msg;
		return this;
	}
	
	public final UploadRequestBuilder setHasVoiceEnabled(boolean hasVoice) {
		this.hasVoiceEnabled = hasVoice;
		return this;
	}

	public final UploadRequestBuilder setVideoDuration(double videoDuration) {
		this.videoDuration = videoDuration;
		return this;
	}

	public final UploadRequestBuilder addSharedOn(String network) {
		if (network != null) {
			sharedOn.add(network);
		}
		return this;
	}

	public final UploadRequestBuilder setDeveloperMetadata(JSONObject md) {
		if (md != null) {
			this.developerMetadata = md;
		}
		return this;
	}

	public final UploadRequestBuilder setVideoDirectoryPath(String videoDirectoryPath) {
		this.videoDirectoryPath = videoDirectoryPath;
		return this;
	}

	public final UploadRequestBuilder setLocalVideoId(String lVideoId) {
		this.localVideoId = lVideoId;
		return this;
	}

	public final UploadRequestBuilder setServerVideoId(String sVideoId) {
		this.serverVideoId = sVideoId;
		return this;
	}
	
	public final UploadRequestBuilder setReshare(boolean reshare) {
		this.isReshare = reshare;
		return this;
	}

	public final Intent buildIntent() {
		// The explicit component uses the application context from NorratiaSettings, so building
		// the Intent needs no Activity.
		Intent intent = new Intent(NorratiaSettings.getAppContext(), UploadService.class);
		intent.putExtra("title", title);
		// "message" and "server_video_id" are left out when null, while "video_directory_path" and
		// "local_video_id" are always put, possibly as null.
		if (message != null) {
			intent.putExtra("message", message);
		}
		intent.putExtra("description", youtubeDescription);
		intent.putExtra("facebook_description", facebookDescription);
		intent.putExtra("twitter_description", twitterDescription);
		intent.putExtra("keywords", youtubeKeywords);
		intent.putExtra("has_voice_enabled", hasVoiceEnabled);
		// Duration goes in as a double extra, 0.0 unless set.
		intent.putExtra("video_duration", videoDuration);
		// The set goes in as a Serializable extra.
		intent.putExtra("shared_on", sharedOn);
		// Metadata travels as JSON text, "{}" when never set.
		intent.putExtra("developer_metadata_obj", developerMetadata.toString());
		intent.putExtra("video_directory_path", videoDirectoryPath);
		intent.putExtra("local_video_id", localVideoId);
		if (serverVideoId != null) {
			intent.putExtra("server_video_id", serverVideoId);
		}
		intent.putExtra("is_reshare", isReshare);
		return intent;
	}
}
