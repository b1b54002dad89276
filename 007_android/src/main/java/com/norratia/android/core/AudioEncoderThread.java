/*
 * Drives the audio half of a recording on its own thread, where process runs four stages in order.
 * It chooses and configures an AAC encoder, starts it and registers it with the MuxerThread, feeds
 * it PCM from the AudioSource, then queues end-of-stream. Timestamps come from the count of
 * samples written, and the MuxerThread2 frame timer is the clock the feed sleeps against or skips
 * ahead of. The start latch is shared with other starters: this thread counts down once and then
 * waits, and requestStop drains it so no waiter blocks when audio fails.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.norratia.android.AudioSource;
import com.norratia.android.Stoppable;
import com.norratia.android.Norratia;
import com.norratia.android.UploadTask;
import com.norratia.android.renderer.DeviceCodecSupport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes samples from an AudioSource and hands the codec to the MuxerThread; stages run in order
 * until requestStop sets finished.
 */
final class AudioEncoderThread
        extends NorratiaThread
        implements Stoppable {
    private MuxerThread muxer;
    private MuxerThread2 recordingClock;
    private AudioSource src = null;
    /**
     * When set, samples whose timestamp is already past the recording clock are skipped, as while
     * paused.
     */
    volatile boolean stopRequested = false;
    /**
     * Set while the recording is paused; samples ahead of the paused video clock are then dropped.
     */
    volatile boolean paused = false;
    /**
     * requestStop clears it together with finished; both are read by the sampling loops on this
     * thread while other threads may call requestStop.
     */
    volatile boolean running;
    private volatile boolean finished = false;
    private MediaCodec codec = null;
    private MediaFormat format = null;
    /**
     * Total samples queued to the codec; it alone determines each buffer's presentation time.
     */
    private int samplesWritten = 0;
    /**
     * Counts consecutive failed dequeues across loop passes; 5000 in a row stops audio.
     */
    private int unavailableBufferCount = 0;
    private ByteBuffer[] inputBuffers;
    private CountDownLatch startLatch;
    // Run in order: choose codec, start it, encode samples, signal end of stream.
    private Step[] stages = {new Step() {
        @Override
        public final void execute() {
            chooseAvailableCodec();
        }
    }, new Step() {
        @Override
        public final void execute() {
            prepareToSendSamples();
        }
    }, new Step() {
        @Override
        public final void execute() {
            sendSamplesUntilShutdown();
        }
    }, new Step() {
        @Override
        public final void execute() {
            sendEndOfStream();
        }
    }};

    public AudioEncoderThread(MuxerThread muxer, MuxerThread2 recordingClock, AudioSource src, CountDownLatch startLatch) {
        super("audio-encoder");
        this.muxer = muxer;
        this.recordingClock = recordingClock;
        this.src = src;
        this.startLatch = startLatch;
        this.running = true;
    }

    private static void padBuffer(ByteBuffer in, int targetCapacity) {
        // Writes zeros from the current position up to targetCapacity; for example, position 1000
        // and target 4096 writes 3096 zero bytes, so the buffer is padded out when the source
        // fails.
        in.put(new byte[targetCapacity - in.position()]);
    }

    private static MediaCodecInfo[] listAudioEncoders() {
        // Two passes over MediaCodecList: the first counts every encoder of any type to size the
        // array, the second fills it in the same order.
        int n = MediaCodecList.getCodecCount();
        int count = 0;
        for (int i = 0; i < n; i++) {
            MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
            if (ci.isEncoder()) {
                count++;
            }
        }
        MediaCodecInfo[] out = new MediaCodecInfo[count];
        int j = 0;
        for (int i = 0; i < n; i++) {
            MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
            if (ci.isEncoder()) {
                out[j] = ci;
                j++;
            }
        }
        return out;
    }

    @Override
    public final void process() {
        // A stage may call requestStop, which ends the loop before the next stage runs.
        for (int i = 0; (i < this.stages.length) && (!this.finished); i++) {
            this.stages[i].execute();
        }
        // The end-of-stream stage runs only if sampling returns while finished is still false, as
        // when the source throws from getNumAudioSamplesReady. Each cleanup swallows any
        // Throwable, including the one from a null codec, and nulls its field.
        if (this.finished) {
            try {
                this.codec.release();
            } catch (Throwable ex) {
            } finally {
                this.codec = null;
            }
            try {
                this.src.stop();
            } catch (Throwable ex) {
            } finally {
                this.src = null;
            }
        }
    }

    // Presentation time of the samples written so far, in nanoseconds.
    private long presentationTimeNanos() {
        // Computed in double so the product cannot overflow int; 22050 samples at 44100 Hz gives
        // 500,000,000 ns.
        return (long) (1.0E9D * this.samplesWritten / this.src.getSampleRate());
    }

    private int dequeueInput(long timeoutUs) {
        try {
            return this.codec.dequeueInputBuffer(timeoutUs);
        } catch (IllegalStateException ex) {
            // The codec failure stops the whole thread, and the returned -1 is handled like a
            // timeout with no free buffer.
            Norratia.Logger.error("Muxer stopped the audio codec! Disabling audio input...");
             requestStop();
        }
        return -1;
    }

    private void queueInput(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            this.codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        } catch (IllegalStateException ex) {
            Norratia.Logger.error("Muxer stopped the audio codec! Disabling audio input...");
             requestStop();
        }
    }

    @Override
    public final void requestStop() {
        this.running = false;
        this.finished = true;
        // Counting down to zero releases every thread waiting on the shared latch, including this
        // one inside prepareToSendSamples.
        while (this.startLatch.getCount() > 0L) {
            this.startLatch.countDown();
        }
    }

    private void chooseAvailableCodec() {
        Norratia.Logger.verbose("Audio source provided.  Initializing audio codec.");
        MediaCodec codec = null;
        // Every encoder name and audio type pair is collected, but only audio/mp4a-latm entries
        // are tried, in MediaCodecList order, and the first that configures is kept.
        List<CodecEntry> targets = new ArrayList<>();
        for (MediaCodecInfo ci : listAudioEncoders()) {
            String name;
            if (ci.isEncoder()) {
                name = ci.getName();
                for (String type : ci.getSupportedTypes()) {
                    if (type.startsWith("audio")) {
                        targets.add(new CodecEntry(name, type, 0, null));
                    }
                }
            }
        }
        for (CodecEntry codecChoice : targets) {
            if ("audio/mp4a-latm".equals(codecChoice.mimeType)) {
                MediaFormat format = MediaFormat.createAudioFormat(codecChoice.mimeType,
                        this.src.getSampleRate(), this.src.getNumChannels());
                format.setInteger("bitrate", 48000);
                format.setInteger("channel-count", this.src.getNumChannels());
                format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                try {
                    // With audio enabled in settings, the encoder is created by name, and
                    // hardwareCodecName records the settings base URL if set, otherwise that
                    // encoder's name. When audio is disabled, the default AAC encoder is created
                    // by type.
                    if (DeviceCodecSupport.getSettings().isAudioEnabled()) {
                        String codecName;
                        if (DeviceCodecSupport.getSettings().getBaseUrl() != null) {
                            codecName = DeviceCodecSupport.getSettings().getBaseUrl();
                        } else {
                            codecName = codecChoice.name;
                        }
                        codec = MediaCodec.createByCodecName(codecChoice.name);
                        UploadTask.hardwareCodecName = codecName;
                    } else {
                        codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    }
                    codec.configure(format, null, null, 1);
                    this.codec = codec;
                    this.format = format;
                    // The chosen format and codec description are also published through static
                    // fields on DeviceCodecSupport.
                    DeviceCodecSupport.format = format;
                    DeviceCodecSupport.codecDescription = codecChoice.toString();
                    return;
                } catch (Throwable t) {
                    Norratia.Logger.warn("Something unexpected happened when trying to configure audio codec, trying another codec.");
                    // A failure releases any codec already created and moves on to the next
                    // candidate.
                    if (codec != null) {
                        codec.release();
                    }
                    codec = null;
                }
            }
        }
        // No candidate configured, so both fields stay null and the next stage cancels audio.
        this.codec = null;
        this.format = null;
    }

    private void prepareToSendSamples() {
        if ((this.codec != null) && (this.format != null)) {
            // Buffers can only be fetched after start. The source is started only once the latch
            // reaches zero, whether other starters counted down or requestStop drained it.
            this.codec.start();
            this.inputBuffers = this.codec.getInputBuffers();
            this.muxer.setAudioCodec(this.codec, this.format, this);
            this.startLatch.countDown();
            try {
                this.startLatch.await();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            this.src.start();
            return;
        }
        Norratia.Logger.error("Audio codec unavailable. Cancelling audio for this recording.");
        // The muxer learns there is no audio, and requestStop keeps the sampling stage from
        // running.
        this.muxer.setAudioCodec(null, null, null);
        requestStop();
    }

    private void sendSamplesUntilShutdown() {
        this.unavailableBufferCount = 0;
        while (this.running && !this.finished) {
            int samplesSent = 0;
            int attempts = 0;
            // Bytes per sample frame; for example, 2 channels of 2 bytes give 4.
            int bytesPerSample = this.src.getNumChannels() * this.src.getNumBytesPerChannel();
            int samplesReady;
            try {
                samplesReady = this.src.getNumAudioSamplesReady();
            } catch (Throwable ex) {
                Norratia.Logger.error("Custom AudioSource exception on start.");
                ex.printStackTrace();
                return;
            }
            // After a stop request or while paused, samples past the recording clock are skipped
            // so audio does not run past the video.
            if ((this.stopRequested || this.paused) && presentationTimeNanos() > this.recordingClock.frameTimer.getElapsedNanos()) {
                // The skip path does not sleep, so the loop keeps polling the source until the
                // clock catches up or stop completes.
                this.src.skip();
                continue;
            }
            // Up to 10 dequeue attempts per pass, each waiting at most 1000 microseconds.
            for (; samplesSent < samplesReady && attempts < 10 && this.running && !this.finished; attempts++) {
                int index = dequeueInput(1000L);
                if (index >= 0) {
                    this.unavailableBufferCount = 0;
                    ByteBuffer buffer = this.inputBuffers[index];
                    // For example, 3000 ready samples at 4 bytes want 12000 bytes; capacity 8192
                    // caps that to 2048 samples and 8192 bytes, leaving 952 samples for the next
                    // attempt. Dividing by bytesPerSample keeps size a whole number of samples.
                    int bytesWanted = (samplesReady - samplesSent) * bytesPerSample;
                    int capacity = buffer.capacity();
                    if (bytesWanted > capacity) {
                        bytesWanted = capacity;
                    }
                    int samples = bytesWanted / bytesPerSample;
                    int size = samples * bytesPerSample;
                    try {
                        this.src.obtainAudioSamples(buffer, samples);
                    } catch (RuntimeException ex) {
                        Norratia.Logger.error("Custom AudioSource runtime exception while obtaining samples.");
                        ex.printStackTrace();
                        padBuffer(buffer, size);
                    } catch (Exception ex) {
                        Norratia.Logger.error("Custom AudioSource exception while obtaining samples.");
                        ex.printStackTrace();
                        padBuffer(buffer, size);
                    }
                    // The timestamp is taken before samplesWritten grows, so it marks the first
                    // sample in this buffer.
                    queueInput(index, 0, size, presentationTimeNanos() / 1000L, 0);
                    this.samplesWritten += samples;
                    samplesSent += samples;
                } else {
                    this.unavailableBufferCount++;
                    if (this.unavailableBufferCount > 5000) {
                        Norratia.Logger.error("5000 unavailable buffers in a row! Disabling audio input...");
                         requestStop();
                        break;
                    }
                }
            }
            // Wait while the encoded audio is ahead of the recording clock.
            long aheadMs = (presentationTimeNanos() - this.recordingClock.frameTimer.getElapsedNanos()) / 1000000L;
            // A lead of 15 ms or less is tolerated; a lead of 40 ms sleeps 40 ms.
            if (aheadMs > 15L) {
                try {
                    Thread.sleep(aheadMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void sendEndOfStream() {
        // Stopping the source first means no further samples are produced while end-of-stream is
        // queued.
        if (this.src != null) {
            this.src.stop();
        }
        int attempts = 0;
        // Makes up to 1000 non-blocking tries to queue the end-of-stream flag, yielding
        // between tries.
        while ((attempts++ < 1000) && (!this.finished)) {
            int index = dequeueInput(0L);
            if (index >= 0) {
                Norratia.Logger.verbose("Sending end of stream flag for audio.");
                // The end-of-stream buffer is empty and carries the time just past the last queued
                // sample.
                queueInput(index, 0, 0, presentationTimeNanos() / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }
            Thread.yield();
        }
        this.codec = null;
    }

    interface Step {
        void execute();
    }
}
