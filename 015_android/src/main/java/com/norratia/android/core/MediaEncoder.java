/*
 * Selects, configures and runs an H.264 video encoder and an optional AAC audio encoder, and moves
 * their encoded output into a VideoRecorder muxer. start picks each codec by trying candidates
 * until one configures; startCodecs then starts the codecs, a DrainThread and the input writers.
 * writeVideoFrame and writeAudioFrame feed input while drainVideo, which also drains audio, passes
 * output on. Samples are held back until the muxer's tracks are added once through addTracks,
 * which needs both output formats when audio is on. Each codec object serves as the lock for that
 * codec and is shared with AudioWriter, and setMuxer must come before startVoice, stop and
 * draining because they read the muxer.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.norratia.android.AudioSource;
import com.norratia.android.UploadTask;
import com.norratia.android.Norratia;
import com.norratia.android.device.DeviceSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.model.Dimensions;

/**
 * Controller around Android's MediaCodec encoders.
 */
final class MediaEncoder
{    
    /**
     * After start, audioWriter is null whenever audio is off, so a non-null audioWriter implies a
     * configured audioCodec.
     */
    AudioWriter     audioWriter;
    EncoderClock    videoWriter;
    VoiceWriter     voiceWriter;

    private VideoRecorder   muxer;
    private AudioSource     audioSource;

    private MediaCodec      videoCodec, audioCodec;
    private MediaFormat     videoFormat, audioFormat;

    /**
     * Volatile so changes made by startCodecs, stop, pause and resume are seen by threads calling
     * the write methods.
     */
    private volatile boolean    recording;
    private volatile boolean    paused;
    private DrainThread         drainThread;

    /**
     * Output formats captured while draining; startCodecs clears them, and sendFormatsIfReady
     * hands them to the muxer once, after which formatsSent stays true.
     */
    private MediaFormat pendingVideoFormat, pendingAudioFormat;
    private boolean formatsSent;

    private long frameCount;

    /**
     * Whether each track's format has been captured, either from INFO_OUTPUT_FORMAT_CHANGED or
     * from the first output buffer; start resets them.
     */
    private volatile boolean gotVideoFormat = false;
    private volatile boolean gotAudioFormat = false;

    /**
     * Begins a MediaCodec instance.
     */
    final void start(EncoderClock vw, Dimensions frameSize, AudioWriter aw, AudioSource audioSource)
    {
        // Audio is turned off, with all three audio fields null, when no source or writer is
        // given, when the source throws while reporting its format, or when no audio codec
        // configures; a missing video codec leaves videoCodec null, and startCodecs then returns
        // early.
        videoWriter = vw;
        audioWriter = aw;
        gotVideoFormat = false;
        gotAudioFormat = false;

        // Initialize the video codec.
        CodecPair cp = this.createCodec("video/avc", false, 0, 0, vw.getColorFormats(), frameSize);
        if(cp == null || cp.codec == null || cp.format == null) {
            Norratia.Logger.error("video codec unavailable.");
            this.videoCodec = null;
        } else {
            this.videoCodec = cp.codec;
            this.videoFormat = cp.format;
            // The CodecPair carries the candidate size actually chosen, which may differ from
            // frameSize.
            this.videoWriter.configure(cp, frameSize);
        }

        // Initialize the audio codec.
        int    sampleRate       = 0;
        int    channels         = 0;

        if (audioSource == null || this.audioWriter == null) {
            this.audioCodec = null;
            this.audioSource = null;
            this.audioWriter = null;
            Norratia.Logger.warn("Either audio source or input not provided. Audio off.");
        } else {
            Norratia.Logger.info("Audio source provided.  Initializing audio codec.");
            // get sample rate and channels
            try {
                sampleRate  = audioSource.getSampleRate();
                channels    = audioSource.getNumChannels();
            } catch (Exception e) {
                Norratia.Logger.error("Client audio-source exception. Disabling Audio.");
                e.printStackTrace();
                this.audioCodec = null;
                this.audioSource = null;
                this.audioWriter = null;
                // Returning here has the same effect as falling through, since audio setup is the
                // last step.
                return;
            }

                // Reuses cp; audio candidates carry no color formats or size.
                cp = this.createCodec("audio/mp4a-latm", true, sampleRate, channels, null, null);
            if(cp == null || cp.codec == null || cp.format == null) {
                Norratia.Logger.error("Audio codec unavailable.  Cancelling audio for this recording.");
                this.audioCodec = null;
                this.audioSource = null;
                this.audioWriter = null;
            } else {
                Norratia.Logger.info("Audio codec initialized.");
                this.audioCodec = cp.codec;
                this.audioFormat = cp.format;
                this.audioWriter = aw;
                // The writer receives this same codec instance, so both classes lock on it.
                this.audioWriter.configure(cp, audioSource);
                this.audioSource = audioSource;
            }
        }
    }

    final void startVoice()
    {
        // Any failure, including a muxer not yet set, leaves voiceWriter null, and the other
        // methods then skip voice recording.
        voiceWriter = null;

        try {
            voiceWriter = new VoiceWriter();
            voiceWriter.outputPath = muxer.getDirectory() + "/voice.wav";
            voiceWriter.open();
        } catch(Throwable t) {
            Norratia.Logger.error("Couldn't initialize voice recorder, disabling.");
            voiceWriter = null;
            return;
        }
    }
    
    final void setMuxer(VideoRecorder muxer)
    {
        this.muxer = muxer;
    }

    /**
     * Returns the first candidate that can be created and configured as an encoder, paired with
     * its format and size, or null if none can. Video candidates come from listCodecs and must
     * pass supports(mime, colorFormats); audio candidates are every encoder type starting with
     * "audio", and only those whose type equals mime get a format.
     */
    private CodecPair createCodec(String mime, boolean isAudio, int sampleRate,
                                  int channels, int[] colorFormats, Dimensions frameSize)
    {
        boolean isVideo = !isAudio;

        // Generate a list of codec candidates.
        List<CodecEntry> codecs;
        if(isAudio) {
            // don't filter audio codecs.
            codecs = new ArrayList<>();
            MediaCodecInfo[] mcis = getEncoders();
            for(int i = 0; i < mcis.length; ++i) {
                MediaCodecInfo mci = mcis[i];
                if(!mci.isEncoder()) continue;
                String codecName = mci.getName();

                String[] types = mci.getSupportedTypes();
                for(int j = 0; j < types.length; ++j) {
                    String codecMime = types[j];
                    if(!codecMime.startsWith("audio")) continue;

                    // Audio entries carry color format 0 and no size, so an audio CodecPair has a
                    // null size.
                    codecs.add(new CodecEntry(codecName, codecMime, 0, null));
                }
            }
        } else {
            codecs = listCodecs(frameSize);
            if(codecs == null) {
                // Couldn't get the codec list.
                return null;
            }
        }

        for(CodecEntry cand : codecs) {
            MediaCodec codec = null;

            // Derive a media format from the video/audio params.
            MediaFormat format = null;
            if(isAudio && mime.equals(cand.mimeType)) {
                format = MediaFormat.createAudioFormat(cand.mimeType, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                                  MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            } else if(isVideo && cand.supports(mime, colorFormats)) {
                final String name = cand.name;
                int width = cand.size.width;
                int height = cand.size.height;

                format = MediaFormat.createVideoFormat(cand.mimeType, width, height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitRate());
                format.setFloat(MediaFormat.KEY_FRAME_RATE, NorratiaSettings.getVideoFps());
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Norratia.getVideoFrameInterval());

                // Default to the surface color format, override with cand.colorFormat below
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                int alignedWidth = width;
                int alignedHeight = height;
                // Round up to nearest multiple of 16 for Nvidia encoders.
                if(name.startsWith("OMX.Nvidia.")) {
                    // Example: width 1080 becomes (1080 + 15) / 16 * 16 = 1088; a value already a
                    // multiple of 16 is unchanged.
                    alignedWidth = (width + 15) / 16 * 16;
                    alignedHeight = (height + 15) / 16 * 16;
                }
                // Other encoders get stride and slice-height equal to the plain width and height.
                format.setInteger("stride", alignedWidth);
                format.setInteger("slice-height", alignedHeight);

                // Apply the candidates color format.  Should be set.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, cand.colorFormat);
            }

            // Candidates that matched neither branch, such as audio entries of another type, are
            // skipped.
            if(format == null) continue;

            // attempt to create a codec for the format
            try {
                if (isAudio) {
                    // With codec selection on, a configured audio codec name overrides the
                    // candidate, so every matching candidate tries that same name; with it off,
                    // each attempt creates the platform's default AAC encoder whatever the
                    // candidate is.
                    if (DeviceSettings.getInstance().isCodecSelectionEnabled())
                    {
                        String codecNameToPreference = null;
                        if (DeviceSettings.getInstance().getAudioCodecName() != null)
                            codecNameToPreference = DeviceSettings.getInstance().getAudioCodecName();
                        else
                            codecNameToPreference = cand.name;

                        codec = MediaCodec.createByCodecName(codecNameToPreference);
                        // The preferred name is both created and recorded for the uploader.
                        UploadTask.hardwareCodecName = codecNameToPreference;
                    }
                    else
                    {
                        codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    }
                } else {
                    // Creating by name uses the candidate's encoder; otherwise the platform picks
                    // an AVC encoder, while the format still comes from this candidate.
                    if (DeviceSettings.getInstance().isNamedCodecEnabled()) {
                        codec = MediaCodec.createByCodecName(cand.name);
                    }
                    else
                    {
                        codec = MediaCodec.createEncoderByType("video/avc");
                    }
                }

                // configure the codec
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if(isVideo) {
                    Norratia.Logger.info("Created video codec with a resolution of " + cand.size.width
                                        + "x" + cand.size.height);
                }
                // The codec is returned configured but not started; startCodecs starts it.
                return new CodecPair(codec, format, cand.size);
            } catch(RuntimeException e) {
                // this codec didn't work.  So just keep trying through our list.
                if (codec != null)
                    codec.release();
            } catch(Exception e) {
                // this codec didn't work.  So just keep trying through our list.
                if (codec != null)
                    codec.release();
            }
        }

        // if we get here, we have not succeeded in creating a codec.
        return null;
    }

    /**
     * Appends one copy of the entry for each supported size, so each candidate fixes a resolution.
     * For the one encoder name matched below, the width is rounded down to a multiple of 16, e.g.
     * 1080 & ~15 = 1072.
     */
    private static void addResolutions(CodecEntry c, List<Dimensions> frames, List<CodecEntry> res) {
        for(Dimensions fs : frames) {
            CodecEntry d = new CodecEntry(c);
            if(d.name.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                Norratia.Logger.info("Codec OMX.TI.DUCATI1.VIDEO.H264E.  Rounding down width = " + fs.width);
                d.size = new Dimensions(fs.width & ~15, fs.height);
            } else {
                d.size = fs;
            }
            res.add(d);
        }
    }


    /**
     * Builds candidates in MediaCodecList order, then color-format order, then size order, which
     * is the order createCodec tries them in. Returns null only when the supported sizes cannot be
     * read; with no frameSize there are no sizes, the list is empty and no video codec gets
     * created.
     */
    private List<CodecEntry> listCodecs(Dimensions frameSize) {
        // returns 'null' on error.
        MediaCodecInfo mci;
        List<CodecEntry> res = new ArrayList<>();

        List<Dimensions> frames = null;
        if(frameSize != null) {
            try {
                frames = DeviceSettings.getInstance().getSupportedSizes(frameSize);
            } catch(RuntimeException e) {
                return null;
            } catch(Exception e) {
                return null;
            }
        }

        // A forced candidate replaces the device's encoder list.
        CodecEntry forced = DeviceSettings.getInstance().getDefaultCodec();
        // A forced entry still gets one copy per size; with no sizes the result is empty.
        if(forced != null) {
            if(frames != null) addResolutions(forced, frames, res);
            return res;
        }

        MediaCodecInfo[] mcis = getEncoders();
        for(int i = 0; i < mcis.length; ++i) {
            mci = mcis[i];
            if(!mci.isEncoder()) continue;

            String codec = mci.getName();

            String[] types = mci.getSupportedTypes();
            for(int j = 0; j < types.length; ++j) {
                String mime = types[j];
                if(mime.startsWith("audio")) continue;

                MediaCodecInfo.CodecCapabilities caps;
                try {
                    // A type whose capabilities cannot be read is skipped rather than failing the
                    // whole list.
                    caps = mci.getCapabilitiesForType(mime);
                } catch(RuntimeException e) {
                    continue;
                } catch(Exception e) {
                    continue;
                }

                int[] formats = caps.colorFormats;
                if(frames == null) continue;

                // We need at least one entry per color format
                for(int k = 0; k < formats.length; ++k) {
                    addResolutions(new CodecEntry(codec, mime, formats[k], null),
                                   frames, res);
                }
            }
        }

        return res;
    }
    
    /**
     * Begins recording on the current thread.
     */
    final void startCodecs()
    {
        // Order matters: the codecs start before any thread dequeues their buffers, the
        // DrainThread starts before the input writers, and recording is set last, so
        // writeVideoFrame refuses frames until all of them run.
        Norratia.Logger.info("Writer start recording.");
        if(this.videoCodec == null) {
            Norratia.Logger.warn("Writer started recording with no codec.");
            return;
        }

        synchronized (this.videoCodec) {
            // A second call while recording returns here without restarting anything.
            if (recording) return;

            Norratia.Logger.info("Starting video codec...");
            this.videoCodec.start();
            Norratia.Logger.info("...done starting video codec.");
        }
        if(this.audioCodec != null) {
            synchronized (this.audioCodec) {
                Norratia.Logger.info("Starting audio codec...");
                this.audioCodec.start();
                Norratia.Logger.info("...done starting audio codec.");
            }
        }

        // Each session waits for fresh output formats before it muxes anything.
        pendingVideoFormat = pendingAudioFormat = null;
        formatsSent = false;

        this.drainThread = new DrainThread(this);
        this.drainThread.start();
            
        // begin media writing loop
        synchronized (this.videoCodec) {
            Norratia.Logger.info("Starting video codec input...");
            this.videoWriter.start();
            Norratia.Logger.info("...done starting codec input.");
        }
        // A non-null audioWriter means start set audioCodec, so this lock has an object.
        if(this.audioWriter != null) {
            synchronized (this.audioCodec) {
                Norratia.Logger.info("Starting audio codec input...");
                this.audioWriter.startFeeding();
                Norratia.Logger.info("...done starting audio codec input.");
            }
        }
        if (this.voiceWriter != null) {
            Norratia.Logger.info("Starting voice writer...");
            this.voiceWriter.start();
            Norratia.Logger.info("...done starting voice writer.");
        }

        frameCount = 0;
        this.recording = true;
        this.paused = false;
    }
    
    /**
     * The writers are paused while the video codec lock is held, so this waits for any
     * writeVideoFrame in progress; it needs a video codec, since synchronizing on a null
     * videoCodec throws.
     */
    final void pause()
    {
        // Paused
        synchronized (this.videoCodec) {
            videoWriter.pause();
            if(audioWriter != null) {
                audioWriter.pause();
            }
        }
        if(voiceWriter != null) {
            voiceWriter.pause();
        }

        paused = true;
    }
    final void resume()
    {
        paused = false;

        // Not paused
        synchronized (this.videoCodec) {
            // With audio, the video writer is given an offset equal to the audio writer's current
            // timestamp instead of resume(); that timestamp did not advance during the pause,
            // because AudioWriter skips samples while paused.
            if(audioWriter == null) {
                videoWriter.resume();
            } else {
                videoWriter.setOffset(audioWriter.getTimestampNs());
                audioWriter.resume();
            }
        }
        if(voiceWriter != null) {
            voiceWriter.resume();
        }
    }
    final void stop(boolean force)
    {
    	// runningDrain is sampled first, so a drain thread that has already ended skips both the
    	// shutdown steps and the join.
    	boolean runningDrain = (this.drainThread!=null?this.drainThread.isAlive():false);
    	
    	// Set recording false right away, so only one stop runs the shutdown
    	if (recording)
    	{
    		// Clearing recording first makes a repeated stop skip this block, while the voice stop
    		// and the join below still run.
    		recording = false;
    		
    		if (runningDrain == true)
    		{
	            double duration = 0.0;

	            // Input stops before the drain thread is told to finish: audio feeding first, then
	            // video, whose elapsed seconds become the duration passed to finish.
	            if (this.audioWriter != null)
	                this.audioWriter.stopFeeding();

	            if (this.videoWriter != null) {
	                this.videoWriter.stop();
	                duration = this.videoWriter.getSeconds();
	            }

	            // force asks for one more drain before the thread is marked as stopping.
	            if (force)
	                this.drainThread.requestDrain();

	            this.drainThread.markStopping();

	            muxer.record.uploading = true;

	            this.drainThread.finish(duration);
    		}
    	}
    	
    	if (this.voiceWriter != null)
        {
            this.voiceWriter.stop();
        }
        
        if (runningDrain == true)
        {
	        // Waits for the drain thread to exit, then drops it so a later startCodecs creates a
	        // new one.
	        this.drainThread.joinQuietly();
	        this.drainThread = null;
        }
    }
    /**
     * Stops and releases each codec under its own lock; a failure on the video codec is printed
     * and does not stop the audio codec from being released.
     */
    final void releaseCodecs()
    {
        if(this.videoCodec != null) {
            synchronized (this.videoCodec) {
                try {
                    Norratia.Logger.info("Stopping video codec...");
                    this.videoCodec.stop();
                    this.videoCodec.release();
                    Norratia.Logger.info("Video codec stopped.");
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        if(this.audioCodec != null) {
            synchronized (this.audioCodec) {
                try {
                    Norratia.Logger.info("Stopping audio codec...");
                    this.audioCodec.stop();
                    this.audioCodec.release();
                    Norratia.Logger.info("Audio codec stopped.");
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    /**
     * Stores the duration on the record and closes the muxer, so no sample write may follow.
     */
    final void setDuration(double seconds)
    {
        muxer.record.duration = seconds;
        muxer.close();
    }

    /**
     * Makes two passes over MediaCodecList: the first counts encoders to size the array, the
     * second fills it in index order.
     */
    private static MediaCodecInfo[] getEncoders() {
        int numCodecs = MediaCodecList.getCodecCount();
        int numEncoders = 0;
        for(int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if(codec.isEncoder()) ++numEncoders;
        }

        MediaCodecInfo[] res = new MediaCodecInfo[numEncoders];
        int idx = 0;
        for(int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if(!codec.isEncoder()) continue;
            res[idx++] = codec;
        }

        return res;
    }

    /**
     * Returns false without encoding when not recording, when paused, when the video writer is not
     * ready or when there is no capture target. The drain request comes before encoding, and
     * frameCount counts every encode attempt, including ones encodeFrame reports as failed.
     */
    final boolean writeVideoFrame(GlStateUtil glStateManager, long timestampNs)
    {
        synchronized (this.videoCodec) {
            if(!this.recording || this.paused) return false;
            if(!this.videoWriter.isReady()) return false;

            // Request a drain from the drain thread.
            drainThread.requestDrain();

            RenderTarget frameData = glStateManager.getCaptureTarget();
            if(frameData == null) return false;

            boolean res = videoWriter.encodeFrame(frameData, timestampNs);
            ++frameCount;

            return res;
        }
    }

    /**
     * While recording, the timestamp goes to the AudioWriter's feed thread and the voice writer is
     * aligned; otherwise the source's skip is called and nothing is queued.
     */
    final void writeAudioFrame(long audioTimestampNs) {
        if(recording) {
            if(audioSource != null && audioWriter != null && audioCodec != null) {
                audioWriter.queueEvent(audioTimestampNs);
            }
            if (voiceWriter != null) {
                voiceWriter.align();
            }
        } else {
            if(audioSource != null) audioSource.skip();
            return;
        }
    }

    /**
     * Adds muxer tracks at most once: with an audio source it waits until both formats are
     * pending, and without one it sends video alone. Both drain methods call it after each format
     * change and before writing each sample.
     */
    private void sendFormatsIfReady() {
        if(formatsSent) return;
        if(audioSource != null) {
            if(pendingVideoFormat != null && pendingAudioFormat != null) {
                startMuxer(pendingVideoFormat, pendingAudioFormat);
            }
        } else {
            if(pendingVideoFormat != null) {
                // Send the video format immediately
                startMuxer(pendingVideoFormat, null);
            }
        }
    }

    private void startMuxer(MediaFormat videoFormat,
                MediaFormat audioFormat) {
        muxer.addTracks(videoFormat, audioFormat);
        formatsSent = true;
    }

    /**
     * Handles at most 10 results per call, each dequeue waiting up to 10 microseconds, and stops
     * early on no output, a format change or end of stream; every status, a buffer-array change
     * included, uses up one of the 10. The audio codec is drained afterwards however the loop
     * ended.
     */
    final void drainVideo() {
        ByteBuffer[] buf;

        synchronized (this.videoCodec) {
            buf                   = this.videoCodec.getOutputBuffers();
        }
        MediaCodec.BufferInfo bi  = new MediaCodec.BufferInfo();
        int tries                 = 0;

        while(true) {
            if(tries >= 10) break;
            synchronized (this.videoCodec) {
                tries += 1;
                int bufIdx            = this.videoCodec.dequeueOutputBuffer(bi, 10);
                if(bufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break; // from synchronized and while
                } else if(bufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    buf = this.videoCodec.getOutputBuffers();
                } else if(bufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change only stores the format; samples start flowing on a later
                    // call, once sendFormatsIfReady has added the tracks.
                    pendingVideoFormat = this.videoCodec.getOutputFormat();
                    gotVideoFormat = true;
                    sendFormatsIfReady();
                    break; // from synchronized and while
                } else if(bufIdx < 0) {
                    // other negative codes are ignored
                } else {
                    // When a data buffer comes before any format change, the configured format is
                    // used and its codec-specific data is cut from this buffer: all but the last 8
                    // bytes become csd-0 and those 8 become csd-1, so a 30-byte buffer gives 22
                    // and 8. The rewind lets the same bytes then be written as the first sample.
                    if(!gotVideoFormat) {
                        gotVideoFormat = true;
                        pendingVideoFormat = videoFormat;

                        // Grab the codec config data from the buffer
                        byte[] fmtData = new byte[bi.size - 8];
                        byte[] extra   = new byte[8];

                        // Split it into the two csd entries, then rewind
                        buf[bufIdx].get(fmtData);
                        buf[bufIdx].get(extra);
                        buf[bufIdx].rewind();

                        ByteBuffer fmt = ByteBuffer.wrap(fmtData);
                        ByteBuffer ext = ByteBuffer.wrap(extra);

                        // metadata.
                        pendingVideoFormat.setByteBuffer("csd-0", fmt);
                        pendingVideoFormat.setByteBuffer("csd-1", ext);
                    }

                    sendFormatsIfReady();
                    // Until the muxer has its tracks, nothing is written and the loop ends.
                    if(!formatsSent) break; // from synchronized and while

                    // Otherwise, write the dequeued sample.
                    ByteBuffer sample = buf[bufIdx];
                    this.muxer.writeVideoSample(sample, bi);
                    if(this.videoWriter != null) {
                        // Reports the encoded presentation time in seconds, e.g. 2500000
                        // microseconds gives 2.5.
                        this.videoWriter.reportTime(bi.presentationTimeUs * 1e-6);
                    }
                    this.videoCodec.releaseOutputBuffer(bufIdx, false);

                    if((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break; // from synchronized and while
                    }
                }
            }
        }

        if(audioCodec != null) drainAudio();
    }

    /**
     * Runs the same loop as drainVideo on the audio codec, returning where drainVideo breaks. Each
     * written sample's presentation time goes to AudioWriter.setClockTime, which updates the clock
     * that AudioWriter's queueFrame calls throttle on.
     */
    private void drainAudio() {
        ByteBuffer[] buf;

        synchronized (this.audioCodec) {
            buf                   = this.audioCodec.getOutputBuffers();
        }
        MediaCodec.BufferInfo bi  = new MediaCodec.BufferInfo();
        int tries                 = 0;

        while(true) {
            if(tries >= 10) return;
            synchronized (this.audioCodec) {
                tries += 1;
                int bufIdx            = this.audioCodec.dequeueOutputBuffer(bi, 10);
                if(bufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return; // from synchronized and while
                } else if(bufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    buf = this.audioCodec.getOutputBuffers();
                } else if(bufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    pendingAudioFormat = this.audioCodec.getOutputFormat();
                    gotAudioFormat = true;
                    sendFormatsIfReady();
                    return; // from synchronized and while
                } else if(bufIdx < 0) {
                    // other negative codes are ignored
                } else {
                    // Without an earlier format change, the configured audio format takes the
                    // first two bytes of this buffer as csd-0; the rewind keeps those bytes in the
                    // sample written below.
                    if(!gotAudioFormat) {
                        gotAudioFormat = true;
                        pendingAudioFormat = audioFormat;

                        if (pendingAudioFormat != null) {
                            // Grab the codec config data from the beginning of the buffer
                            byte[] fmtData = new byte[2];

                            // Take the first two bytes, then rewind
                            buf[bufIdx].get(fmtData);
                            buf[bufIdx].rewind();

                            ByteBuffer fmt = ByteBuffer.wrap(fmtData);

                            // metadata.
                            pendingAudioFormat.setByteBuffer("csd-0", fmt);
                        }
                    }

                    sendFormatsIfReady();
                    if(!formatsSent) return; // from synchronized and while

                    // Otherwise, write the dequeued sample.
                    ByteBuffer sample = buf[bufIdx];
                    this.muxer.writeAudioSample(sample, bi);
                    if(this.audioWriter != null) {
                        this.audioWriter.setClockTime(bi.presentationTimeUs * 1e-6);
                    }
                    this.audioCodec.releaseOutputBuffer(bufIdx, false);

                    if((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return; // from synchronized and while
                    }
                }
            }
        }
    }

    /**
     * Discards encoded output without muxing it: up to 10 dequeues per codec, each waiting up to
     * 1000 microseconds, ending early on no output or end of stream. Format and buffer-array
     * changes are ignored, because buffers here are only released and never read; a video codec is
     * required, since it is locked first.
     */
    public final void flushCodecs() {
        MediaCodec.BufferInfo bi;

        synchronized (this.videoCodec) {
            bi                    = new  MediaCodec.BufferInfo();
        }

        for(int tries = 0; tries < 10; ++tries) {
            synchronized (this.videoCodec) {
                int bufIdx            = this.videoCodec.dequeueOutputBuffer(bi, 1000);
                if(bufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break; // from synchronized and while
                } else if(bufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // ignored while flushing
                } else if(bufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // ignored while flushing
                } else if(bufIdx < 0) {
                    // other negative codes are ignored
                } else {
                    this.videoCodec.releaseOutputBuffer(bufIdx, false);

                    if((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break; // from synchronized and while
                    }
                }
            }
        }

        if (audioCodec != null) {
            synchronized (this.audioCodec) {
                bi  = new MediaCodec.BufferInfo();
            }

            for(int tries = 0; tries < 10; ++tries) {
                synchronized (this.audioCodec) {
                    int bufIdx            = this.audioCodec.dequeueOutputBuffer(bi, 1000);
                    if(bufIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // Returning has the same effect as breaking here, since audio is the last
                        // step.
                        return; // from synchronized and while
                    } else if(bufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // ignored while flushing
                    } else if(bufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // ignored while flushing
                    } else if(bufIdx < 0) {
                        // other negative codes are ignored
                    } else {
                        // Discard the dequeued sample.
                        this.audioCodec.releaseOutputBuffer(bufIdx, false);

                        if((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            return; // from synchronized and while
                        }
                    }
                }
            }
        }
    }

    public final boolean isRecording() {
        return recording;
    }

    public final boolean hasVideo() {
        if (this.videoCodec != null)
            return true;
        else
            return false;
    }

    public final boolean hasAudio() {
        if (this.audioCodec != null)
            return true;
        else
            return false;
    }
}
