/*
 * Runs AAC audio encoding on its own "audio-encoder" thread by running four stages in order: pick
 * and configure an encoder, start it and hand it to the muxer, feed PCM samples from the
 * AudioSource into codec input buffers, then queue end of stream. Each buffer's presentation time
 * comes from the running sample count, so the audio timeline advances by samples rather than wall
 * time. The shared start latch holds audio back until the other parties have counted down.
 * requestStop can come from another thread; it clears running, sets cancelled and drains the
 * latch, so waiters wake and later stages are skipped.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.norratia.android.AudioSource;
import com.norratia.android.UploadTask;
import com.norratia.android.Norratia;
import com.norratia.android.Stoppable;
import com.norratia.android.device.DeviceSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

final class AudioEncoder extends NorratiaThread implements Stoppable {

	private MuxerThread muxer;
	private Clock clock;
	private AudioSource audioSource = null;
	private CountDownLatch startLatch;
	private MediaCodec codec = null;
	private MediaFormat format = null;
	private ByteBuffer[] inputBuffers;
	/**
	 * Cleared only by requestStop; the encode loop checks it on every pass.
	 */
	volatile boolean running;
	/**
	 * When set, samples are thrown away while audio time is ahead of the frame clock, instead of
	 * being queued.
	 */
	volatile boolean throttled = false;
	/**
	 * Set only by requestStop; it stops the stage loop and triggers the release of codec and
	 * source in process.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Samples queued so far. getPresentationTimeNanos derives every buffer's timestamp from it.
	 */
	private int samplesWritten = 0;
	/**
	 * Dequeue failures in a row. Any success resets it; more than 1000 stops audio.
	 */
	private int unavailableCount = 0;

	public AudioEncoder(MuxerThread muxer, Clock clock, AudioSource audioSource, CountDownLatch startLatch) {
		super("audio-encoder");
		this.muxer = muxer;
		this.clock = clock;
		this.audioSource = audioSource;
		this.startLatch = startLatch;
		running = true;
	}

	interface Stage {
		void execute();
	}

	/**
	 * The order is required: startCodec needs the codec from initCodec, and the encode and
	 * end-of-stream stages need a started codec.
	 */
	private Stage[] stages = {
			new Stage() {
				@Override
				public final void execute() {
					initCodec();
				}
			},
			new Stage() {
				@Override
				public final void execute() {
					startCodec();
				}
			},
			new Stage() {
				@Override
				public final void execute() {
					encodeLoop();
				}
			},
			new Stage() {
				@Override
				public final void execute() {
					signalEndOfStream();
				}
			},
	};

	@Override
	public final void process() {
		// cancelled is checked before each stage, so a stop raised inside startCodec skips
		// encoding and end of stream.
		for (int i = 0; i < stages.length && !cancelled; i++) {
			stages[i].execute();
		}
		// Failures here are swallowed, including a null codec after a failed init. The finally
		// blocks still clear the fields.
		if(cancelled){
			try{
				codec.release();
			}
			catch(Throwable t){}
			finally {
				codec = null;
			}
			try{
				audioSource.stop();
			}catch(Throwable t){}
			finally {
				audioSource = null;
			}
		}
	}

	//Presentation time in nanoseconds of the next sample, based on the samples written so far
	private long getPresentationTimeNanos() {
		// 1E09 makes the arithmetic double, so the int count does not overflow. For example, 22050
		// samples at 44100 Hz gives 500,000,000 ns.
		return (long) (1E09 * samplesWritten / audioSource.getSampleRate());
	}

	//Dequeues the next input buffer index
	private int dequeueInput(long timeout) {
		try {
			// An IllegalStateException means the codec was stopped elsewhere. Audio is then
			// stopped, and -1 reads as "no buffer" to callers.
			return codec.dequeueInputBuffer(timeout);
		} catch (IllegalStateException ex) {
			Norratia.Logger.error("Muxer stopped the audio codec! Disabling audio input...");
			requestStop();
			return -1;
		}
	}

	//Queues the next input buffer
	private void queueInput(int inputIndex, int offset, int size, long presentationTimeUs, int flags) {
		try {
			codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, flags);
		} catch (IllegalStateException ex) {
			Norratia.Logger.error("Muxer stopped the audio codec! Disabling audio input...");
			requestStop();
		}
	}

	//Fills a buffer with zeros up to the given number of bytes
	static private void padBuffer(final ByteBuffer buffer, final int numBytes) {
		// Writes zeros from the current position up to numBytes. The position must not be past
		// numBytes, or the array size is negative.
		byte[] bytes = new byte[numBytes - buffer.position()];
		buffer.put(bytes);
	}

	//Lists all currently available encoders
	static private MediaCodecInfo[] listEncoders() {

		final int codecCount = MediaCodecList.getCodecCount();

		//Count up encoders
		int numEncoders = 0;
		// The first pass only counts, so the second pass can fill an array of exact size.
		for(int c = 0; c < codecCount; ++c) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(c);
			if(codecInfo.isEncoder())
				numEncoders++;
		}

		//Filter only encoders
		MediaCodecInfo[] encoders = new MediaCodecInfo[numEncoders];
		for(int c = 0, ec = 0; c < codecCount; ++c) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(c);
			if(!codecInfo.isEncoder())
				continue;
			encoders[ec] = codecInfo;
			++ec;
		}

		//return result
		return encoders;
	}

	@Override
	public final void requestStop() {
		running = false;
		cancelled = true;
		// Counts the latch to zero so that every thread blocked in await is released, whether or
		// not it was ever started.
		while (startLatch.getCount() > 0L) {
			startLatch.countDown();
		}
	}

	//Finds and configures an AAC encoder for the audio source
	private void initCodec() {
		Norratia.Logger.verbose("Audio source provided.  Initializing audio codec.");
		MediaCodec newCodec = null;
		List<CodecEntry> candidates = new ArrayList<>();
		MediaCodecInfo[] encoders = listEncoders();
		for (int i = 0; i < encoders.length; i++) {
			MediaCodecInfo info = encoders[i];
			if (info.isEncoder()) {
				String name = info.getName();
				String[] supportedTypes = info.getSupportedTypes();
				for (int t = 0; t < supportedTypes.length; t++) {
					String type = supportedTypes[t];
					// Every audio type of every encoder is collected. Only the mp4a-latm entries
					// below are tried, in list order, and the first that configures wins.
					if (type.startsWith("audio")) {
						candidates.add(new CodecEntry(name, type, 0, null));
					}
				}
			}
		}
		for (CodecEntry entry : candidates) {
			if ("audio/mp4a-latm".equals(entry.mimeType)) {
				MediaFormat mediaFormat = MediaFormat.createAudioFormat(entry.mimeType, audioSource.getSampleRate(), audioSource.getNumChannels());
				// 48 kbit/s AAC LC.
				mediaFormat.setInteger("bitrate", 48000);
				mediaFormat.setInteger("channel-count", audioSource.getNumChannels());
				mediaFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				try {
					// With selection off, each candidate creates the platform's default AAC
					// encoder, whatever the entry's name.
					if (DeviceSettings.getInstance().isCodecSelectionEnabled()) {
						String reportedName;
						if (DeviceSettings.getInstance().getAudioCodecName() != null) {
							reportedName = DeviceSettings.getInstance().getAudioCodecName();
						} else {
							reportedName = entry.name;
						}
						// With codec selection enabled the configured override, else the entry's
						// name, is created and reported to CodecSettings.
						newCodec = MediaCodec.createByCodecName(reportedName);
						UploadTask.hardwareCodecName = reportedName;
					} else {
						newCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
					}
					newCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					codec = newCodec;
					format = mediaFormat;
					return;
				} catch (Throwable e) {
					Norratia.Logger.warn("Something unexpected happened when trying to configure audio codec, trying another codec.");
					if (newCodec != null) {
						newCodec.release();
					}
					newCodec = null;
				}
			}
		}
		// No candidate worked. The null fields make startCodec report audio as unavailable.
		codec = null;
		format = null;
	}

	//Starts the codec, registers it with the muxer and waits for the other encoders
	private void startCodec() {
		if (codec != null && format != null) {
			codec.start();
			inputBuffers = codec.getInputBuffers();
			muxer.setAudioCodec(codec, format, this);
			// Counts down its own share, then waits for the other parties. The audio source starts
			// only after that, or after requestStop drains the latch. An interrupt is only
			// printed.
			startLatch.countDown();
			try {
				startLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioSource.start();
			return;
		}
		Norratia.Logger.error("Audio codec unavailable. Cancelling audio for this recording.");
		// Nulls tell the muxer there is no audio. requestStop then cancels the rest of the stages.
		muxer.setAudioCodec((MediaCodec) null, (MediaFormat) null, (AudioEncoder) null);
		requestStop();
	}

	//Feeds samples from the audio source into the codec while recording
	private void encodeLoop() {
		unavailableCount = 0;
		while (running && !cancelled) {
			int samplesQueued = 0;
			int attempts = 0;
			// For example, 2 channels of 2 bytes each give 4 bytes per sample.
			int bytesPerSample = audioSource.getNumChannels() * audioSource.getNumBytesPerChannel();
			int samplesReady;
			try {
				samplesReady = audioSource.getNumAudioSamplesReady();
			} catch (Throwable e) {
				Norratia.Logger.error("Custom AudioSource exception on start.");
				e.printStackTrace();
				return;
			}
			// Skips this batch and retries at once. No sample is counted, so the presentation time
			// stays where it is until the frame clock catches up.
			if (throttled && getPresentationTimeNanos() > clock.frameClock.getElapsedNanos()) {
				audioSource.skip();
				continue;
			}
			// At most 10 dequeues per pass, each waiting up to 1000 µs.
			for (; samplesQueued < samplesReady && attempts < 10 && running && !cancelled; attempts++) {
				int index = dequeueInput(1000L);
				if (index >= 0) {
					unavailableCount = 0;
					ByteBuffer buffer = inputBuffers[index];
					// For example, 3000 ready samples at 4 bytes is 12000 bytes, clamped to a
					// capacity of 8192. That gives 2048 samples, so a sample is never split across
					// buffers.
					int byteCount = (samplesReady - samplesQueued) * bytesPerSample;
					int capacity = buffer.capacity();
					if (byteCount > capacity) {
						byteCount = capacity;
					}
					int sampleCount = byteCount / bytesPerSample;
					int size = sampleCount * bytesPerSample;
					try {
						audioSource.obtainAudioSamples(buffer, sampleCount);
					} catch (RuntimeException e) {
						Norratia.Logger.error("Custom AudioSource runtime exception while obtaining samples.");
						e.printStackTrace();
						// The buffer is zero-filled to full size and still queued, so the timeline
						// keeps advancing past the failed read.
						padBuffer(buffer, size);
					} catch (Exception e) {
						Norratia.Logger.error("Custom AudioSource exception while obtaining samples.");
						e.printStackTrace();
						padBuffer(buffer, size);
					}
					// The timestamp is taken before samplesWritten grows, so it marks the first
					// sample in this buffer.
					queueInput(index, 0, size, getPresentationTimeNanos() / 1000L, 0);
					samplesWritten += sampleCount;
					samplesQueued += sampleCount;
				} else {
					unavailableCount++;
					if (unavailableCount > 1000) {
						Norratia.Logger.error("1000 unavailable buffers in a row! Disabling audio input...");
						requestStop();
						break;
					}
				}
			}
			//Sleep while the audio is ahead of the recording clock
			long aheadMillis = (getPresentationTimeNanos() - clock.frameClock.getElapsedNanos()) / 1000000L;
			if (aheadMillis > 15L) {
				try {
					Thread.sleep(aheadMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//Stops the audio source and queues the end of stream flag
	private void signalEndOfStream() {
		if (audioSource != null) {
			audioSource.stop();
		}
		int attempts = 0;
		// Polls without waiting up to 1000 times and yields between tries. The end-of-stream
		// buffer is empty and carries the current presentation time.
		while (attempts++ < 1000 && !cancelled) {
			int index = dequeueInput(0L);
			if (index >= 0) {
				Norratia.Logger.verbose("Sending end of stream flag for audio.");
				queueInput(index, 0, 0, getPresentationTimeNanos() / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				break;
			}
			Thread.yield();
		}
		// Only the reference is dropped here; the codec is not released by this method.
		codec = null;
	}
}
