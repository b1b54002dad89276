/*
 * Writes encoded video and optional audio samples into an MP4 file with Android's MediaMuxer.
 * prepare opens the muxer on the video path, onFormatChanged adds the tracks and starts it, the
 * write methods pass samples through under lock2, and finish stops and releases the muxer and
 * reports the result to statusListener.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MediaMuxerWriter extends VideoRecording {
  private MediaMuxer muxer;
  private int videoTrack, audioTrack;
  private boolean started, hasAudio;
  private Object lock2 = new Object();

  MediaMuxerWriter(final MuxerConfig config) {
    super(config);
  }

  @Override
  protected final void prepare() {
    try {
      String filename = getVideoPath();
      muxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected final void onFormatChanged(final MediaFormat videoFormat, final MediaFormat audioFormat) {
    synchronized (lock2) {
      if (muxer == null) {
        if (statusListener != null) {
          statusListener.sendLocalVideoFailed(this);
        }
        return;
      }
      videoTrack = muxer.addTrack(videoFormat);
      hasAudio = audioFormat != null;
      if (hasAudio) {
        audioTrack = muxer.addTrack(audioFormat);
      }
      // MediaMuxer accepts no new tracks after start, so the audio track is added first whenever
      // an audio format is given.
      muxer.start();
    }
    started = true;
  }

  @Override
  protected final void writeVideoSample(final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
    byteBuf.position(bufferInfo.offset);
    byteBuf.limit(bufferInfo.offset + bufferInfo.size);
    synchronized (lock2) {
      // Codec-config buffers are skipped because the muxer takes that data from the track format;
      // empty buffers carry no frame.
      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || bufferInfo.size == 0) { return; }
      if (muxer == null) { return; }
      muxer.writeSampleData(videoTrack, byteBuf, bufferInfo);
    }
  }

  @Override
  protected final void writeAudioSample(final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
    byteBuf.position(bufferInfo.offset);
    byteBuf.limit(bufferInfo.offset + bufferInfo.size);
    if (bufferInfo.size <= 0) { return; }

    if (!hasAudio) { return; }
    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { return; }

    synchronized (lock2) {
      muxer.writeSampleData(audioTrack, byteBuf, bufferInfo);
    }

  }

  @Override
  protected final void finish() {
    synchronized (lock2) {
      // Only a started muxer is stopped, and started is cleared at the end, so a second call does
      // nothing.
      if (!started) { return; }

      try {
        muxer.stop();
        muxer.release();

        saveThumbnail();

        cancelled = true;
        if (statusListener != null) {
          statusListener.sendLocalVideoReady(this);
        }
      } catch (Exception e) {
        // Any exception from stopping, releasing or saving the thumbnail reports failure instead.
        thumbnailReady = false;
        cancelled = false;
        e.printStackTrace();
        if (statusListener != null) {
          statusListener.sendLocalVideoFailed(this);
        }
      }
      started = false;
    }
  }
}
