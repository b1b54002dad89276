package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Owns the H.264 and AAC encoders and passes their output to the Video's muxer. All drain, format,
 * stop and finish work is queued to a MuxerThread. Subclasses fill in the onX hooks, writeFrame
 * and getDuration.
 */
class VideoWriter {
    private ByteBuffer[] outputBuffers;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    protected boolean running;
    protected boolean paused;
    private Video video;
    private MediaFormat videoFormat;
    private boolean hasAudio;
    private MediaFormat audioOutputFormat, videoOutputFormat;
    private boolean muxerConfigured, muxerStarted;
    private int audioSampleCount;
    private MuxerThread muxerThread;


    final void configure(int width, int height, boolean allowAudio, boolean sendTimestamps) {
        // On failure videoCodec stays null and the method returns before hasAudio is set.
        videoCodec = MediaCodec.createEncoderByType("video/avc");
        if (videoCodec == null) {
            System.out.println("Norratia: video codec could not construct.");
            return;
        }
        videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        // Frame rate 30. A key frame is requested every 10 seconds. Input comes from a Surface
        // rather than from byte buffers.
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitrate());
        videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 30.0F);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        try {
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception ex) {
            ex.printStackTrace();
            videoCodec = null;
            System.out.println("Norratia: video codec could not construct.");
            return;
        }
        // Called after the video codec is configured and before the audio codec is tried.
        onConfigured(true);

        if (allowAudio) {
            configureAudioCodec("audio/mp4a-latm", 24000, 2);
            // When no AAC encoder can be configured, the method returns with hasAudio still false,
            // and the recording is video-only.
            if (audioCodec == null) {
                System.out.println("Norratia: audio codec requested but unavailable.");
                return;
            }
        }
        hasAudio = allowAudio;
    }

    protected void onConfigured(boolean allowBackgroundAudio) {
    }

    final void setVideo(Video video) {
        this.video = video;
    }

    // Configures the first encoder that supports the given type; always 24 kHz stereo at 48 kbit/s.
    private boolean configureAudioCodec(final String codecName, final int sampleRateHz, final int channelCount) {
        // Two passes over the codec list: the first counts the encoders to size the array, the
        // second fills it.
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        int numEncoders = 0;
        for (int i = 0; i < numCodecs; i++) {
            codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                numEncoders++;
            }
        }
        MediaCodecInfo[] codecInfos = new MediaCodecInfo[numEncoders];
        int j = 0;
        for (int i = 0; i < numCodecs; i++) {
            codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                codecInfos[j] = codecInfo;
                j++;
            }
        }

        for (MediaCodecInfo ci : codecInfos) {
            if (ci.isEncoder()) {
                String name = ci.getName();
                String[] types = ci.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(codecName)) {
                        final String mime = types[i];
                        audioCodec = MediaCodec.createByCodecName(name);
                        MediaFormat format = MediaFormat.createAudioFormat(mime, 24000, 2);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                        try {
                            audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        } catch (Exception e) {
                            audioCodec = null;
                            // If configuring fails, the next encoder that supports the same type
                            // is tried.
                            continue;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void start() {
        synchronized (this) {
            // A second start while already running does nothing.
            if (this.running) return;

            this.videoCodec.start();
            if (audioCodec != null) this.audioCodec.start();

            // State is reset on every start, so audio timestamps start again at 0 and both formats
            // must arrive again before muxing.
            audioSampleCount = 0;
            videoOutputFormat = null;
            audioOutputFormat = null;
            muxerConfigured = false;
            muxerStarted = false;

            muxerThread = new MuxerThread(this);
            muxerThread.start();
            // createHandler needs the thread's Looper, so it must follow muxerThread.start().
            muxerThread.createHandler();

            onStart();
            // running is set last, after the codecs and the muxer thread exist, so encodeFrame
            // does nothing before that point.
            this.running = true;
            this.paused = false;
        }
    }

    protected void onStart() {
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        onResume();
        this.paused = false;
    }

    protected void onResume() {
    }

    protected void onRelease() {
    }

    final void releaseCodecs() {
        synchronized (this) {
            onRelease();
            try {
                if (videoCodec != null) {
                    videoCodec.stop();
                    videoCodec.release();
                    videoCodec = null;
                }
                if (audioCodec != null) {
                    audioCodec.stop();
                    audioCodec.release();
                    audioCodec = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void stop(boolean encode) {
        synchronized (this) {
            if (!this.running) return;
            this.running = false;
            // Messages on one looper run in the order they were sent: drain, stop codecs, finish.
            // quitSafely lets every message already queued run before the thread exits.
            if (encode) muxerThread.requestDrain();
            muxerThread.sendStopCodecs();
            muxerThread.sendFinish();
            muxerThread.quitSafely();

            // Matches the rule on Video.processingFailed: it is set when recording stops.
            this.video.processingFailed = true;
            onStop();
            if (Norratia.unityAvailable) {
                Norratia.setCircularBufferEnabled(false);
            }
        }
    }

    protected void onStop() {
    }

    // Called on the muxer thread
    final void stopCodecs() {
        try {
            videoCodec.stop();
            if (audioCodec == null) return;
            audioCodec.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void finishVideo() {
        this.video.finishMuxer();
        this.video.durationSeconds = getDuration();
    }

    protected double getDuration() {
        return 0;
    }

    protected boolean isRecordingActive() {
        return this.running && !this.paused;
    }

    // Entry point for encoding a frame
    final boolean encodeFrame(OffscreenGlRenderer glRenderer) {
        boolean encodedAnyFrames = false;
        synchronized (this) {
            // The timestamp is taken before the frame is acquired, and is passed to writeFrame as
            // the presentation time.
            long timestamp = System.nanoTime();

            if (isRecordingActive()) {
                muxerThread.requestDrain();
                EncodedPacket packet = glRenderer.acquire();
                encodedAnyFrames = writeFrame(packet, timestamp);
            }
        }
        return encodedAnyFrames;
    }

    boolean writeFrame(EncodedPacket packet, long presentationTimeNanos) {
        return false;
    }

    static void deliverPacket(EncodedPacket packet, boolean eos) {
        packet.receiver.onPacket(eos, packet.payload);
    }

    final void feedAudio(int flushAudioSize) {
        ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();

        final int kTimeoutUs = 100;
        int audioBytesSubmitted = 0;
        // At most 10 dequeue attempts of 100 µs each, so fewer than flushAudioSize bytes may be
        // submitted when no input buffers are free.
        for (int audioInputLoopCount = 0; (audioBytesSubmitted < flushAudioSize) && (audioInputLoopCount < 10); audioInputLoopCount++) {
            int inputBufferIndex = audioCodec.dequeueInputBuffer(kTimeoutUs);
            if (inputBufferIndex < 0) continue;

            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

            int sizeToCopy = flushAudioSize - audioBytesSubmitted;
            if (sizeToCopy > inputBuffer.capacity()) {
                sizeToCopy = inputBuffer.capacity();
            }

            // Four bytes per stereo sample
            int numSamples = sizeToCopy / 4;

            Norratia.obtainAudioBytes(inputBuffer, sizeToCopy);

            // The timestamp comes from the samples queued so far at 24 kHz. Example: 24000 samples
            // give 1,000,000 µs. The int cast overflows past 2,147,483,647 µs, which is about 2147
            // s of audio.
            int audioTimestampUs = (int) (audioSampleCount * 1E06 / 24000.0);

            audioCodec.queueInputBuffer(inputBufferIndex, 0, sizeToCopy, audioTimestampUs, 0);
            // Counted after queueing, so the first buffer gets timestamp 0.
            audioSampleCount += numSamples;

            audioBytesSubmitted += sizeToCopy;
        }
    }

    private void sendFormatsToMuxer() {
        if (muxerConfigured) return;

        // With audio, both output formats must be known first, because the muxer must have every
        // track added before it starts.
        if (hasAudio) {
            if (audioOutputFormat == null || videoOutputFormat == null) return;
            muxerThread.sendFormats(videoOutputFormat, audioOutputFormat);
            muxerConfigured = true;
        } else {
            if (videoOutputFormat == null) return;
            muxerThread.sendFormats(videoOutputFormat, null);
            // Video-only marks the muxer started here. With audio, that happens in
            // onFormatsChanged on the muxer thread.
            muxerStarted = true;
        }
    }

    final void onFormatsChanged(MediaFormat videoFormat, MediaFormat audioFormat) {
        video.startMuxer(videoFormat, audioFormat);
        muxerStarted = true;
    }


    final void drainEncoders() {
        if (hasAudio) {
            if (audioOutputFormat == null && videoOutputFormat == null) {
                drainVideo();
                drainAudio();
            } else {
                if (audioOutputFormat != null) drainVideo();
                if (videoOutputFormat != null) drainAudio();
            }
        } else {
            drainVideo();
        }
    }

    private void drainVideo() {
        outputBuffers = videoCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // A zero timeout makes every dequeue non-blocking.
        final int TIMEOUT_USEC = 0; // Let's just drain as hard as we can :D
        int iterations = 0;
        // Takes at most two outputs per call. More drain requests follow with later frames.
        while (iterations < 2) {
            int encoderStatus = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = videoCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoOutputFormat = videoCodec.getOutputFormat();
                sendFormatsToMuxer();
                return;
            } else if (encoderStatus >= 0) {
                // Output that arrives before the muxer has started is left in the codec without
                // being released.
                if (!muxerStarted) return;

                ByteBuffer encodedData = outputBuffers[encoderStatus];
                if (Norratia.unityAvailable) {
                    Norratia.setCircularBufferEnabled(true);
                }
                // The muxer lock is taken inside writeVideoSample.
                this.video.writeVideoSample(encodedData, bufferInfo);
                videoCodec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }

            iterations++;
        }
    }

    private void drainAudio() {
        outputBuffers = audioCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        final int TIMEOUT_USEC = 0; // Let's just drain as hard as we can :D
        while (true) {
            int encoderStatus = audioCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = audioCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioOutputFormat = audioCodec.getOutputFormat();
                sendFormatsToMuxer();
                return;
            } else if (encoderStatus >= 0) {
                if (!muxerStarted) return;

                ByteBuffer encodedData = outputBuffers[encoderStatus];
                this.video.writeAudioSample(encodedData, bufferInfo);
                audioCodec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    public final boolean isRunning() {
        return this.running;
    }
}
