/*
 * Writes encoded video samples, and an optional second track, into an MP4 file at the recorder's
 * video path through the platform MediaMuxer. The base constructor calls prepareOutput to open the
 * muxer, addTracks then registers the track indices, the first sample write starts the muxer, and
 * stopMuxer finishes the file, saves a thumbnail and tells listeners the outcome. One lock object
 * guards track registration, sample writes and stopping. If the muxer could not be opened it stays
 * null, and track registration and sample writes then do nothing.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Recorder that writes the video with the platform MediaMuxer.
 */
public final class MediaMuxerRecorder extends VideoRecorder {

   private MediaMuxer muxer;
   private int videoTrack;
   private int secondTrack;
   private boolean hasSecondTrack;
   /**
    * Records whether muxer.start() has run; stopMuxer reads it to choose between finishing the
    * file and reporting failure.
    */
   private boolean started = false;
   private Object lock = new Object();

   MediaMuxerRecorder(RecordingSession session) {
      super(session);
   }

   @Override
   protected final void prepareOutput() {
      try {
         String path = getVideoPath();
         // Output format 0 is MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4; the file lands at
         // <outputDir>/video.mp4.
         muxer = new MediaMuxer(path, 0);
      }
      catch (IOException e) {
         // On failure muxer stays null, which the null checks in addTracks and the write methods
         // rely on.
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
         // secondTrack holds a valid index only when this is true, so writeSecondarySample checks
         // it before writing.
         hasSecondTrack = secondFormat != null;
         if (hasSecondTrack) {
            secondTrack = muxer.addTrack(secondFormat);
         }
      }
   }

   /**
    * MediaMuxer must be started after all tracks are added and before the first writeSampleData,
    * so the first sample of either kind starts it and the flag stops a second start.
    */
   private void startMuxer() {
      if (!started) {
         muxer.start();
         started = true;
      }
   }

   @Override
   protected final void writeVideoSample(ByteBuffer buffer, BufferInfo info) {
      if (muxer == null) {
         return;
      }
      startMuxer();
      // Narrows the buffer to the sample bytes; with offset 16 and size 100, position becomes 16
      // and limit 116.
      buffer.position(info.offset);
      buffer.limit(info.offset + info.size);
      synchronized (lock) {
         // Codec config data is carried by the track's MediaFormat, so it is not written as a
         // sample.
         if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
         }
         if (info.size == 0) {
            return;
         }
         muxer.writeSampleData(videoTrack, buffer, info);
      }
   }

   @Override
   protected final void writeSecondarySample(ByteBuffer buffer, BufferInfo info) {
      if (muxer == null) {
         return;
      }
      startMuxer();
      buffer.position(info.offset);
      buffer.limit(info.offset + info.size);
      if (info.size <= 0) {
         return;
      }
      if (hasSecondTrack) {
         if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
         }
         synchronized (lock) {
            muxer.writeSampleData(secondTrack, buffer, info);
         }
      }
   }
   
   private void resetAfterFailure(){
      notifyFailed(videoInfo);
      videoInfo.valid = false;
      videoInfo.localVideoReady = false;
   }

   @Override
   protected final void stopMuxer() {
      synchronized (lock) {
         // No sample was ever written, so the muxer was never started; this is reported as a
         // failure instead of calling stop.
         if (!started) {
            resetAfterFailure();
            return;
         }
         try {
            muxer.stop();
            muxer.release();
            saveThumbnail();
            videoInfo.localVideoReady = true;
            notifyReady(videoInfo);
         }
         catch (Exception e) {
            e.printStackTrace();
            resetAfterFailure();
         }
         // Cleared so a repeated stop call takes the failure path rather than stopping a released
         // muxer.
         started = false;
      }
   }
}
