/*
 * Records video by appending the encoder's H.264 output to a raw file, then wraps that file into
 * an MP4 with mp4parser on finish. onFormatChanged opens the output streams once, guarded by
 * started and lock; writeVideoSample copies each encoded buffer to the raw stream; finish closes
 * the stream and starts a watcher thread that runs the mux task on a single-thread executor and
 * waits a bounded time. Success or failure is reported through statusListener from those
 * background threads, after finish has returned.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.norratia.android.Norratia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class RawFileMuxer extends VideoRecording {
  private BufferedOutputStream videoStream, audioStream;

  private com.googlecode.mp4parser.authoring.Movie movie;
  private com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl videoTrack;
  private com.coremedia.iso.boxes.Container container;
  private FileOutputStream fileStream;
  private FileChannel fileChannel;
  private boolean started;
  private int audioRateIndex;

  RawFileMuxer(final MuxerConfig config) {
    super(config);
  }

  @Override
  protected final void prepare() {}

  @Override
  protected final void onFormatChanged(final MediaFormat videoFormat, final MediaFormat audioFormat) {
    synchronized (lock) {
      // The streams are opened only on the first format change; later calls return at once.
      if (started) { return; }

      try {
        String filename = getH264Path();
        File movieFile = new File(filename);
        videoStream = new BufferedOutputStream(new FileOutputStream(movieFile));

        // Audio is considered only when the owner has an audio recorder; the format arguments are
        // not read.
        boolean hasAudio = owner.audioRecord != null;
        if (hasAudio) {
          int frequency = owner.audioFormat.getSampleRate();
          int freqIndex = -1;
          // Maps the sample rate to an index, 96000 to 0 down to 7350 to 12; any other rate keeps
          // -1, which disables audio below.
          switch (frequency) {
            case 96000:
              freqIndex = 0;
              break;
            case 88200:
              freqIndex = 1;
              break;
            case 64000:
              freqIndex = 2;
              break;
            case 48000:
              freqIndex = 3;
              break;
            case 44100:
              freqIndex = 4;
              break;
            case 32000:
              freqIndex = 5;
              break;
            case 24000:
              freqIndex = 6;
              break;
            case 22050:
              freqIndex = 7;
              break;
            case 16000:
              freqIndex = 8;
              break;
            case 12000:
              freqIndex = 9;
              break;
            case 11025:
              freqIndex = 10;
              break;
            case 8000:
              freqIndex = 11;
              break;
            case 7350:
              freqIndex = 12;
              break;
          }

          audioRateIndex = freqIndex;
          hasAudio = audioRateIndex >= 0;
          if (!hasAudio) {
            Norratia.Logger.warn("Unsupported audio frequency. Disabling audio.");
          } else {
            filename = getAudioPath();
            File soundFile = new File(filename);
            audioStream = new BufferedOutputStream(new FileOutputStream(soundFile));
          }
        }
      } catch (IOException e) {
        // An open failure is only logged; started is still set, so writeVideoSample finds a null
        // stream and skips its samples.
        e.printStackTrace();
      }
      started = true;
    }
  }

  @Override
  protected final void writeVideoSample(final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
    byteBuf.position(bufferInfo.offset);
    byteBuf.limit(bufferInfo.offset + bufferInfo.size);
    synchronized (lock) {
      // Exactly bufferInfo.size bytes from offset are copied out, and codec-config buffers are
      // written along with frames.
      byte[] frame = new byte[bufferInfo.size];
      byteBuf.get(frame);
      if (videoStream == null) { return; }
      try {
        videoStream.write(frame, 0, frame.length);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  final void writeAudioSample(final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
    byteBuf.position(bufferInfo.offset);
    byteBuf.limit(bufferInfo.offset + bufferInfo.size);
    // Audio samples are not written to the raw stream.
    if (bufferInfo.size <= 0) { return; }
  }

  @Override
  protected final void finish() {
    synchronized (lock) {
      if (!started) { return; }
      try {
        // If the stream never opened, flush throws and the outer catch reports failure.
        videoStream.flush();
        videoStream.close();

        final Runnable muxTask = new Runnable() {
          @Override
          public void run() {
            // Frame count over rating, in milliseconds: 300 frames at a rating of 30 give 10000.
            final long movieDurationMillis = (int) (1000 * (owner.frameCount / rating));

            movie = new com.googlecode.mp4parser.authoring.Movie();
            try {
              // The track is read back from the raw file closed above, so that close has to come
              // before this task runs.
              videoTrack = new com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl(new com.googlecode.mp4parser.FileDataSourceImpl(getH264Path()), "und", movieDurationMillis, 1000);
              movie.addTrack(videoTrack);

              container = new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(movie);
              fileStream = new FileOutputStream(new File(getVideoPath()));
              fileChannel = fileStream.getChannel();
              container.writeContainer(fileChannel);
              fileStream.close();

              saveThumbnail();

              cancelled = true;
              if (statusListener != null) { statusListener.sendLocalVideoReady(RawFileMuxer.this); }
            } catch (Exception e) {
              e.printStackTrace();
              if (statusListener != null) { statusListener.sendLocalVideoFailed(RawFileMuxer.this); }
            }
          }
        };

        // Give up if muxing takes longer than max(3, rating) seconds.
        new Thread(new Runnable() {
          @Override
          public void run() {

            ExecutorService pool = Executors.newSingleThreadExecutor();
            Future<?> task = pool.submit(muxTask);

            try {
              // The wait is the rating in whole seconds with a floor of 3: a rating of 30 waits 30
              // seconds, a rating of 2 waits 3.
              long secondsLeft = (long)rating;
              if (secondsLeft < 3) { secondsLeft = 3; }
              // Waiting ends when the task completes; interruption, an escaped exception or a
              // timeout each log and report failure.
              task.get(secondsLeft, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
              Norratia.Logger.error("Muxing task interrupted.");
              e.printStackTrace();
              if (statusListener != null) { statusListener.sendLocalVideoFailed(RawFileMuxer.this); }
            } catch (final ExecutionException e) {
              Norratia.Logger.error("Muxing task threw exception.");
              e.printStackTrace();
              if (statusListener != null) { statusListener.sendLocalVideoFailed(RawFileMuxer.this); }
            } catch (final TimeoutException e) {
              Norratia.Logger.error("Muxing task timed out.");
              e.printStackTrace();
              if (statusListener != null) { statusListener.sendLocalVideoFailed(RawFileMuxer.this); }
            }
          }
        }).start();

      } catch (Exception e) {
        thumbnailReady = false;
        cancelled = false;
        e.printStackTrace();
        if (statusListener != null) { statusListener.sendLocalVideoFailed(this); }
      }
      // started is cleared as soon as muxing is handed off, so a repeat finish does nothing while
      // the mux still runs.
      started = false;
    }
  }
}
