package com.norratia.android.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.norratia.android.server.model.sdk.VideoMetadataModel;

import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One recorded video, kept in its own session directory. A recording that is saved and restored
 * across backgrounding goes on as further clips (clip0.mp4, clip1.mp4, ... and voice0.wav, ...
 * for the voice overlay), which stopRecording merges into video.mp4 and voice.wav.
 */
public final class Video
{
	/** The local id: 16 letters and digits, also the name of the session directory. */
	public String id;
	/**
	 * Every file path below is this directory followed by "/" and the file name.
	 */
	public String directoryPath;
	/** The number of clips, counting the one being recorded. */
	public int clipCount = 1;
	/** The hash of each finished clip, checked again before the clips are merged. */
	public List<String> clipHashes = new ArrayList<String>();
	/** Set once the clips are merged into a video long enough to share. */
	public volatile boolean complete = false;
	/** Set when a clip changed between recording and merging. */
	public boolean tampered = false;
	public String videoHash;
	public String title;
	/** The id the server gave the video when it was reserved. */
	public String serverId;
	public boolean uploaded = false;
	/** The length in seconds. */
	public double duration;
	/** The presentation time of the last video frame written to the newest clip, in microseconds. */
	public long lastTimestampUs;
	public List<VideoMetadataModel> metadata = new ArrayList<VideoMetadataModel>();

	public Video(String id, String directoryPath)
	{
		this.id = id;
		this.directoryPath = directoryPath;
	}

	public final String getClipPath(int clipIndex)
	{
		// For example, clip index 2 gives directoryPath + "/clip2.mp4".
		return directoryPath + "/clip" + clipIndex + ".mp4";
	}

	public final String getVideoPath()
	{
		return directoryPath + "/video.mp4";
	}

	/**
	 * The path the clips are merged into; the same file as getVideoPath.
	 */
	public final String getOutputPath()
	{
		// Because this is the video path, getVideoUri returns a URI as soon as the merged file
		// exists.
		return getVideoPath();
	}

	public final File getOutputFile()
	{
		return new File(getOutputPath());
	}

	public final String getThumbnailPath()
	{
		return directoryPath + "/thumbnail.jpg";
	}

	/**
	 * @return The thumbnail written when the video was completed, or null if there is none.
	 */
	public final Bitmap getThumbnail()
	{
		// The file is decoded again on every call; nothing is cached.
		return BitmapFactory.decodeFile(getThumbnailPath());
	}

	public final String getVoiceClipPath(int clipIndex)
	{
		return directoryPath + "/voice" + clipIndex + ".wav";
	}

	public final String getVoiceTrackPath()
	{
		return directoryPath + "/voice.wav";
	}

	public final boolean hasVoiceTrack()
	{
		// True only once the merged voice.wav exists; the per-clip voice files do not count.
		return new File(getVoiceTrackPath()).exists();
	}

	/**
	 * @return A file URI of the merged video, or null if it has not been written.
	 */
	public final String getVideoUri()
	{
		File file = getOutputFile();
		// Existence is checked on every call, so the result changes once the file is written or
		// deleted.
		return file.exists() ? Uri.fromFile(file).toString() : null;
	}

	/**
	 * @return A file URI of the voice track, or null if there is none.
	 */
	public final String getVoiceUri()
	{
		File file = new File(getVoiceTrackPath());
		return file.exists() ? Uri.fromFile(file).toString() : null;
	}

	/**
	 * Adds a developer metadata entry; for type 2 the value is a comma-separated list.
	 */
	public final void addMetadata(int type, String key, String value) throws JSONException
	{
		addMetadata(type, key, value, null);
	}

	public final void addMetadata(int type, String key, String value, Double numericValue) throws JSONException
	{
		// The model calls value.split for type 2, so a null value is refused before it gets there.
		// An empty string is still accepted.
		if (key == null || value == null)
			throw new JSONException("Metadata needs a key and a value.");
		metadata.add(new VideoMetadataModel(type, key, value, numericValue));
	}
}
