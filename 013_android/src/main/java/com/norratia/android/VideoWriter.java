/*
 * Records rendered frames and captured audio into one video file through hardware encoders.
 * configureEncoders creates a surface-fed AVC encoder and, optionally, an encoder for
 * audio/mp4a-latm. startEncoding starts them and an audio thread. writeFrame then draws each
 * captured frame onto the encoder surface with a timestamp that leaves out paused time, and
 * drainAudio feeds captured audio bytes in. drainEncoders pulls encoded output; once the needed
 * output formats are known it asks the audio thread to start the muxer, and samples reach the
 * attached Video only after onFormatsReady sets trackReady. stopEncoding shuts the audio thread
 * down, and finishVideoTime stops the muxer and stores the duration.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.nio.ByteBuffer;

class VideoWriter {
    private boolean videoThreaded;

    /**
     * Recording clock: elapsedNanos is recorded time so far, lastNanoTime the wall-clock point it
     * was last advanced from, and firstPresentationNanos the clock value of the first frame,
     * subtracted so timestamps start at zero.
     */
    private long lastNanoTime;
    private long elapsedNanos;
    private long firstPresentationNanos;
    /**
     * Count of audio sample frames queued so far, from which audio presentation times are derived.
     */
    private int audioSamples;

    private boolean recording;
    private boolean paused;
    private boolean hasAudio;
    /**
     * Set once the muxer start has been requested, so the request is sent at most once per
     * recording.
     */
    private boolean muxerStarted;

    /**
     * True only after onFormatsReady has run; until then no encoded sample is dequeued and
     * written.
     */
    private boolean trackReady;
    private MediaFormat videoOutputFormat;
    private MediaFormat audioOutputFormat;

    private Video video;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaFormat videoFormat;

    private ByteBuffer[] outputBuffers;
    private AudioEncodeThread audioThread;
    private VideoEncodeThread videoThread;
    private InputSurface inputSurface;

    private EGLDisplay eglDisplay;
    private EGLSurface drawSurface, readSurface;
    private EGLContext eglContext;

    /**
     * Video settings are a bitrate from Norratia, 30 frames per second, surface input and a key
     * frame every 10 seconds. If the encoder cannot be created or configured, videoEncoder stays
     * null, no input surface is made and startEncoding does nothing. videoThreaded is forced
     * false, so writeFrame draws on the caller's thread.
     */
    final void configureEncoders(int width, int height, boolean hasAudio, boolean flag) {
        videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitrate());
        videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 30);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        try {
            videoEncoder = MediaCodec.createEncoderByType("video/avc");
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            videoEncoder = null;
        }

        initInputSurface();
        if (hasAudio)
            configureAudioEncoder("audio/mp4a-latm", 24000, 2);
        this.hasAudio = hasAudio;
        videoThreaded = false;
    }

    final void attachVideo(Video video) {
        this.video = video;
    }

    /**
     * Sets audioEncoder to the first encoder that lists the MIME type and configures without
     * error, and returns true. If a candidate throws, audioEncoder is nulled and the search goes
     * on; it returns false with audioEncoder null when none works. The first pass only counts
     * encoders to size the array filled in the second pass.
     */
    private boolean configureAudioEncoder(String mime, int sampleRate, int channelCount) {
        int numCodecs = MediaCodecList.getCodecCount();
        int eligibleCodecs = 0;
        for (int i = 0; i < numCodecs; i++)
            if (MediaCodecList.getCodecInfoAt(i).isEncoder())
                ++eligibleCodecs;

        MediaCodecInfo[] tmpInfos = new MediaCodecInfo[eligibleCodecs];

        {
            int j = 0;
            for (int i = 0; i < numCodecs; ++i) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) {
                    tmpInfos[j] = info;
                    ++j;
                }
            }
        }

        for (MediaCodecInfo codecInfo : tmpInfos) {
            if (codecInfo.isEncoder()) {
                String name = codecInfo.getName();
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    String type = types[j];
                    if (type.equals(mime)) {
                        // Every matching codec gets the same format, 24000 Hz stereo at 48000
                        // bit/s; the timestamps in drainAudio assume this 24000 Hz rate.
                        MediaFormat format = MediaFormat.createAudioFormat(type, 24000, 2);
                        int maxChannels = 2;
                        int audioBitrate = 48000;
                        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, maxChannels);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                        try {
                            audioEncoder = MediaCodec.createByCodecName(name);
                            audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            return true;
                        } catch (Exception e) {
                            audioEncoder = null;
                            continue;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Under the lock, a call made while recording or with no video encoder returns at once. The
     * encoders start, then the clocks, formats and flags reset. The audio thread is started and
     * waited on until its handler exists; only then is recording set, so later drain and stop
     * requests have a target.
     */
    public final void startEncoding() {
        synchronized (this) {
            // With no configured video encoder there is nothing to start.
            if (recording || videoEncoder == null)
                return;

            videoEncoder.start();
            if (audioEncoder != null)
                audioEncoder.start();

            elapsedNanos = 0;
            firstPresentationNanos = 0;
            audioSamples = 0;

            lastNanoTime = System.nanoTime();

            videoOutputFormat = null;
            audioOutputFormat = null;
            muxerStarted = false;
            trackReady = false;

            audioThread = new AudioEncodeThread(this);
            audioThread.start();
            audioThread.waitForHandler();
            if (videoThreaded) {
                videoThread = new VideoEncodeThread(this);
                videoThread.start();
                videoThread.waitForHandler();
                videoThread.prepare();
            }
            recording = true;
            paused = false;
        }
    }

    /**
     * Only raises the flag; writeFrame then refuses frames and the clock is not advanced.
     */
    public final void pauseEncoding() {
        paused = true;
    }

     /**
      * Moving lastNanoTime to now drops the paused span from the clock: if 3 s pass while paused,
      * the next drawFrame adds only the time since resume.
      */
     public final void resumeEncoding() {
        if(paused)
            lastNanoTime = System.nanoTime();
        paused = false;
    }

    /**
     * The caller's EGL display, surfaces and context are saved before the surface is created and
     * made current again afterwards. It acts only before recording, when no surface exists and a
     * video encoder is present; if creation throws, both encoders are released.
     */
    private void initInputSurface() {
        saveEglState();
        if (!recording && inputSurface == null && videoEncoder != null) {
            try {
                inputSurface = new InputSurface(videoEncoder.createInputSurface());
            } catch (Exception e) {
                System.out.println("Something failed during recorder init: " + e);
                releaseEncoders();
            }
            restoreEglState();
        }
        else
            System.out.println("initInputSurface called an inappropriate time.");
    }

    /**
     * The input surface is released with the caller's EGL state saved and restored around it. Each
     * encoder is stopped, released and set to null, so startEncoding returns at once until
     * encoders are configured again.
     */
    final void releaseEncoders() {
        synchronized (this) {
            if (inputSurface != null) {
                saveEglState();
                inputSurface.release();
                inputSurface = null;
                restoreEglState();
            }

            try {
                if (videoEncoder != null) {
                    videoEncoder.stop();
                    videoEncoder.release();
                    videoEncoder = null;
                }
                if (audioEncoder != null) {
                    audioEncoder.stop();
                    audioEncoder.release();
                    audioEncoder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
   
    
    /**
     * Order matters: recording is cleared first so writeFrame refuses further frames. The audio
     * thread is then optionally drained, told to stop, waited on and quit. stopSucceeded is set
     * true here; Video.stopMuxer sets it false again if stopping the muxer throws.
     */
    public final void stopEncoding(boolean blocking) {
        synchronized (this) {
            if(!recording)
                return;
            
            recording = false;

            // With blocking true, a final drain is queued ahead of the stop request.
            if (blocking)
                audioThread.requestDrain();
            audioThread.requestStop();
            audioThread.awaitStop();
            audioThread.quitSafely();

            video.stopSucceeded = true;

            if (videoThreaded)
                this.videoThread.quitSafely();
            
            if (Norratia.unityPresent) {
            	Norratia.setCircularBufferEnabled(false);
            }
        }
    }

    final void stopCodecs() {
        try {
            videoEncoder.stop();
            if (audioEncoder == null)
                return;
            audioEncoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the muxer through the Video, then converts the clock to seconds: 12,500,000,000
     * elapsed nanoseconds give a duration of 12.5.
     */
    final void finishVideoTime() {
        video.stopMuxer();
        video.duration = elapsedNanos * 0.000000001;
    }

    private void saveEglState() {
        eglDisplay = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        eglContext = EGL14.eglGetCurrentContext();
    }

    /**
     * Nothing is restored when no display was current at save time; otherwise a failed
     * eglMakeCurrent throws.
     */
    private void restoreEglState() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY)
            return;

        if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext))
            throw new RuntimeException("eglMakeCurrent failed");
    }

    private boolean canEncode() {
        return inputSurface != null && recording && !paused;
    }

    /**
     * Returns false instead of throwing when the encoder surface cannot be made current.
     */
    final boolean presentInputSurface() {
        try {
            inputSurface.makeCurrent();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false only when no frame can be taken (no surface, not recording or paused); a null
     * frame still returns true. Each accepted call also asks the audio thread to drain captured
     * audio.
     */
    final boolean writeFrame(FrameSource captureSource) {
        synchronized (this) {
            long time = System.nanoTime();

            if (inputSurface == null || !recording || paused)
                return false;
        
            audioThread.requestDrain();
            EncodedFrame frame = captureSource.nextFrame();

            if (videoThreaded) {
                if (frame == null || !canEncode())
                    return true;

                videoThread.setFrame(frame);
                videoThread.drawFrame(time);
            } else {
                if (frame == null || !canEncode())
                    return true;

                // The caller's EGL binding is saved and restored even when the encoder surface
                // cannot be made current.
                saveEglState();

                if (presentInputSurface()) {
                    // The frame is handed back to its owner with present set to true before the
                    // surface is timestamped and swapped.
                    finishFrame(frame, true);
                    drawFrame(time);
                }

                restoreEglState();
            }
        }
        return true;
    }

    /**
     * Returns the frame's data to the object that owns it, telling it whether to present.
     */
    final static void finishFrame(EncodedFrame frame, boolean present) {
        frame.owner.finishFrame(present, frame.data);
    }

    final void drawFrame(long now) {
        if (!presentInputSurface())
            return;

        // Example: elapsedNanos 1,000,000,000, lastNanoTime 5,000,000,000 and now 5,033,000,000
        // give nowNanos 1,033,000,000, one 33 ms frame step later.
        long nowNanos = (elapsedNanos + (now - lastNanoTime));
        // The first drawn frame fixes the zero point, so its presentation time is 0 and later ones
        // are offsets from it.
        if(firstPresentationNanos == 0)
            firstPresentationNanos = nowNanos;
       
        inputSurface.setPresentationTime(nowNanos - firstPresentationNanos);
        inputSurface.swapBuffers();

        // Both advance only here, so recorded time grows only as frames are drawn.
        lastNanoTime = now;
        elapsedNanos = nowNanos;
    }

    /**
     * Fills encoder input buffers until bufferSize bytes are queued or 10 dequeue attempts are
     * used up, each waiting up to 100 microseconds. A buffer takes at most its capacity, so 8192
     * bytes with 4096-byte buffers need two buffers.
     */
    final void drainAudio(int bufferSize) {
        ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();
        int totalBytesRead = 0;

        // At most 10 attempts to obtain an input buffer
        for (int attempts = 0; totalBytesRead < bufferSize && attempts < 10; attempts++) {
            int inputBufferIndex = audioEncoder.dequeueInputBuffer(100);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                int readSize = bufferSize - totalBytesRead;
                int maxBytes = inputBuffer.capacity();

                if (readSize > maxBytes)
                    readSize = maxBytes;
                
                // Four bytes count as one sample frame, so 4096 bytes count as 1024 frames.
                int numSamplesRead = readSize / 4;

                Norratia.obtainAudioBytes(inputBuffer, readSize);
                // Microseconds at 24000 frames per second: after 24000 frames the timestamp is
                // 1,000,000, and 1024 more frames add about 42,667.
                long presentationTime = (long) (audioSamples * 1E06 / 24000.0);
                audioEncoder.queueInputBuffer(inputBufferIndex, 0, readSize,
                    presentationTime, 0);
                audioSamples += numSamplesRead;

                totalBytesRead += readSize;
            }
        }
    }

    /**
     * With audio both output formats must be known; without it the video format is enough. The
     * start is requested from the audio thread, and muxerStarted only records that the request was
     * sent.
     */
    private void startMuxerIfReady() {
        if (muxerStarted)
            return;

        if (hasAudio) {
            if (audioOutputFormat == null || videoOutputFormat == null)
                return;

            this.audioThread.requestStartMuxer(videoOutputFormat, audioOutputFormat);
            muxerStarted = true;
        } else if (videoOutputFormat != null) {
            this.audioThread.requestStartMuxer(videoOutputFormat, null);
            muxerStarted = true;
        }
    }

    /**
     * Starts the Video's muxer with the given tracks; setting trackReady afterwards lets the drain
     * loops dequeue and write samples.
     */
    final void onFormatsReady(MediaFormat videoOutputFormat,
        MediaFormat audioOutputFormat) {
        video.startMuxer(videoOutputFormat, audioOutputFormat);
        trackReady = true;
    }

    /**
     * Before either format is known, both encoders are drained so each can report its format.
     * After that, video is drained only once the audio format is known, and audio only once the
     * video format is known.
     */
    final void drainEncoders() {
        if (hasAudio) {
            if (audioOutputFormat == null && videoOutputFormat == null) {
                drainVideoEncoder();
                drainAudioEncoder();
            } else {
                if (audioOutputFormat != null)
                    drainVideoEncoder();
                if (videoOutputFormat != null)
                    drainAudioEncoder();
            }
        } else
            drainVideoEncoder();
    }

    private void drainVideoEncoder() {
        outputBuffers = videoEncoder.getOutputBuffers();

        MediaCodec.BufferInfo session = new MediaCodec.BufferInfo();

        while(true) {
            // Once this encoder's format is known but the tracks are not yet added, draining stops
            // and output stays queued in the encoder.
            if (!trackReady && videoOutputFormat != null)
                break;
            int encoderStatus = videoEncoder.dequeueOutputBuffer(session,0);

            if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                break;
           
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                outputBuffers = videoEncoder.getOutputBuffers();

            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format is recorded and the loop ends whether or not the muxer start could be
                // requested yet.
                videoOutputFormat = videoEncoder.getOutputFormat();
                startMuxerIfReady();
                break;
            } else if (encoderStatus < 0) {
                // Ignore other return codes.
            } else {
                // Samples arriving before the muxer has tracks stay in the encoder, because they
                // are not dequeued. Draining stops until trackReady.
                if (!trackReady)
                    return;

                ByteBuffer encodedFrame = outputBuffers[encoderStatus];

                // Enabled when a video sample is written; stopEncoding turns it off again.
                if (Norratia.unityPresent)
                    Norratia.setCircularBufferEnabled(true);

                video.writeVideoSample(encodedFrame, session);
                // The output buffer goes back to the encoder only after its sample has been
                // written.
                videoEncoder.releaseOutputBuffer(encoderStatus, false);

                // An end-of-stream flag ends draining after that last sample is written.
                if ((session.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    != 0)
                    return;
            }
        }
    }

    /**
     * Follows the same steps as drainVideoEncoder for the audio encoder; Video drops audio samples
     * when it has no audio track.
     */
    private void drainAudioEncoder() {
        outputBuffers = audioEncoder.getOutputBuffers();

        MediaCodec.BufferInfo session = new MediaCodec.BufferInfo();

        while(true) {
            if (!trackReady && audioOutputFormat != null)
                break;
            int encoderStatus = audioEncoder.dequeueOutputBuffer(session,0);

            if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                break;

            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                outputBuffers = audioEncoder.getOutputBuffers();

            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioOutputFormat = audioEncoder.getOutputFormat();
                startMuxerIfReady();
                break;
            } else if (encoderStatus < 0) {
                // Ignore other return codes.
            } else {
                if (!trackReady)
                    return;

                ByteBuffer encodedFrame = outputBuffers[encoderStatus];

                video.writeAudioSample(encodedFrame, session);
                audioEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((session.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    != 0)
                    return;
            }
        }
    }

    public final boolean isRecording() {
        return recording;
    }
}
