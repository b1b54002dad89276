/*
 * Writes encoded video and optional audio samples into an MP4 file at the recorder's video path
 * with the platform MediaMuxer. Unlike sample-triggered starting, the muxer is started inside
 * addTracks as soon as the tracks are registered, and the ready flag records that. Sample writes
 * and close share one lock. close stops and releases the muxer, saves a thumbnail and notifies
 * listeners. On error it clears the record's ready and uploading flags and reports failure.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Recorder that writes the video through NorratiaMediaMuxer.
 */
final class NorratiaMuxerRecorder extends VideoRecorder {

   private MediaMuxer muxer;
   private int videoTrack;
   private int secondTrack;
   private boolean hasSecondTrack;
   private Object lock = new Object();
   /**
    * Set once the muxer is started in addTracks; close only stops the muxer when it is true.
    */
   private boolean ready;

   NorratiaMuxerRecorder(MediaEncoder session) {
      super(session);
   }

   @Override
   protected final void open() {
      try {
         String path = getVideoPath();
         muxer = new MediaMuxer(path, 0);
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }

   @Override
   protected final void addTracks(MediaFormat format, MediaFormat secondFormat) {
      synchronized (lock) {
         if (muxer == null) {
            return;
         }
         videoTrack = muxer.addTrack(format);
         // Whether the second track exists follows the session's audio setting, not whether
         // secondFormat is null.
         hasSecondTrack = session.hasAudio();
         if (hasSecondTrack) {
            secondTrack = muxer.addTrack(secondFormat);
         }
         // Starting here, after every addTrack call, lets the write methods write without a start
         // step of their own.
         muxer.start();
      }
      ready = true;
   }

   @Override
   protected final void writeVideoSample(ByteBuffer buffer, BufferInfo info) {
      buffer.position(info.offset);
      buffer.limit(info.offset + info.size);
      synchronized (lock) {
         // Codec config buffers are skipped because the track format already holds that data.
         if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
         }
         if (info.size == 0 || muxer == null) {
            return;
         }
         muxer.writeSampleData(videoTrack, buffer, info);
      }
   }

   @Override
   protected final void writeAudioSample(ByteBuffer buffer, BufferInfo info) {
      buffer.position(info.offset);
      buffer.limit(info.offset + info.size);
      if (info.size <= 0) {
         return;
      }
      // When the session has no audio track, audio samples are dropped without error.
      if (hasSecondTrack) {
         if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
         }
         synchronized (lock) {
            muxer.writeSampleData(secondTrack, buffer, info);
         }
      }
   }

   @Override
   protected final void close() {
      synchronized (lock) {
         // If tracks were never added, close returns without stopping anything and without
         // notifying listeners.
         if (!ready) {
            return;
         }
         try {
            muxer.stop();
            muxer.release();
            saveThumbnail();
            record.ready = true;
            notifyReady(record);
         }
         catch (Exception e) {
            // Marks the record as neither ready nor uploading before failure listeners are told.
            record.uploading = false;
            record.ready = false;
            e.printStackTrace();
            notifyFailed(record);
         }
         // Reset so a second close call returns early instead of stopping a released muxer.
         ready = false;
      }
   }
}
