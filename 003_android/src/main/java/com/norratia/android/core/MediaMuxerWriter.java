/*
 * Writes encoded video and optional audio straight into an MP4 container with MediaMuxer: open
 * creates the muxer, onFormatChanged adds the tracks and starts it, the write methods pass samples
 * through, and close finalises the file and marks the clip finished or failed. The lock guards the
 * muxer against the encoder threads that call in.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MediaMuxerWriter extends FileUtils {
	private MediaMuxer muxer;
	private boolean started;
	private boolean hasAudio;
	private Object lock = new Object();
	private int videoTrack, audioTrack;
	
	MediaMuxerWriter(Recorder recorder) {
		super(recorder);
	}
	
	@Override
	protected final void open() {
		try {
			String outputPath = outputPath();
			// An IOException leaves muxer null, which onFormatChanged then reports as a failed
			// clip.
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void onFormatChanged(MediaFormat videoFormat, MediaFormat audioFormat) {
		synchronized (lock) {
			if (muxer == null) {
				FileUtils.fail(clip);
				return;
			}
			// Every track must be added before start, so the audio track is added here too when
			// present.
			videoTrack = muxer.addTrack(videoFormat);
			hasAudio = audioFormat != null;
			if (hasAudio) {
				audioTrack = muxer.addTrack(audioFormat);
			}
			muxer.start();
		}
		started = true;
	}

	@Override
	protected final void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		buffer.position(info.offset);
		buffer.limit(info.offset + info.size);
		synchronized (lock) {
			// Codec-config buffers are skipped because the muxer takes that data from the track
			// format.
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
			if (info.size != 0 && muxer != null) muxer.writeSampleData(videoTrack, buffer, info);
		}
	}

	@Override
	protected final void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		buffer.position(info.offset);
		buffer.limit(info.offset + info.size);
		if (info.size <= 0) return;
		if (hasAudio) {
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
			synchronized (lock) {
				muxer.writeSampleData(audioTrack, buffer, info);
			}
		}
	}

	@Override
	protected final void close() {
		synchronized (lock) {
			if (!started) return;
			try {
				muxer.stop();
				muxer.release();
				
				finishOutput();
				
				clip.ready = true;
				FileUtils.finish(clip);
			} catch (Exception e){
				clip.uploaded = false;
				clip.ready = false;
				e.printStackTrace();
				FileUtils.fail(clip);
			}
			started = false;
		}
	}
}
