package com.norratia.android;

import android.content.Intent;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Builds an intent for the {@code UploadService} with the passed in parameters.
 */
public final class UploadIntentBuilder
{
	private String videoTitle;
	private String message;
	private String youtubeDescription;
	private String facebookDescription;
	private String twitterDescription;
	private String youtubeKeywords;
	private boolean liveVoiceOverlay;
	private double videoDuration;
	private HashSet<String> sharedOn;
	private JSONObject developerMetadata;
	private String thumbnailPath;
	private String moviePath;
	private String localVideoId;
	private String serverVideoId;


	public UploadIntentBuilder()
	{
		videoTitle = NorratiaSettings.getDefaultVideoTitle();
		youtubeDescription = NorratiaSettings.getDefaultYoutubeDescription();
		facebookDescription = NorratiaSettings.getDefaultFacebookDescription();
		twitterDescription = NorratiaSettings.getDefaultTwitterDescription();
		youtubeKeywords = NorratiaSettings.getDefaultYoutubeKeywords();
		liveVoiceOverlay = false;
		videoDuration = 0.0;
		sharedOn = new HashSet<String>();
		developerMetadata = new JSONObject();
		thumbnailPath = null;
		moviePath = null;
		localVideoId = null;
		serverVideoId = null;
	}

	/////
	// Public methods
	/////
	/**
	 * Set the message for the share after recording.
	 **/
	public final UploadIntentBuilder setMessage(String s)
	{
		message = s;
		return this;
	}

	/**
	 * Set the duration for this recording.
	 **/
	public final UploadIntentBuilder setVideoDuration(double d)
	{
		videoDuration = d;
		return this;
	}

	/**
	 * Allow for collecting ways the recording has been shared.
	 **/
	public final UploadIntentBuilder addSharedOn(String network)
	{
		if (network != null)
			sharedOn.add(network);
		return this;
	}

	/**
	 * Set the developer metadata for the share after recording.
	 **/
	public final UploadIntentBuilder setDeveloperMetadata(JSONObject metadata)
	{
		// Null is ignored for metadata, thumbnail and movie path, keeping the earlier value, while
		// the ID setters accept null.
		if (metadata != null)
			developerMetadata = metadata;
		return this;
	}

	/**
	 * Set the file path to the thumbnail for the recording.
	 **/
	public final UploadIntentBuilder setThumbnailPath(String s)
	{
		if (s != null)
			thumbnailPath = s;
		return this;
	}

	/**
	 * Set the file path to the movie for the recording.
	 **/
	public final UploadIntentBuilder setMoviePath(String s)
	{
		if (s != null)
			moviePath = s;
		return this;
	}

	/**
	 * Set the local video ID for the recording.
	 **/
	public final UploadIntentBuilder setLocalVideoId(String s)
	{
		localVideoId = s;
		return this;
	}

	/**
	 * Set the server video ID for the recording.
	 **/
	public final UploadIntentBuilder setServerVideoId(String s)
	{
		serverVideoId = s;
		return this;
	}

	/**
	 * Create the intent using the given parameters
	 *
	 * @return An intent for the upload service.
	 **/
	public final Intent createIntent()
	{
		Intent intent = new Intent(NorratiaSettings.getCurrentActivity(), UploadService.class);

		// Build the intent
		intent.putExtra("title", videoTitle);
		// Message and server video ID are left out entirely when null; other null fields are still
		// put as null extras.
		if (message != null)
			intent.putExtra("message", message);
		intent.putExtra("description", youtubeDescription);
		intent.putExtra("facebook_description", facebookDescription);
		intent.putExtra("twitter_description", twitterDescription);
		intent.putExtra("keywords", youtubeKeywords);
		intent.putExtra("has_live_voice_overlay", liveVoiceOverlay);
		intent.putExtra("video_duration", videoDuration);
		// Passed as a Serializable HashSet, so the reader gets it back with getSerializableExtra.
		intent.putExtra("shared_on", sharedOn);
		// Metadata travels as a JSON string because JSONObject can't be put into an intent
		// directly.
		intent.putExtra("developer_metadata_obj", developerMetadata.toString());
		intent.putExtra("thumbnail_path", thumbnailPath);
		intent.putExtra("movie_path", moviePath);
		intent.putExtra("local_video_id", localVideoId);
		if (serverVideoId != null)
			intent.putExtra("server_video_id", serverVideoId);

		return intent;
	}
}
