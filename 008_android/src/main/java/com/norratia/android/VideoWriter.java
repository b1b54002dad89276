package com.norratia.android;

import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// Takes in video frames and sound and encodes them into an H.264 video with an AAC audio track.
class VideoWriter
{
	// encoder objects and buffers
	MediaCodec videoCodec, audioCodec;
	private MediaFormat videoFormat, audioFormat;
	private OutputThread outputThread;

	private static boolean boardChecked = false;
    
	private static boolean qualcommBoard = false;
	
	// audio capture
	private AudioInputWriter audioWriter;
	AudioSource audioSource; 

	// video source
	EncoderTimer mediaSink;

	// output video
	private Video video;
	private boolean muxerStarted;

	private volatile boolean running;
	private volatile boolean paused;

	long frameCount;

	VideoWriter()
	{
	}

	@SuppressWarnings("deprecation")
	final void prepare(EncoderTimer inputSink, Size videoFormatHints, AudioInputWriter audioInput, AudioSource audioSrc)
	{
		mediaSink = inputSink;
		audioWriter = audioInput;
		CodecFrame candidate;
		// A candidate counts only when the codec, its format and the configure call all succeeded;
		// otherwise video stays off and videoCodec is null.
		if ((candidate = createCodec("video/avc", false, 0, 0, mediaSink.getColorFormats(), videoFormatHints)) != null
            && candidate.codec != null && candidate.format != null) {
	        videoCodec = candidate.codec;
	        // The sink is configured with the chosen candidate, and the hints are then replaced by
	        // the size the codec actually accepted.
	        mediaSink.configure(candidate, videoFormatHints);
	        videoFormatHints = candidate.size;
        } else {
        	System.out.println("Norratia: video codec unavailable.");
        	videoCodec = null;
        }
		
		// Audio needs both a source and an input writer; with either missing, recording goes on
		// with video only.
		if(audioSrc == null || audioInput == null) {
			audioCodec = null;
			audioSource = null;
			audioWriter = null;
			Norratia.debugLog("Either audio source or input not provided.  Audio off.");
			return;
	    }

		Norratia.debugLog("Audio source provided.  Initializing audio codec.");

		// catches exception in case the client's custom AudioSource isn't working.
		int sampleRate = 0;
		int numChannels = 0;
		// The source's rate and channel count can throw; any exception turns audio off rather than
		// failing the whole recording.
		try {
			sampleRate = audioSrc.getSampleRate();
			numChannels = audioSrc.getNumChannels();
		}
		catch (Exception e) {
			Norratia.debugLog("Client audio-source exception. Disabling Audio.");
			e.printStackTrace();
			audioCodec = null;
			audioSource = null;
			audioWriter = null;
			return;
		}

		// sampleRate and numChannels reach createCodec as hint1 and hint2.
		if ((candidate = createCodec("audio/mp4a-latm", true, sampleRate, numChannels, null, null)) != null
            && candidate.codec != null && candidate.format != null) {
			Norratia.debugLog("Audio codec initialized.");
	        audioCodec = candidate.codec;
			audioWriter = audioInput;
	        audioWriter.configure(candidate, audioSrc);
	        audioSource = audioSrc;
        } else {
        	Norratia.debugLog("Audio codec unavailable.  Cancelling audio for this recording.");
        	audioCodec = null;
        	audioSource = null;
        	audioWriter = null;
        }
	}

	/**
	 * Linear search; returns false for an empty array.
	 */
	static boolean containsInt(int needle, int[] haystack) {
		for (int item : haystack) {
			if (needle == item) {
				return true;
			}
		}
		return false;
	}

	final void setVideo(Video video)
	{
		this.video = video;
	}

	/*
	 * Finds and returns a video codec or audio codec capable of
	 * encoding frames with the specified colorformat and resolution.
	 * Returns null if none can be found.
	 *
	 * If isAudio is true, attempts to return an audio codec.
	 * Otherwise, returns a video codec.
	 */
	private CodecFrame createCodec(String mimeType, boolean isAudio, int hint1, int hint2, int[]colorFormats, Size size)
	{
		// Video candidates come pre-sized from findCodecCandidates; audio candidates are built
		// here from every encoder type starting with "audio", with no size.
		List<CodecCandidate> candidates = isAudio ? new ArrayList<CodecCandidate>() : findCodecCandidates(size);
		if (candidates == null)
			return null;
		if (isAudio)
		{
			MediaCodecInfo[] codecInfos = listEncoders();
			for (int i = 0; i < codecInfos.length; i++)
			{
				MediaCodecInfo codecInfo = codecInfos[i];
				if (!codecInfo.isEncoder())
					continue;
				String codecName = codecInfo.getName();
				String[] supportedTypes = codecInfo.getSupportedTypes();
				for (int j = 0; j < supportedTypes.length; j++)
				{
					String supportedType = supportedTypes[j];
					if (!supportedType.startsWith("audio"))
						continue;
					candidates.add(new CodecCandidate(codecName, supportedType, 0, null));
				}
			}
		}
		// Candidates are tried in list order and the first that creates and configures wins, so
		// list order sets the preferred codec and resolution.
		for (CodecCandidate candidate : candidates) {
			// Video also needs the candidate's color format to be one the sink can supply; audio
			// matches on MIME type alone.
			boolean matchedStandards = (isAudio && mimeType.equals(candidate.mimeType))
				|| (!isAudio && mimeType.equals(candidate.mimeType) && containsInt(candidate.colorFormat, colorFormats));
			MediaFormat mediaFormat = null;
			MediaCodec mediaCodec = null;
			if (matchedStandards) {
				if (isAudio) {
					mediaFormat = MediaFormat.createAudioFormat(candidate.mimeType, hint1, hint2);
					// Audio is fixed at 48000 bit/s AAC-LC; the channel count repeats hint2.
					mediaFormat.setInteger("bitrate", 48000);
					mediaFormat.setInteger("channel-count", hint2);
					mediaFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				} else {
					mediaFormat = MediaFormat.createVideoFormat(candidate.mimeType, candidate.size.width, candidate.size.height);
					mediaFormat.setInteger("bitrate", Norratia.getVideoBitRate());
					mediaFormat.setFloat("frame-rate", Norratia.getVideoFrameRate());
					mediaFormat.setInteger("i-frame-interval", Norratia.getVideoFrameInterval());
					mediaFormat.setInteger("color-format", 2130708361);
					mediaFormat.setInteger("color-format", candidate.colorFormat);
				}
			}
			if (mediaFormat != null) {
				try {
					mediaCodec = MediaCodec.createByCodecName(candidate.name);
					// Flag 1 configures the codec as an encoder.
					mediaCodec.configure(mediaFormat, null, null, 1);
					if (!isAudio) {
						Norratia.debugLog(new StringBuilder().append("Created video codec with a resolution of ").append(candidate.size.width).append("x").append(candidate.size.height).toString());
					}
					return new CodecFrame(mediaCodec, mediaFormat, candidate.size);
				} catch (RuntimeException runtimeException1) {
					if (mediaCodec != null)
						mediaCodec.release();
				} catch (Exception e) {
					if (mediaCodec != null)
						mediaCodec.release();
				}
			}
		}
		// Null when no candidate matched or every configure attempt failed.
		return null;
	}

	/*
	 * Collects the video codec candidates for the given size.
	 *
	 * @return a list of CodecCandidate objects that could be used as a valid candidate for a recording,
	 *         or null if the candidate sizes could not be determined
	 */
	private List<CodecCandidate> findCodecCandidates(Size size)
	{
		List<CodecCandidate> candidates = new ArrayList<CodecCandidate>();
		List<Size> sizes = null;
		// With a null size the list stays null, and no sized candidates are produced.
		if (size != null) {
			try {
				sizes = new ArrayList<Size>();
				// Without an enabled sink only the requested size and its half are tried, e.g.
				// 1280x720 then 640x360.
				if (!mediaSink.isEnabled()) {
					if (size != null) {
						sizes.add(new Size(size.width, size.height));
					}
					if (size != null) {
						sizes.add(new Size(size.width / 2, size.height / 2));
					}
				} else {
					// Any exception while reading camcorder profiles drops the whole size list,
					// returning null.
					CamcorderProfile profile = CamcorderProfile.get(1);
					if (profile == null) {
						// Note that the order of these matters since we are picking
						// the first available one.
						if (size != null) {
							sizes.add(new Size(size.width, size.height));
						}
						sizes.add(new Size(720, 1280));
						if (size != null) {
							sizes.add(new Size(size.width / 2, size.height / 2));
						}
						sizes.add(new Size(480, 640));
					} else {
						// Added from high to low resolution
						if (CamcorderProfile.hasProfile(5)) {
							profile = CamcorderProfile.get(5);
							sizes.add(new Size(profile.videoFrameWidth, profile.videoFrameHeight));
						}
						if (CamcorderProfile.hasProfile(4)) {
							profile = CamcorderProfile.get(4);
							sizes.add(new Size(profile.videoFrameWidth, profile.videoFrameHeight));
						}
						if (CamcorderProfile.hasProfile(1)) {
							profile = CamcorderProfile.get(1);
							sizes.add(new Size(profile.videoFrameWidth, profile.videoFrameHeight));
						}
						if (CamcorderProfile.hasProfile(0)) {
							profile = CamcorderProfile.get(0);
							sizes.add(new Size(profile.videoFrameWidth, profile.videoFrameHeight));
						}
					}
				}
			} catch (RuntimeException runtimeException) {
				return null;
			} catch (Exception e) {
				return null;
			}
		}
		// The board name is read once per process and cached in static fields.
		if (!boardChecked) {
			// Qualcomm Board
			String board = Norratia.getBoard();
			qualcommBoard = board.equals("msm8960") || board.equals("apq8064");
			boardChecked = true;
		}
		int size1;
		// On these boards the encoder list is not queried; one fixed candidate per size is built
		// instead.
		if (qualcommBoard) {
			if (sizes != null) {
				// Depending on the orientation, we might need to swap the height and the width
				for (Size vidSize : sizes) {
					// When the requested size is portrait and a listed size is landscape, width
					// and height are swapped in place.
					if (size.height > size.width && vidSize.height < vidSize.width) {
						size1 = vidSize.height;
						vidSize.height = vidSize.width;
						vidSize.width = size1;
					}
					// On a Qualcomm board the encoder and its color format are set manually
					CodecCandidate qualcommCandidate;
					String board = Norratia.getBoard();
					if (board.equals("msm8960") || board.equals("apq8064")) {
						if (Norratia.useSurfaceInput()) {
							qualcommCandidate = new CodecCandidate("OMX.qcom.video.encoder.avc", "video/avc", 2130708361, null);
						} else {
							qualcommCandidate = new CodecCandidate("OMX.qcom.video.encoder.avc", "video/avc", 21, null);
						}
					} else {
						qualcommCandidate = null;
					}
					qualcommCandidate.size = vidSize;
					candidates.add(qualcommCandidate);
				}
			}
			// Returns here without reaching the generic encoder scan below.
			return candidates;
		}
		MediaCodecInfo[] codecInfos = listEncoders();
		for (int i = 0; i < codecInfos.length; i++) {
			MediaCodecInfo codecInfo = codecInfos[i];
			if (!codecInfo.isEncoder())
				continue;
			String codecName = codecInfo.getName();
			String[] supportedTypes = codecInfo.getSupportedTypes();
			for (int j = 0; j < supportedTypes.length; j++) {
				String supportedType = supportedTypes[j];
				if (supportedType.startsWith("audio"))
					continue;
				MediaCodecInfo.CodecCapabilities codecCapabilities;
				// An encoder whose capabilities cannot be read for a type is skipped.
				try {
					codecCapabilities = codecInfo.getCapabilitiesForType(supportedType);
				} catch (RuntimeException runtimeException2) {
					continue;
				} catch (Exception e) {
					continue;
				}
  
            	int[] colorfFormats = codecCapabilities.colorFormats;

            	if (sizes != null) {
            		// Color formats are the outer loop, so every size for the first format comes
            		// before any size for the next.
            		for (int k = 0; k < colorfFormats.length; k++) {
            			for (Size vidSize : sizes) {
            				// Depending on the orientation, we might need to swap the height and the width
            				if (size.height > size.width && vidSize.height < vidSize.width) {
            					int tmp = vidSize.height;
            					vidSize.height = vidSize.width;
            					vidSize.width = tmp;
            				}
            				candidates.add(new CodecCandidate(codecName, supportedType, colorfFormats[k], vidSize));
            			}
            		}
            	}
			}
		}

		return candidates;
	}

	final void start()
	{
		Norratia.debugLog("Writer start recording.");

		if (videoCodec == null) {
			Norratia.debugLog("Writer started recording with no codec.");
			return;
		}
		// A second start while running returns here; the lock keeps codec start from overlapping
		// with frame writes and release.
		synchronized (videoCodec) {
			if (running) {
				return;
			}
			Norratia.debugLog("Starting video codec...");
			videoCodec.start();
			Norratia.debugLog("...done starting video codec.");
		}

		if (audioCodec != null) {
			synchronized (audioCodec) {
				Norratia.debugLog("Starting audio codec...");
				audioCodec.start();
				Norratia.debugLog("...done starting audio codec.");
			}
		}

		// Formats are cleared so the muxer waits for fresh output formats from this run's codecs.
		videoFormat = null;
		audioFormat = null;
		muxerStarted = false;

		Norratia.debugLog("Starting codec output thread...");
		outputThread = new OutputThread(this);
		outputThread.start();
		// Waits so the drain thread exists before any input is fed to the codecs.
		outputThread.waitUntilStarted();
		Norratia.debugLog("...done starting codec output thread.");

		// Now that the encoding objects are ready, the inputs can be started.
		synchronized (videoCodec) {
			Norratia.debugLog("Starting video codec input...");
			mediaSink.start();
			Norratia.debugLog("...done starting codec input.");
		}

		if (audioWriter != null) {
			synchronized (audioCodec) {
				Norratia.debugLog("Starting audio codec input...");
				audioWriter.start();
				Norratia.debugLog("...done starting audio codec input.");
			}
		}
		// running is set last so writeFrame and advanceAudio ignore calls until everything has
		// started.
		frameCount = 0;
		running = true;
		paused = false;
    }

	final void pause()
	{
		synchronized (videoCodec) {
			mediaSink.pause();
			if (audioWriter != null)
				audioWriter.pause();
		}
		paused = true;
	}

	final void resume()
	{
		// paused is cleared before the sink resumes; in pause the order is reversed, so frames are
		// rejected while either side is stopping.
		paused = false;
		synchronized (videoCodec) {
			mediaSink.resume();
			if (audioWriter != null)
				audioWriter.resume();
		}
	}

	final boolean stop(boolean keepData)
	{
		// Returns false when not recording, so a second stop does nothing.
		if (!running)
		{
			return false;
		}
		// Cleared first so writeFrame and advanceAudio stop feeding input during shutdown.
		running = false;
		
		// With keepData, a final drain is requested before end of stream so pending output is
		// written.
		if (keepData)
		{
			outputThread.requestDrain();
		}
		video.finished = true;
		if (audioWriter != null) {
			audioWriter.stop();
		}
		mediaSink.stop();
		
		// Signal the output thread to finish, then wait for it.
		outputThread.signalEndOfStream();
		outputThread.stopRunning();
		outputThread.wakeUp();
		try {
			outputThread.join();
		} catch (InterruptedException e) {
			Norratia.debugLog(" Waiting for codec-worker-thread to join, got interrupted.");
			e.printStackTrace();
		}
		return true;
	}

	final void release() {
		// Stop and release errors are printed and swallowed so the audio codec is still released.
		synchronized (videoCodec) {
			mediaSink.release();
			try {
				Norratia.debugLog("Stopping video codec...");
				videoCodec.stop();
				videoCodec.release();
				Norratia.debugLog("Video codec stopped.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (audioCodec != null) {
			synchronized (audioCodec) {
				try {
					Norratia.debugLog("Stopping audio codec...");
					audioCodec.stop();
					audioCodec.release();
					Norratia.debugLog("Audio codec stopped.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	final void finishRecording()
	{
		video.duration = mediaSink.getElapsedSeconds();
		video.save();
	}

	/**
	 * Returns the list of encoders
	 */
	private static MediaCodecInfo[] listEncoders() {
		int numCodecs = MediaCodecList.getCodecCount();
		int numEncoders = 0;
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				numEncoders++;
			}
		}
		int encoderIndex = 0;
		MediaCodecInfo[] encoders = new MediaCodecInfo[numEncoders];
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				encoders[encoderIndex++] = codecInfo;
			}
		}
		return encoders;
	}

	/*
	 * Encodes one frame of video.
	 *
	 * @param renderTarget supplies the frame buffer to encode.
	 * @param presentationNs the presentation time of the frame.
	 *
	 * @return true iff the frame could be successfully written to the buffer and sent to the encoder.
	 */
	final boolean writeFrame(RenderTarget renderTarget, long presentationNs)
	{

		boolean success = false;

		synchronized (videoCodec) {
			// Frames are dropped while stopped, paused or with the sink not ready; the drain is
			// requested before encoding each frame.
			if (running && !paused && mediaSink.isReady()) {

				outputThread.requestDrain();

				OffscreenSurface s;
				// Returns false without counting the frame when there is no frame buffer.
				if ((s = renderTarget.getFrameBuffer()) == null)
					return false;

				success = this.mediaSink.encodeFrame(s, presentationNs);

				++this.frameCount;
			}
		}
		return success;
	}

	// Returns the audio channel count, or 0 without a working audio source.
	final int getChannelCount()
	{
		if (audioSource != null) {
			try {
				return audioSource.getNumChannels();
			}
			catch (Exception e) {
				Norratia.debugLog("Custom audio-source exception.");
				e.printStackTrace();
				return 0;
			}
		}
		else
			return 0;
	}

	/*
	 * If running and the audio pipeline exists, the audio is advanced; otherwise the audio source skips.
	 */
	final void advanceAudio(long targetSamples)
	{
		// Without the full audio pipeline, or once stopped, the source is told to skip so its
		// samples do not pile up.
		if (running && audioSource != null && audioWriter != null && audioCodec != null)
			audioWriter.advance(targetSamples);
		else
			if (audioSource != null)
				audioSource.skip();
	}

	private void flushPendingFormats() {
		if (muxerStarted)
			return;
		// With an audio source the muxer waits for both formats; without one the video format
		// alone is enough.
		if (audioSource != null) {
			if ((videoFormat != null) && (audioFormat != null))
				startMuxer(videoFormat, audioFormat);
		} else if (videoFormat != null)
			startMuxer(videoFormat, null);
	}

	private void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat) {
		video.startMuxer(videoFormat, audioFormat);
		// The muxer is started at most once per recording.
		muxerStarted = true;
	}

	// Drains up to ten encoded video buffers into the video, then the audio ones.
	// Output is only written once the needed output formats are known and the muxer has been started.
	final void drainVideo() {
		// When the video does not use a muxer, it is marked started at once with no formats, so
		// samples are written immediately.
		if (!this.muxerStarted && !Video.usesMuxer())
			startMuxer(null, null);
		ByteBuffer[] outputBuffers;
		synchronized (videoCodec) { // codec might be shutting down & can't be acquired
		    outputBuffers = videoCodec.getOutputBuffers();
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// At most ten buffers per call, each wait up to 1000 microseconds, so a drain call stays
		// bounded.
		for (int limit = 0; limit < 10; limit++) {
			synchronized (videoCodec) { // codec might be shutting down & can't be acquired
				int index = videoCodec.dequeueOutputBuffer(bufferInfo, 1000);

				// -1 means no buffer yet, -3 means the buffer array changed, -2 means the output
				// format is now known.
				if (index == -1) {
					// We have waited 1000 useconds for the video codec without it producing a buffer.
					break;
				}
				if (index == -3) {
					outputBuffers = videoCodec.getOutputBuffers();
					continue;
				}
				if (index == -2) {
					videoFormat = videoCodec.getOutputFormat();
					flushPendingFormats();
					break;
				}
				if (index < 0)
					continue;
				flushPendingFormats();
				// A buffer dequeued before the muxer starts is released unwritten and the loop ends.
				if (!muxerStarted) {
					videoCodec.releaseOutputBuffer(index, false);
					break;
				}
				ByteBuffer encoderOutputBuffer = outputBuffers[index];
				video.writeVideoSample(encoderOutputBuffer, bufferInfo);
				videoCodec.releaseOutputBuffer(index, false);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break; // out of while
				}
			}
		}

		if (audioCodec == null)
			return;
		// Audio is drained on the same call, after video.
		drainAudio();
	}
    
	private void drainAudio() {

		ByteBuffer[] outputBuffers;
		synchronized (audioCodec) {
			outputBuffers = audioCodec.getOutputBuffers();
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		for (int limit = 0; limit < 10; limit++) {
			synchronized (audioCodec) {
				int index = audioCodec.dequeueOutputBuffer(bufferInfo, 1000);

				if (index == -1) // no output buffer available.  Finish up and move out.
				{
					break;
				}
				if (index == -3) {
					outputBuffers = audioCodec.getOutputBuffers();
				} else if (index == -2) {
					audioFormat = audioCodec.getOutputFormat();
					flushPendingFormats();
					break; // out of while
				} else if (index >= 0) {

					// A new sample has been received.  Can encode it now
					flushPendingFormats();

					// As with video, samples dequeued before both formats have started the muxer are dropped.
					if (!muxerStarted) {
						audioCodec.releaseOutputBuffer(index, false);
						break;
					}
					ByteBuffer encoderOutputBuffer = outputBuffers[index];

					video.writeAudioSample(encoderOutputBuffer, bufferInfo);
					audioCodec.releaseOutputBuffer(index, false);
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break; // out of while
					}
				}
			}
		}
	}

	public final boolean isRunning()
	{
		return running;
	}

}
