/*
 * Turns a session's encoded samples into an MPEG-4 file at the recorder's video path. open builds
 * the muxer, addTracks registers the video format and an optional audio format, and the first
 * sample call of either kind starts the muxer. Tracks therefore have to be registered before any
 * sample is written. Samples are written with their reported offset and size; codec config buffers
 * and empty buffers are dropped. close stops and releases the muxer, saves a thumbnail and tells
 * listeners the record is ready, or tells them it failed.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded samples into an MP4 through NorratiaMediaMuxer.
 */
public final class MuxerRecorder extends VideoRecorder {
    private int audioTrack;
    private boolean hasAudioTrack;
    private Object lock = new Object();
    private MediaMuxer muxer;
    /**
     * Becomes true on the first sample call and false again in close; it decides whether close
     * finalizes the file or reports failure.
     */
    private boolean started = false;
    private int videoTrack;

    MuxerRecorder(MediaEncoder session) {
        super(session);
    }

    @Override
    protected final void open() {
        try {
            // On failure muxer stays null, samples are skipped and close reports the recording as failed.
            this.muxer = new MediaMuxer(getVideoPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void addTracks(MediaFormat videoFormat, MediaFormat audioFormat) {
        // The null check sits inside the lock, so registering tracks cannot interleave with
        // another locked write or with close.
        synchronized (this.lock) {
            if (this.muxer == null) {
                return;
            }
            this.videoTrack = this.muxer.addTrack(videoFormat);
            // With no audio format, every later audio buffer is ignored.
            this.hasAudioTrack = audioFormat != null;
            if (this.hasAudioTrack) {
                this.audioTrack = this.muxer.addTrack(audioFormat);
            }
        }
    }

    private void startIfNeeded() {
        if (!this.started) {
            this.muxer.start();
            this.started = true;
        }
    }

    @Override
    protected final void writeVideoSample(ByteBuffer bufferIndex, MediaCodec.BufferInfo bufferInfo) {
        if (this.muxer == null) {
            return;
        }
        startIfNeeded();
        // The buffer is narrowed to the codec's reported range, from offset to offset + size,
        // before it is written.
        bufferIndex.position(bufferInfo.offset);
        bufferIndex.limit(bufferInfo.offset + bufferInfo.size);
        synchronized (this.lock) {
            // Codec config buffers and empty buffers are skipped.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || bufferInfo.size == 0) {
            } else {
                this.muxer.writeSampleData(this.videoTrack, bufferIndex, bufferInfo);
            }
        }
    }

    @Override
    protected final void writeAudioSample(ByteBuffer bufferIndex, MediaCodec.BufferInfo bufferInfo) {
        if (this.muxer == null) {
            return;
        }
        startIfNeeded();
        bufferIndex.position(bufferInfo.offset);
        bufferIndex.limit(bufferInfo.offset + bufferInfo.size);
        // The muxer may already have been started by this call even when the buffer is empty and
        // skipped here.
        if (bufferInfo.size <= 0) {
            return;
        }
        if (!this.hasAudioTrack || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        synchronized (this.lock) {
            this.muxer.writeSampleData(this.audioTrack, bufferIndex, bufferInfo);
        }
    }

    private void markFailed() {
        // Listeners are called before uploading and ready are cleared, so they observe the
        // previous flag values.
        notifyFailed(this.record);
        this.record.uploading = false;
        this.record.ready = false;
    }

    @Override
    protected final void close() {
        synchronized (this.lock) {
            // When started is false, no sample ever reached the muxer (this includes the case
            // where open failed), so the recording is reported as failed.
            if (this.started) {
                try {
                    this.muxer.stop();
                    this.muxer.release();
                    saveThumbnail();
                    this.record.ready = true;
                    notifyReady(this.record);
                } catch (Exception e) {
                    e.printStackTrace();
                    markFailed();
                }
                // Cleared even when finalizing threw, so a repeated close reports failure rather
                // than stopping again.
                this.started = false;
            } else {
                markFailed();
            }
        }
    }
}
