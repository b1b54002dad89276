/*
 * Runs on its own thread, taking encoded output from a video codec and, optionally, an audio
 * codec, and writing it into one media file through Muxer. getSize runs five stages in order. The
 * first waits for the codecs and creates the muxer, the second learns each codec's output format,
 * the third adds tracks and starts the muxer, the fourth drains both codecs into it, and the fifth
 * shuts everything down, checks the result and notifies the static listeners and Norratia.
 * requestStop may be called from another thread. It is seen through volatile flags that are
 * checked between stages and inside the polling loops, and a stopped run ends in notifyFailed.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.norratia.android.Norratia;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.Worker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public final class MuxerThread extends NorratiaThread implements Worker {
    /**
     * Cleared when video reaches end of stream, when either codec stays empty too long, or by
     * requestStop. Together with audioEnabled it keeps the drain loop running.
     */
    private volatile boolean videoRunning;
    /**
     * Starts as the constructor's recordAudio and is cleared whenever audio cannot be used or has
     * ended. Once false, audio output is no longer drained.
     */
    private volatile boolean audioEnabled;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private Clock videoInputThread;
    private AudioEncoder audioInputThread;

    private RecordingInfo recordingInfo;
    private Muxer muxer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaFormat videoOutputFormat;
    private MediaFormat audioOutputFormat;
    private ByteBuffer[] videoOutputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    /**
     * Track indexes returned by Muxer.addTrack in the third stage. audioTrack keeps its default 0
     * when no audio output format was found.
     */
    private int videoTrack;
    private int audioTrack;

    /**
     * Set only by requestStop. It is checked before each stage, in both format polling loops and
     * at the top of each drain iteration.
     */
    private volatile boolean stopRequested = false;
    private AudioEncoder.Stage[] stages;
    /**
     * Counts consecutive INFO_TRY_AGAIN_LATER results per codec. Each resets to zero when its
     * codec returns anything else, and going past 200 ends the recording.
     */
    private int emptyVideoPolls = 0;
    private int emptyAudioPolls = 0;

    /**
     * Shared by every MuxerThread. Because it is a set, adding the same listener twice registers
     * it once.
     */
    private static HashSet<VideoStatusListener> listeners = new HashSet<VideoStatusListener>();

    private CountDownLatch readyLatch;
    /**
     * Largest video presentation time written so far, in microseconds as MediaCodec reports it.
     * The final stage uses it to decide whether anything was muxed.
     */
    private long lastPresentationTime = 0;
    /**
     * While true, both empty-poll counters are zeroed at the start of every drain iteration, so
     * the 200-poll end-of-stream guess cannot fire.
     */
    volatile boolean resetCounters = false;

    MuxerThread(RecordingInfo info, boolean recordAudio) {
        super("muxer-thread");
        this.recordingInfo = info;
        this.videoRunning = true;
        this.audioEnabled = recordAudio;
        // With recordAudio true the count is 2, so setVideoCodec and setAudioCodec must each count
        // down before the first stage continues. With false it is 1, and only setVideoCodec is
        // needed.
        this.readyLatch = new CountDownLatch(1 + (recordAudio ? 1 : 0));
        this.stages = new AudioEncoder.Stage[] {
                new AudioEncoder.Stage() {
                    @Override
                    public final void execute() {
                        try {
                            // Blocks until the setters bring the latch to zero. An interrupt is
                            // only printed, and the null checks below then catch whichever codec
                            // is still missing.
                            readyLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Video is required, so a missing video codec or format stops the whole
                        // run. getSize then skips the remaining stages and reports failure.
                        if (videoCodec == null || videoFormat == null) {
                            Norratia.Log.info("Muxer was not given video codec information!\n" +
                                    "Shutting down muxer thread.");
                            requestStop();
                            return;
                        }

                        // Missing audio only drops audio and leaves a video-only recording. The
                        // second stage then skips audio format discovery because audioEnabled is
                        // false.
                        if (audioEnabled && (audioCodec == null || audioFormat == null)) {
                            Norratia.Log.info("Muxer was not given audio codec information!\n" +
                                    "Disabling audio for this recording.");
                            audioEnabled = false;
                        }

                        try {
                            // If creation fails, requestStop is called and this stage simply ends.
                            // The stop flag keeps getSize from running the next stage.
                            muxer = Muxer.create(recordingInfo.getPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            MuxerThread.this.requestStop();
                        }
                    }
                },
                new AudioEncoder.Stage() {
                    @Override
                    public final void execute() {
                        // Get the format of the video from the video codec.
                        videoOutputBuffers = videoCodec.getOutputBuffers();
                        boolean hasVideoOutputFormat = false;
                        // Each poll waits up to 1000 microseconds, so 1000 polls bound the search
                        // at roughly one second of timeouts. The search ends earlier on a stop
                        // request.
                        for (int iterations = 0; iterations < 1000 && !stopRequested; iterations++) {
                            int index;
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            index = videoCodec.dequeueOutputBuffer(bufferInfo, 1000);
                            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                videoOutputFormat = videoCodec.getOutputFormat();
                                hasVideoOutputFormat = true;
                                break;
                            } else if (index >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                videoOutputFormat = videoFormat;
                                byte[] csd0 = new byte[bufferInfo.size - 8];
                                byte[] csd1 = new byte[8];
                                videoOutputBuffers[index].get(csd0);
                                videoOutputBuffers[index].get(csd1);
                                videoOutputBuffers[index].rewind();
                                videoOutputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                                videoOutputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
                                videoCodec.releaseOutputBuffer(index, false);
                                hasVideoOutputFormat = true;
                                break;
                            }
                        }

                        // Without a video output format no track can be added, so the run is
                        // stopped.
                        if (!hasVideoOutputFormat) {
                            Norratia.Log.info("Unable to determine video codec output format. Disabling muxer thread.");
                            MuxerThread.this.requestStop();
                            return;
                        }

                        // Get the format of the audio from the audio codec.
                        if (audioEnabled && audioCodec != null && audioFormat != null) {
                            audioOutputBuffers = audioCodec.getOutputBuffers();
                            // drainAudioFormat reads audioCodec and audioOutputBuffers, so both
                            // must be set before this call.
                            boolean hasAudioOutputFormat = MuxerThread.this.drainAudioFormat();
                            if (!hasAudioOutputFormat) {
                                Norratia.Log.info("Unable to determine audio codec output format.\n" +
                                        "Disabling audio for this recording.");
                                // The codec is shut down here because audioCodec is set to null
                                // afterwards. If stop or release throws IllegalStateException,
                                // audioCodec keeps its value and stopCodecs tries again later,
                                // while the fields below are still cleared.
                                try {
                                    audioCodec.stop();
                                    audioCodec.release();
                                    audioCodec = null;
                                } catch (IllegalStateException e) {
                                    // Ignored.
                                }
                                audioEnabled = false;
                                // Clearing audioOutputFormat is what keeps the next stage from
                                // adding an audio track.
                                audioFormat = null;
                                audioOutputFormat = null;
                            }
                        }
                    }
                },
                new AudioEncoder.Stage() {
                    @Override
                    public final void execute() {
                        // Tracks must be added before muxer.start. The audio track is added only
                        // when the second stage found an audio output format.
                        videoTrack = muxer.addTrack(videoOutputFormat);
                        if (audioOutputFormat != null) {
                            audioTrack = muxer.addTrack(audioOutputFormat);
                        }
                        muxer.start();
                    }
                },
                new AudioEncoder.Stage() {
                    @Override
                    public final void execute() {
                        // Runs while either codec still has output to drain. Each pass polls video
                        // once and audio once with a 1000-microsecond wait each, so an idle codec
                        // does not hold up the other for long.
                        while ((videoRunning && videoCodec != null) || (audioEnabled && audioCodec != null)) {
                            if (stopRequested) {
                                break;
                            }
                            if (resetCounters) {
                                emptyAudioPolls = 0;
                                emptyVideoPolls = 0;
                            }
                            if (videoRunning && videoCodec != null) {
                                int index;
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                index = videoCodec.dequeueOutputBuffer(bufferInfo, 1000);
                                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    emptyVideoPolls++;
                                    // The 201st consecutive empty video poll, after about 200
                                    // milliseconds of timeouts, clears both flags and breaks out
                                    // of the loop, treating both streams as ended.
                                    if (emptyVideoPolls > 200) {
                                        Norratia.Log.warn("Video codec empty 200 times. Assuming end-of-stream.");
                                        videoRunning = false;
                                        audioEnabled = false;
                                        break;
                                    }
                                } else {
                                    emptyVideoPolls = 0;
                                }

                                // After INFO_OUTPUT_BUFFERS_CHANGED the cached array is fetched
                                // again, since later indexes refer to the new buffers.
                                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    videoOutputBuffers = videoCodec.getOutputBuffers();
                                } else {
                                    if (index >= 0) {
                                        ByteBuffer buffer = videoOutputBuffers[index];
                                        // The buffer is written with the BufferInfo exactly as it
                                        // was dequeued. Only video samples update
                                        // lastPresentationTime, which keeps the largest value
                                        // seen.
                                        muxer.writeSampleData(videoTrack, buffer, bufferInfo);
                                        videoCodec.releaseOutputBuffer(index, false);
                                        if (bufferInfo.presentationTimeUs > lastPresentationTime) {
                                            lastPresentationTime = bufferInfo.presentationTimeUs;
                                        }
                                    }

                                    // When no buffer was dequeued, this reads a fresh BufferInfo
                                    // whose flags are zero, so nothing ends.
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        Norratia.Log.info("Muxer got end of stream flag for video.");
                                        videoRunning = false;
                                    }
                                }
                            }

                            if (audioEnabled && audioCodec != null) {
                                int index;
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                index = audioCodec.dequeueOutputBuffer(bufferInfo, 1000);
                                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    emptyAudioPolls++;
                                    // Audio timing out likewise ends both streams. continue
                                    // re-checks the loop condition, which is now false, so the
                                    // loop exits.
                                    if (emptyAudioPolls > 200) {
                                        Norratia.Log.warn("Audio codec empty 200 times. Assuming end-of-stream.");
                                        videoRunning = false;
                                        audioEnabled = false;
                                        continue;
                                    }
                                } else {
                                    emptyAudioPolls = 0;
                                }

                                // continue skips the end-of-stream check for this pass.
                                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    audioOutputBuffers = audioCodec.getOutputBuffers();
                                    continue;
                                }
                                if (index >= 0) {
                                    ByteBuffer buffer = audioOutputBuffers[index];
                                    // Position and limit expose only the valid bytes; offset 0 and
                                    // size 512, for example, give a window over bytes 0 to 511.
                                    buffer.position(bufferInfo.offset);
                                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                                    // Codec-config buffers are not written as samples, and
                                    // continue also skips the end-of-stream check for them.
                                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        continue;
                                    }
                                    muxer.writeSampleData(audioTrack, buffer, bufferInfo);
                                    audioCodec.releaseOutputBuffer(index, false);
                                }

                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    Norratia.Log.info("Muxer got end of stream flag for audio.");
                                    audioEnabled = false;
                                }
                            }
                        }
                    }
                },
                new AudioEncoder.Stage() {
                    @Override
                    public final void execute() {
                        // valid starts true here, and two later checks can clear it: stopMuxer
                        // when the muxer throws, and the presentation-time test below.
                        recordingInfo.valid = true;

                        stopCodecs();

                        // stopMuxer clears valid if stopping or releasing the muxer throws.
                        stopMuxer();

                        // Presentation times are in microseconds, so a largest video timestamp
                        // under 1000, less than one millisecond, counts as an empty recording. A
                        // run whose only frame has timestamp 0 also fails.
                        if (lastPresentationTime < 1000) {
                            Norratia.Log.info("No frames were muxed!");
                            recordingInfo.valid = false;
                        }

                        if (recordingInfo.valid) {
                            RecordingInfo recordingInfo = MuxerThread.this.recordingInfo;
                            // Listeners hear about the video before its thumbnail exists. Norratia
                            // is told about the thumbnail separately below.
                            for (VideoStatusListener listener : MuxerThread.listeners) {
                                listener.localVideoReady(recordingInfo);
                            }
                            // Create the thumbnail
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
                                    MuxerThread.this.recordingInfo.getPath(),
                                    MediaStore.Images.Thumbnails.MINI_KIND);
                            // A null result from createVideoThumbnail is replaced by a blank 512
                            // by 384 bitmap, so a thumbnail file is still produced.
                            if (bitmap == null) {
                                Norratia.Log.info("Unable to get thumbnail! Creating a blank thumbnail...");
                                bitmap = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
                            }

                            File file = new File(MuxerThread.this.recordingInfo.getThumbnailPath());
                            // The thumbnail is written as JPEG at quality 100. Open and write
                            // errors are ignored, so the notification below is sent with the path
                            // even if the file was not written.
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                            } catch (FileNotFoundException e) {
                                // Ignored.
                            } catch (IOException e) {
                                // Ignored.
                            }
                            Norratia.notifyVideoThumbnailReadyAtFilePath(file.getAbsolutePath());
                        } else {
                            // An invalid recording gets only the failure callback, with no
                            // thumbnail.
                            MuxerThread.notifyFailed(MuxerThread.this.recordingInfo);
                        }
                    }
                }
        };
    }

    /**
     * Supplies the video codec, its format and the thread feeding it.
     */
    public final synchronized void setVideoCodec(MediaCodec videoCodec, MediaFormat videoFormat, Clock videoInputThread) {
        this.videoCodec = videoCodec;
        this.videoFormat = videoFormat;
        this.videoInputThread = videoInputThread;
        // Counting down last lets the muxer thread, once released from await, see the fields set
        // above. Each call counts down once, so a repeated call also counts.
        this.readyLatch.countDown();
    }

    /**
     * Supplies the audio codec, its format and the thread feeding it.
     */
    public final synchronized void setAudioCodec(MediaCodec audioCodec, MediaFormat audioFormat, AudioEncoder audioInputThread) {
        this.audioCodec = audioCodec;
        this.audioFormat = audioFormat;
        this.audioInputThread = audioInputThread;
        this.readyLatch.countDown();
    }

    @Override
    public final void getSize() {
        /* Run the stages in order until a stop is requested. */
        for (int i = 0; i < stages.length; ++i) {
            // A stop between stages skips every remaining stage, including the final one, so the
            // success path never runs after a stop that is seen here.
            if (stopRequested) { break; }
            AudioEncoder.Stage next = stages[i];
            next.execute();
        }

        // On a stop, the codecs and muxer are shut down here instead of in the final stage, and
        // listeners get localVideoFailed.
        if (stopRequested) {
            stopCodecs();
            stopMuxer();
            MuxerThread.notifyFailed(recordingInfo);
        }
    }

    /**
     * Polls the audio codec for its output format, up to 1000 times with a 1000-microsecond wait
     * each, stores it in audioOutputFormat and returns whether one was found. A format-changed
     * event uses the codec's reported format. A codec-config buffer reuses the audioFormat object
     * and copies the buffer's first 2 bytes into its csd-0.
     */
    private boolean drainAudioFormat() {
        boolean retval = false;
        // Poll for the output format for up to a second
        for (int iterations = 0; iterations < 1000 && !stopRequested; iterations++) {
            int index;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            index = audioCodec.dequeueOutputBuffer(bufferInfo, 1000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioOutputFormat = audioCodec.getOutputFormat();
                retval = true;
                break;
            } else if (index >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                audioOutputFormat = audioFormat;
                byte[] csd0 = new byte[2];
                audioOutputBuffers[index].get(csd0);
                audioOutputBuffers[index].rewind();
                audioOutputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                audioCodec.releaseOutputBuffer(index, false);
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * Registration is static, so a listener added here hears about every recording until it is
     * removed.
     */
    public static void addListener(VideoStatusListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns whether the listener was registered.
     */
    public static boolean removeListener(VideoStatusListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Called both after a stop and when the final stage finds the recording invalid.
     */
    private static void notifyFailed(RecordingInfo recordingInfo) {
        for (VideoStatusListener listener : listeners) {
            listener.localVideoFailed(recordingInfo);
        }
    }

    /**
     * Waits for the input threads before stopping codecs so none is still feeding a codec as it is
     * released. An input thread that was never set is skipped.
     */
    private void stopCodecs() {
        if (videoInputThread != null) {
            try {
                videoInputThread.join();
            } catch (InterruptedException e) {
                Norratia.Log.error("Interrupted while trying to join video codec input thread.");
                e.printStackTrace();
            }
        }
        if (audioInputThread != null) {
            try {
                audioInputThread.join();
            } catch (InterruptedException e) {
                Norratia.Log.error("Interrupted while trying to join audio codec input thread.");
                e.printStackTrace();
            }
        }

        // Clearing these references makes a later call skip the joins.
        audioInputThread = null;
        videoInputThread = null;

        // Stop the video codec
        try {
            // Each codec is shut down in its own try, so an error from the video codec does not
            // keep the audio codec from being stopped. finally nulls the field even on failure, so
            // later calls skip that codec.
            if (videoCodec != null) {
                Norratia.Log.info("Stopping video codec.");
                videoCodec.stop();
                videoCodec.release();
            }
        } catch (Throwable t) {
            Norratia.Log.warn("Something unexpected happened while stopping the video codec!");
            t.printStackTrace();
        } finally {
            videoCodec = null;
        }

        // Stop the audio codec
        try {
            if (audioCodec != null) {
                Norratia.Log.info("Stopping audio codec.");
                audioCodec.stop();
                audioCodec.release();
            }
        } catch (Throwable t) {
            Norratia.Log.warn("Something unexpected happened while stopping the audio codec!");
            t.printStackTrace();
        } finally {
            audioCodec = null;
        }
    }

    /**
     * Stops and releases the muxer, clearing valid on any Throwable. The field is set to null in
     * finally whatever happens.
     */
    private void stopMuxer() {
        /* Stop the muxer */
        try {
            muxer.stop();
            muxer.release();
        } catch (Throwable t) {
            Norratia.Log.info("Unable to stop the muxer, were there no frames?");
            recordingInfo.valid = false;
        } finally {
            muxer = null;
        }
    }

    @Override
    public final void requestStop() {
        // Clearing both flags makes the drain loop's condition false, and stopRequested halts
        // polling and stage progression. valid is cleared first so that a stopped run reports
        // failure.
        recordingInfo.valid = false;
        videoRunning = false;
        audioEnabled = false;
        stopRequested = true;
    }
}
