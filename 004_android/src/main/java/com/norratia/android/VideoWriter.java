/*
 * Runs the encoders of one recording and feeds their output to a Video's muxer. configure or
 * restart creates an H.264 video codec and, when audio is allowed or supplied, an AAC audio codec;
 * start starts both together with a fresh MuxerThread. encodeFrame and writeFrame post a drain
 * request for each accepted frame. The drains run on the muxer thread: they pick up the codecs'
 * output formats, hand them to Video.startMuxer once, and then pass samples to Video's write
 * methods. stop posts an optional last drain, then a codec stop and the finish, in that order.
 * setVideo must come before start and stop, and restart must come before the FrameCaptureTarget
 * writeFrame.
 */
package com.norratia.android;

import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.norratia.android.core.AudioWriter;
import com.norratia.android.core.CodecEntry;
import com.norratia.android.core.CodecPair;
import com.norratia.android.server.model.Dimensions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class VideoWriter {
    /**
     * Holds the output buffer array of whichever codec was drained last. Each drain reloads it
     * from its own codec before reading, so the two drains never use each other's array.
     */
    private ByteBuffer[] outputBuffers;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    /**
     * encodeFrame and writeFrame read these under the lock, but pause and resume change paused
     * without it.
     */
    protected boolean running;
    protected boolean paused;
    private Video video;
    private MediaFormat videoFormat;
    private boolean hasAudio;
    private MediaFormat audioOutputFormat, videoOutputFormat;
    /**
     * muxerConfigured keeps the formats from being sent twice, and muxerStarted lets the drains
     * write samples. start resets both; after that they change only on the muxer thread.
     */
    private boolean muxerConfigured, muxerStarted;
    /**
     * Counts the stereo samples queued to the audio codec since start, at four bytes each. It is
     * the base of the audio timestamps in feedAudio.
     */
    private int audioSampleCount;
    private MuxerThread muxerThread;

    // The video input, audio writer and game audio of a recording set up by restart.
    private EncoderTimer mediaSink;
    private AudioWriter audioWriter;
    private AudioSource audioSource;
    /**
     * Counts the frames handed to the video input by the FrameCaptureTarget writeFrame since
     * start, whether or not the encode succeeded.
     */
    long frameCount;


    /**
     * Sets up the fixed-format path: a Surface-fed H.264 encoder at the configured bit rate and 30
     * fps, then, if allowed, a 24 kHz stereo AAC encoder. A video failure leaves videoCodec null
     * and skips audio. An audio failure returns before hasAudio is set, so hasAudio keeps its
     * earlier value.
     */
    final void configure(int width, int height, boolean allowAudio, boolean sendTimestamps) {
        try {
            videoCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            videoCodec = null;
        }
        if (videoCodec == null) {
            System.out.println("Norratia: video codec could not construct.");
            return;
        }
        videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitRate());
        videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 30.0F);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The key frame interval is given in seconds, so 10 here means one key frame every 300
        // frames at 30 fps.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        try {
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception ex) {
            ex.printStackTrace();
            videoCodec = null;
            System.out.println("Norratia: video codec could not construct.");
            return;
        }
        // The hook is always passed true here, and it is empty in this class.
        onConfigured(true);

        // Success is judged from audioCodec, which configureAudioCodec sets to a configured
        // encoder when it succeeds.
        if (allowAudio) {
            configureAudioCodec("audio/mp4a-latm", 24000, 2);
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
        // Counts the encoders first so the array can be sized, then fills the array in a second
        // pass in MediaCodecList order.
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

        // The first encoder in list order that names codecName exactly, and that both creates and
        // configures, is kept. A failure moves on to the next type and encoder.
        for (MediaCodecInfo ci : codecInfos) {
            if (ci.isEncoder()) {
                String name = ci.getName();
                String[] types = ci.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(codecName)) {
                        final String mime = types[i];
                        try {
                            audioCodec = MediaCodec.createByCodecName(name);
                        } catch (IOException e) {
                            // An encoder that cannot be created is skipped like one that fails to
                            // configure.
                            audioCodec = null;
                            continue;
                        }
                        MediaFormat format = MediaFormat.createAudioFormat(mime, 24000, 2);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                        try {
                            audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        } catch (Exception e) {
                            audioCodec = null;
                            continue;
                        }
                        // The codec is configured here but not started; start() starts it.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts both codecs and a new MuxerThread for one recording. videoCodec must already be set
     * by configure or restart. A second call while running does nothing.
     */
    public final void start() {
        synchronized (this) {
            if (this.running) return;

            this.videoCodec.start();
            if (audioCodec != null) this.audioCodec.start();

            // Per-recording state is reset, so a recording started after stop waits for fresh
            // output formats and restarts audio timestamps at zero.
            audioSampleCount = 0;
            videoOutputFormat = null;
            audioOutputFormat = null;
            muxerConfigured = false;
            muxerStarted = false;

            muxerThread = new MuxerThread(this);
            muxerThread.start();
            // createHandler must follow muxerThread.start(), because the handler needs the running
            // thread's looper; every later send depends on it.
            muxerThread.createHandler();

            onStart();
            // A recording set up by restart also starts its video input and audio writer.
            if (mediaSink != null) mediaSink.start();
            if (audioWriter != null) audioWriter.startFeeding();
            frameCount = 0;
            // running is set last, inside the lock that encodeFrame and writeFrame also take, so
            // no frame is accepted before the muxer thread and the inputs are ready.
            this.running = true;
            this.paused = false;
        }
    }

    protected void onStart() {
    }

    /**
     * This method is not synchronized. It pauses the inputs and sets the flag, and the frame
     * methods then drop frames while paused is true.
     */
    public final void pause() {
        if (mediaSink != null) mediaSink.pause();
        if (audioWriter != null) audioWriter.pause();
        this.paused = true;
    }

    /**
     * onResume runs while frames are still being dropped. paused is cleared before the inputs
     * resume.
     */
    public final void resume() {
        onResume();
        this.paused = false;
        if (mediaSink != null) mediaSink.resume();
        if (audioWriter != null) audioWriter.resume();
    }

    protected void onResume() {
    }

    protected void onRelease() {
    }

    /**
     * Releases the input and both codecs under the lock. An exception while stopping the video
     * codec skips the audio codec's stop and release. Each released codec is set to null, so a
     * later call skips it.
     */
    final void releaseCodecs() {
        synchronized (this) {
            onRelease();
            if (mediaSink != null) mediaSink.release();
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

    /**
     * Ends a recording. running is cleared first so new frames are dropped, and the inputs stop
     * feeding. Then the drain (when encode is true), the codec-stop and the finish messages are
     * queued to the muxer thread in that order. quitSafely lets those queued messages run before
     * the looper ends, so the muxer is still finished.
     */
    public final void stop(boolean encode) {
        synchronized (this) {
            if (!this.running) return;
            this.running = false;
            // The inputs of a recording set up by restart stop feeding before the codecs stop.
            if (audioWriter != null) audioWriter.stopFeeding();
            if (mediaSink != null) mediaSink.stop();
            if (encode) muxerThread.requestDrain();
            muxerThread.sendStopCodecs();
            muxerThread.sendFinish();
            muxerThread.quitSafely();

            this.video.processingFailed = true;
            onStop();
            // With Unity, the circular buffer that drainVideo switches on is switched off again
            // here.
            if (Norratia.usingUnity()) {
                NorratiaNative.setCircularBufferEnabled(false);
            }
        }
    }

    protected void onStop() {
    }

    // Called on the muxer thread
    final void stopCodecs() {
        // Runs on the muxer thread after any last drain queued by stop. An exception from the
        // video codec's stop also skips the audio codec's stop. videoCodec must not be null here.
        try {
            videoCodec.stop();
            if (audioCodec == null) return;
            audioCodec.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs last on the muxer thread. finishMuxer does nothing when the muxer never started. The
     * duration comes from getDuration, which returns 0 in this class.
     */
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
        // Holds the writer lock while a drain is requested and the renderer's packet is passed to
        // writeFrame. With this class's writeFrame, the result is always false.
        boolean encodedAnyFrames = false;
        synchronized (this) {
            long timestamp = System.nanoTime();

            if (isRecordingActive()) {
                muxerThread.requestDrain();
                EncodedPacket packet = glRenderer.acquire();
                encodedAnyFrames = writeFrame(packet, timestamp);
            }
        }
        return encodedAnyFrames;
    }

    /**
     * Returns false here, so encodeFrame reports no encoded frame.
     */
    boolean writeFrame(EncodedPacket packet, long presentationTimeNanos) {
        return false;
    }

    /**
     * Passes the packet's payload to its receiver's draw method together with the end-of-stream
     * flag.
     */
    static void deliverPacket(EncodedPacket packet, boolean eos) {
        packet.receiver.draw(eos, packet.payload);
    }

    /**
     * Copies up to flushAudioSize bytes of native audio into the audio codec's input buffers. It
     * makes at most 10 attempts, each waiting up to 100 µs for a buffer, so less may be submitted
     * when buffers are busy. Example: 20000 bytes with 8192-byte buffers go in as 8192, 8192 and
     * 3616 bytes, with timestamps 0, 85333 and 170666 µs.
     */
    final void feedAudio(int flushAudioSize) {
        ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();

        final int kTimeoutUs = 100;
        int audioBytesSubmitted = 0;
        for (int audioInputLoopCount = 0; (audioBytesSubmitted < flushAudioSize) && (audioInputLoopCount < 10); audioInputLoopCount++) {
            int inputBufferIndex = audioCodec.dequeueInputBuffer(kTimeoutUs);
            // A missed buffer still uses up one of the 10 attempts.
            if (inputBufferIndex < 0) continue;

            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

            int sizeToCopy = flushAudioSize - audioBytesSubmitted;
            // A remainder larger than the buffer is cut to the buffer's capacity, and the rest
            // goes into the next buffer.
            if (sizeToCopy > inputBuffer.capacity()) {
                sizeToCopy = inputBuffer.capacity();
            }

            // Four bytes per stereo sample
            int numSamples = sizeToCopy / 4;

            // Native code fills the buffer with sizeToCopy bytes, which are then queued starting
            // at offset 0.
            NorratiaNative.obtainAudioBytes(inputBuffer, sizeToCopy);

            // The timestamp comes from the samples queued so far at 24 kHz. Example: 24000 samples
            // give 1,000,000 µs.
            long audioTimestampUs = (long) (audioSampleCount * 1E06 / 24000.0);

            audioCodec.queueInputBuffer(inputBufferIndex, 0, sizeToCopy, audioTimestampUs, 0);
            // The count is raised only after queueing, so each buffer's timestamp is the time of
            // its first sample. A chunk that is not a multiple of 4 bytes adds only its whole
            // samples.
            audioSampleCount += numSamples;

            audioBytesSubmitted += sizeToCopy;
        }
    }

    /**
     * The drains call this on the muxer thread when a codec reports its output format. The formats
     * are sent once. With audio, they are sent only after both are known. Without audio, they are
     * sent as soon as the video format is known, with null in the audio slot so that
     * Video.startMuxer adds only a video track.
     */
    private void sendFormatsToMuxer() {
        if (muxerConfigured) return;

        if (hasAudio) {
            if (audioOutputFormat == null || videoOutputFormat == null) return;
            muxerThread.sendFormats(videoOutputFormat, audioOutputFormat);
            muxerConfigured = true;
        } else {
            if (videoOutputFormat == null) return;
            muxerThread.sendFormats(videoOutputFormat, null);
            // The muxer is marked started in onFormatsChanged on the muxer thread.
            muxerConfigured = true;
        }
    }

    /**
     * Runs on the muxer thread from message 1. muxerStarted is set even when startMuxer returned
     * early because its muxer was never created. In that case Video's write methods skip the
     * samples, because writeVideoSample checks for a muxer and writeAudioSample checks for an
     * audio track.
     */
    final void onFormatsChanged(MediaFormat videoFormat, MediaFormat audioFormat) {
        video.startMuxer(videoFormat, audioFormat);
        muxerStarted = true;
    }


    /**
     * With audio, both codecs are drained until either one reports its format. After that, each
     * codec is drained only once the other has reported too, so the codec that reported first
     * keeps its output until the muxer can start. Example: if the video format arrives first, only
     * drainAudio runs until the audio format arrives; then both formats are sent and both codecs
     * are drained.
     */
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

    /**
     * Drains without waiting and stops after two handled statuses, or earlier on an empty queue, a
     * format change, a sample before the muxer starts, or end of stream. A buffer-change status
     * also counts toward the two. Any remaining output stays in the codec for the next drain
     * request.
     */
    private void drainVideo() {
        outputBuffers = videoCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        final int TIMEOUT_USEC = 0; // Let's just drain as hard as we can :D
        int iterations = 0;
        while (iterations < 2) {
            int encoderStatus = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = videoCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Returns right after the format is sent. Message 1 is queued behind any drain
                // already waiting on this thread, and muxerStarted is set only when message 1
                // runs.
                videoOutputFormat = videoCodec.getOutputFormat();
                sendFormatsToMuxer();
                return;
            } else if (encoderStatus >= 0) {
                // Output that arrives before the muxer has started is released back to the codec
                // without being written.
                if (!muxerStarted) {
                    videoCodec.releaseOutputBuffer(encoderStatus, false);
                    return;
                }

                ByteBuffer encodedData = outputBuffers[encoderStatus];
                // With Unity, the circular buffer is switched on at each written video sample;
                // stop switches it off.
                if (Norratia.usingUnity()) {
                    NorratiaNative.setCircularBufferEnabled(true);
                }
                // writeVideoSample skips codec-config and empty buffers, and limits the buffer to
                // the given offset and size before writing.
                this.video.writeVideoSample(encodedData, bufferInfo);
                videoCodec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }

            iterations++;
        }
    }

    /**
     * Unlike drainVideo, this loops until the codec has no output ready. It returns early on a
     * format change, a sample before the muxer starts, or end of stream.
     */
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
                if (!muxerStarted) {
                    audioCodec.releaseOutputBuffer(encoderStatus, false);
                    return;
                }

                ByteBuffer encodedData = outputBuffers[encoderStatus];
                this.video.writeAudioSample(encodedData, bufferInfo);
                audioCodec.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /**
     * Sets up the codecs for a recording fed by the given video input and, when both are given,
     * the audio writer and the game audio. The video codec is the first candidate that takes one
     * of the input's color formats; videoCodec stays null when none does, and audioCodec when
     * audio is off.
     */
    final void restart(EncoderTimer inputSink, Dimensions videoFormatHints, AudioWriter audioInput, AudioSource audioSrc) {
        mediaSink = inputSink;
        audioWriter = audioInput;
        // hasAudio stays false unless an audio codec is set up below. A missing video codec does
        // not stop the audio setup.
        hasAudio = false;
        // The input's color formats and the size hints choose the candidates, and inputSink must
        // not be null. With null hints, no video candidate is produced.
        CodecPair candidate = createCodec("video/avc", false, 0, 0, mediaSink.getColorFormats(), videoFormatHints);
        // A candidate counts only when the codec, its format and the configure call all succeeded.
        if (candidate != null && candidate.codec != null && candidate.format != null) {
            videoCodec = candidate.codec;
            videoFormat = candidate.format;
            // Tells the input which codec, format and size were chosen.
            mediaSink.configure(candidate, videoFormatHints);
        } else {
            Norratia.Logger.warn("video codec unavailable.");
            videoCodec = null;
        }

        // Audio needs both a source and a writer; with either missing, recording goes on with
        // video only.
        if (audioSrc == null || audioInput == null) {
            audioWriter = null;
            audioCodec = null;
            Norratia.Logger.verbose("Either audio source or input not provided.  Audio off.");
            return;
        }
        Norratia.Logger.verbose("Audio source provided.  Initializing audio codec.");
        int sampleRate;
        int numChannels;
        // A failing custom source turns audio off rather than failing the whole recording.
        try {
            // Unlike configure, the sample rate and channel count come from the source instead of
            // being fixed at 24 kHz stereo.
            sampleRate = audioSrc.getSampleRate();
            numChannels = audioSrc.getNumChannels();
        } catch (Exception e) {
            Norratia.Logger.error("Client audio-source exception. Disabling Audio.");
            e.printStackTrace();
            audioCodec = null;
            audioSource = null;
            audioWriter = null;
            return;
        }
        // Audio candidates ignore color formats and sizes, so these are passed as null.
        candidate = createCodec("audio/mp4a-latm", true, sampleRate, numChannels, null, null);
        if (candidate != null && candidate.codec != null && candidate.format != null) {
            Norratia.Logger.verbose("Audio codec initialized.");
            audioCodec = candidate.codec;
            // The writer gets the codec pair and the source, and audioSource is kept for update.
            audioWriter.configure(candidate, audioSrc);
            audioSource = audioSrc;
            hasAudio = true;
        } else {
            Norratia.Logger.warn("Audio codec unavailable.  Cancelling audio for this recording.");
            audioCodec = null;
            audioSource = null;
            audioWriter = null;
        }
    }

    /**
     * Moves the audio on to the given time. Without the full audio pipeline, or once stopped, the
     * source skips its samples so they do not pile up.
     */
    final void update(long timeNanos) {
        // This method is not synchronized. Time is queued to the writer only while running with
        // source, writer and codec all present; paused is not checked here.
        if (running && audioSource != null && audioWriter != null && audioCodec != null) {
            audioWriter.queueEvent(timeNanos);
        } else if (audioSource != null) {
            audioSource.skip();
        }
    }

    /**
     * Encodes the frame the capture target holds, at the given presentation time. Frames are
     * dropped while stopped, paused or with the video input not ready.
     */
    final boolean writeFrame(FrameCaptureTarget renderTarget, long presentationNs) {
        // Needs restart to have been called first, because mediaSink is read without a null check.
        boolean success = false;
        synchronized (this) {
            // A frame is taken only while running, not paused and with the input ready, and one
            // drain is requested for each frame taken.
            if (running && !paused && mediaSink.isReady()) {
                muxerThread.requestDrain();
                OffscreenSurface surface = renderTarget.getFrameBuffer();
                // A missing frame buffer returns false without counting a frame, after the drain
                // has already been requested.
                if (surface == null) return false;
                success = mediaSink.encodeFrame(surface, presentationNs);
                // The frame is counted even when encodeFrame returned false.
                ++frameCount;
            }
        }
        return success;
    }

    // Linear search; false for an empty array.
    private static boolean containsInt(int needle, int[] haystack) {
        for (int item : haystack) {
            if (needle == item) return true;
        }
        return false;
    }

    /*
     * Returns the first video or audio codec that creates and configures for the given type,
     * video candidates taking one of the given color formats at a candidate size; null if none.
     */
    private CodecPair createCodec(String mimeType, boolean isAudio, int sampleRate, int channelCount, int[] colorFormats, Dimensions size) {
        // Video candidates come from findCodecCandidates, and a null result there ends the search.
        // Audio candidates are every audio type of every encoder, filtered below to the exact mime
        // type.
        List<CodecEntry> candidates = isAudio ? new ArrayList<CodecEntry>() : findCodecCandidates(size);
        if (candidates == null) return null;
        if (isAudio) {
            for (MediaCodecInfo codecInfo : listEncoders()) {
                for (String supportedType : codecInfo.getSupportedTypes()) {
                    if (supportedType.startsWith("audio")) {
                        candidates.add(new CodecEntry(codecInfo.getName(), supportedType, 0, null));
                    }
                }
            }
        }
        // Candidates are tried in list order, so list order sets the preferred codec and size.
        for (CodecEntry candidate : candidates) {
            // A video candidate must also use one of the input's color formats.
            boolean matches = isAudio ? mimeType.equals(candidate.mimeType)
                    : mimeType.equals(candidate.mimeType) && containsInt(candidate.colorFormat, colorFormats);
            if (!matches) continue;
            MediaFormat mediaFormat;
            if (isAudio) {
                mediaFormat = MediaFormat.createAudioFormat(candidate.mimeType, sampleRate, channelCount);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                // The audio format is AAC Low Complexity at 48 kbit/s, with the caller's sample
                // rate and channel count.
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            } else {
                mediaFormat = MediaFormat.createVideoFormat(candidate.mimeType, candidate.size.width, candidate.size.height);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitRate());
                mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, NorratiaSettings.getVideoFps());
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Norratia.getVideoFrameInterval());
                // The candidate's color format and size are used. Bit rate, frame rate and key
                // frame interval come from the settings.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, candidate.colorFormat);
            }
            MediaCodec mediaCodec = null;
            try {
                mediaCodec = MediaCodec.createByCodecName(candidate.name);
                // A failure to create or configure releases the codec and moves on to the next
                // candidate. For audio, the returned size is null.
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (!isAudio) {
                    Norratia.Logger.verbose("Created video codec with a resolution of " + candidate.size.width + "x" + candidate.size.height);
                }
                return new CodecPair(mediaCodec, mediaFormat, candidate.size);
            } catch (Exception e) {
                if (mediaCodec != null) mediaCodec.release();
            }
        }
        return null;
    }

    /*
     * The video codec candidates for the given size: every color format of every video encoder,
     * at each size to try. Null when the sizes cannot be determined.
     */
    private List<CodecEntry> findCodecCandidates(Dimensions size) {
        // Returns an empty list, not null, when size is null, because no sizes are collected.
        List<CodecEntry> candidates = new ArrayList<CodecEntry>();
        List<Dimensions> sizes = null;
        if (size != null) {
            try {
                sizes = new ArrayList<Dimensions>();
                // Without an enabled input only the requested size and its half are tried.
                if (!mediaSink.isEnabled()) {
                    // Example: a 1280x720 request gives 1280x720 and then 640x360.
                    sizes.add(new Dimensions(size.width, size.height));
                    sizes.add(new Dimensions(size.width / 2, size.height / 2));
                } else if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                    // The order matters, as the first size that configures is used.
                    sizes.add(new Dimensions(size.width, size.height));
                    // Example: a 1080x1920 request gives 1080x1920, 720x1280, 540x960 and then
                    // 480x640.
                    sizes.add(new Dimensions(720, 1280));
                    sizes.add(new Dimensions(size.width / 2, size.height / 2));
                    sizes.add(new Dimensions(480, 640));
                } else {
                    // From high to low resolution.
                    int[] qualities = { CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
                            CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW };
                    // Each available camcorder profile adds its frame size, so the same size can
                    // appear twice when two profiles share it. An exception here drops every
                    // candidate by returning null.
                    for (int quality : qualities) {
                        if (CamcorderProfile.hasProfile(quality)) {
                            CamcorderProfile profile = CamcorderProfile.get(quality);
                            sizes.add(new Dimensions(profile.videoFrameWidth, profile.videoFrameHeight));
                        }
                    }
                }
            } catch (Exception e) {
                return null;
            }
            // A landscape size is turned to portrait when the requested size is portrait.
            for (Dimensions vidSize : sizes) {
                // Example: a 1080x1920 request turns a 1920x1080 profile size into 1080x1920. A
                // square or landscape request leaves every size unchanged.
                if (size.height > size.width && vidSize.height < vidSize.width) {
                    int swap = vidSize.height;
                    vidSize.height = vidSize.width;
                    vidSize.width = swap;
                }
            }
        }
        // On these Qualcomm boards the encoder and its color format are set, not queried.
        String board = Norratia.getBoard();
        if (board.equals("msm8960") || board.equals("apq8064")) {
            if (sizes != null) {
                // Surface input is used when the video input accepts it; otherwise YUV420
                // semi-planar is used.
                int colorFormat = containsInt(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, mediaSink.getColorFormats())
                        ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                        : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                for (Dimensions vidSize : sizes) {
                    CodecEntry qualcommCandidate = new CodecEntry("OMX.qcom.video.encoder.avc", "video/avc", colorFormat, null);
                    qualcommCandidate.size = vidSize;
                    candidates.add(qualcommCandidate);
                }
            }
            // These boards return here without querying the device's encoders.
            return candidates;
        }
        // Candidates are listed by encoder, then type, then color format, then size. Every
        // candidate of an earlier encoder is therefore tried before any candidate of a later one.
        for (MediaCodecInfo codecInfo : listEncoders()) {
            for (String supportedType : codecInfo.getSupportedTypes()) {
                if (supportedType.startsWith("audio")) continue;
                MediaCodecInfo.CodecCapabilities capabilities;
                try {
                    capabilities = codecInfo.getCapabilitiesForType(supportedType);
                } catch (Exception e) {
                    continue;
                }
                if (sizes == null) continue;
                // Every size for the first color format comes before any size for the next.
                for (int colorFormat : capabilities.colorFormats) {
                    for (Dimensions vidSize : sizes) {
                        CodecEntry candidate = new CodecEntry(codecInfo.getName(), supportedType, colorFormat, null);
                        candidate.size = vidSize;
                        candidates.add(candidate);
                    }
                }
            }
        }
        return candidates;
    }

    // The encoders on the device, in MediaCodecList order.
    private static MediaCodecInfo[] listEncoders() {
        List<MediaCodecInfo> encoders = new ArrayList<MediaCodecInfo>();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) encoders.add(codecInfo);
        }
        return encoders.toArray(new MediaCodecInfo[encoders.size()]);
    }

    public final boolean isRunning() {
        return this.running;
    }
}
