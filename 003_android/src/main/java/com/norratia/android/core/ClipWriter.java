package com.norratia.android.core;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.norratia.android.Norratia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the encoded samples of one clip into a new session directory, as the output of a
 * ClipEncoder. A subclass decides the file layout; the clip is announced with finish or fail.
 */
public abstract class ClipWriter {
	protected ClipEncoder recorder;
	protected ClipRecord clip;
	protected final Object lock = new Object();
	private final String directory;

	/**
	 * Has side effects: it creates a session and its directory, and it registers this writer as
	 * the recorder's output, replacing any earlier writer.
	 */
	ClipWriter(ClipEncoder recorder) {
		// A new session directory (created here) holds the clip's files.
		Video session = app.util.NorratiaUtils.createSession();
		this.directory = session.directoryPath;
		// Created before any of the file paths below are used.
		new File(directory).mkdirs();
		this.clip = new ClipRecord(session.id, directory);
		this.recorder = recorder;
		recorder.output = this;
	}

	protected abstract void open();

	protected abstract void onFormatChanged(MediaFormat videoFormat, MediaFormat audioFormat);

	protected abstract void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo info);

	abstract void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info);

	protected abstract void close();

	/** The finished clip, the same file as the clip record's video path. */
	protected final String outputPath() {
		return clip.getVideoPath();
	}

	/** The raw video stream written while recording. */
	protected final String videoPath() {
		return directory + "/video.h264";
	}

	/** The raw audio stream written while recording. */
	protected final String audioPath() {
		return directory + "/audio.aac";
	}

	/**
	 * Writes the clip's thumbnail from the finished file and removes the raw streams it was
	 * built from.
	 */
	protected final void finishOutput() {
		// Reads the finished file, so the clip must be fully written and closed before this runs.
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(outputPath(), MediaStore.Video.Thumbnails.MINI_KIND);
		if (thumbnail == null) {
			Norratia.Logger.verbose("Unable to get thumbnail! Creating a blank thumbnail...");
			// A blank 512x384 bitmap keeps a thumbnail file present even when no frame can be
			// read.
			thumbnail = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
		}
		try {
			FileOutputStream out = new FileOutputStream(clip.getThumbnailPath());
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The raw streams are deleted even when the thumbnail write failed, so call this only
		// after outputPath has been built from them.
		new File(videoPath()).delete();
		new File(audioPath()).delete();
	}

	/**
	 * Announces a finished clip: the game is told where its thumbnail is.
	 */
	static void finish(ClipRecord clip) {
		Norratia.notifyVideoThumbnailReadyAtFilePath(new File(clip.getThumbnailPath()).getAbsolutePath());
	}

	/**
	 * Marks a clip that could not be written.
	 */
	static void fail(ClipRecord clip) {
		Norratia.Logger.warn("Unable to finish the clip " + clip.clipId + ".");
		// Both flags are set together, so a failed clip is never also marked ready.
		clip.failed = true;
		clip.ready = false;
	}
}
