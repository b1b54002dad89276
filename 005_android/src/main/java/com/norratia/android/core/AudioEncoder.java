/*
 * Runs on its own worker thread and turns PCM audio from an AudioSource into AAC through a
 * MediaCodec encoder whose track it registers with the muxer. run() goes through four stages in
 * order: choose and configure an audio/mp4a-latm encoder; start it and wait on the shared start
 * latch; copy samples into input buffers, with timestamps derived from samples written and pacing
 * against the video clock's timer; then queue end of stream. cancel() sets the volatile stop flags
 * that later stages and loops check, and drains the latch so no waiter stays blocked. When a stop
 * was requested, run releases the codec and stops the source.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.norratia.android.AudioSource;
import com.norratia.android.Cancellable;
import com.norratia.android.EncoderInfo;
import com.norratia.android.Norratia;
import com.norratia.android.device.DeviceSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Implements Cancellable so the encoder can stop itself from inside a stage when the codec or
 * source fails, or be stopped from outside.
 */
final class AudioEncoder extends WorkerThread implements Cancellable {
	private AudioSource source;
	private MediaCodec codec;
	private Muxer muxer;
	private FrameEncoder clock;
	private MediaFormat format;
	private CountDownLatch startLatch;
	private ByteBuffer[] inputBuffers;
	/**
	 * Cleared only by cancel(); the encode loop and its inner dequeue loop test it on each pass.
	 */
	volatile boolean running;
	/**
	 * When set, the encode loop discards source samples instead of encoding them while audio time
	 * is ahead of the clock.
	 */
	volatile boolean paused;
	/**
	 * Checked by run() before each stage, so a cancel skips every stage that has not started yet.
	 */
	private volatile boolean stopRequested;
	/**
	 * Total frames queued so far; every presentation timestamp is derived from it.
	 */
	private int samplesWritten;
	/**
	 * Consecutive failed dequeues, reset on any success, so only an unbroken run of failures can
	 * cancel audio.
	 */
	private int unavailableCount;
	private Stage[] stages;

	/**
	 * One step of run(); stages share the encoder's fields instead of passing values to each
	 * other.
	 */
	interface Stage {
		void run();
	}

	/**
	 * The stage objects read fields only when run, so assigning source, muxer, clock and the latch
	 * after the array is built still gives them the real values.
	 */
	public AudioEncoder(Muxer muxer, FrameEncoder clock, AudioSource source,
			CountDownLatch startLatch) {

		super("audio-encoder");

		this.source = null;
		this.codec = null;
		this.muxer = null;
		this.clock = null;
		this.format = null;
		this.paused = false;
		this.stopRequested = false;
		this.samplesWritten = 0;
		this.unavailableCount = 0;

		// @formatter:off
		this.stages = new Stage[] {
			new Stage() {
				public void run() {
					Norratia.NorratiaLog.logVerbose("Audio source provided.  Initializing audio codec.");

					// Use the first audio encoder supporting mp4a that can be configured.
					final String mimeType = "audio/mp4a-latm";
					String encoderName = null;
					MediaCodec newCodec = null;
					MediaFormat newFormat = null;

					// Holds one entry for each pair of encoder and audio MIME type it supports, so
					// one codec can appear more than once.
					List<CodecCandidate> audioEncoders = new ArrayList<CodecCandidate>();
					MediaCodecInfo[] encoders = listEncoders();
					for (int i = 0; i < encoders.length; i++) {
						MediaCodecInfo encoderInfo = encoders[i];
						if (!encoderInfo.isEncoder()) {
							continue;
						}
						String name = encoderInfo.getName();

						String[] encoderMimeTypes = encoderInfo
								.getSupportedTypes();
						for (int j = 0; j < encoderMimeTypes.length; j++) {

							String encoderMimeType = encoderMimeTypes[j];
							if (encoderMimeType.startsWith("audio")) {
								CodecCandidate candidate = new CodecCandidate(name, encoderMimeType, 0, null);
								audioEncoders.add(candidate);
							}
						}
					}
					
					// Candidates are tried in list order; only an exact match on mimeType is
					// configured, and the first one that configures without throwing ends the
					// search.
					for (CodecCandidate ce : audioEncoders) {
						encoderName = ce.name;
						if(mimeType.equals(ce.mimeType)) {
							// Configure the target format.
							MediaFormat targetFormat = MediaFormat
									.createAudioFormat(ce.mimeType, source.getSampleRate(), source.getNumChannels());
							targetFormat.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
							targetFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, source.getNumChannels());
							targetFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
									MediaCodecInfo.CodecProfileLevel.AACObjectLC);
							
							// Create the encoder.
							try {
								// A device setting decides whether the codec is created by name
								// (candidate or override) or left to the platform to pick by type.
								if (DeviceSettings.getInstance().useAudioCodecByName()) {
									if(DeviceSettings.getInstance().getAudioCodecNameOverride() != null){
										encoderName = DeviceSettings.getInstance().getAudioCodecNameOverride();
									}
									// The codec is created from the override name when set, else the
									// candidate's name, and that name is recorded in EncoderInfo.
									newCodec = MediaCodec.createByCodecName(encoderName);
									EncoderInfo.audioCodecName = encoderName;
								} else {
									newCodec = MediaCodec.createEncoderByType(mimeType);
								}
								newCodec.configure(targetFormat, null, null,
										MediaCodec.CONFIGURE_FLAG_ENCODE);
								newFormat = targetFormat;
								break;
							} catch (Throwable t) {
								// The half-built codec is released before moving on, so at most
								// one codec is held at the end of the search.
								Norratia.NorratiaLog.logWarning("Something unexpected happened when trying to configure audio codec, trying another codec.");
								if (newCodec != null)
									newCodec.release();
								newCodec = null;
							}
						}
					}

					// If no candidate configured, both stay null and the next stage cancels audio.
					codec = newCodec;
					format = newFormat;
				}
			},
			new Stage() {
				public void run() {
					// countDown then await makes this thread wait until every other holder of the
					// latch has also arrived, so the source starts only once all tracks are
					// registered.
					if (codec != null && format != null) {
						codec.start();
						inputBuffers = codec.getInputBuffers();
						muxer.addTrack(codec, format, AudioEncoder.this);
						startLatch.countDown();
						try {
							startLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						source.start();
					} else {
						Norratia.NorratiaLog.logError("Audio codec unavailable. Cancelling audio for this recording.");
						// The muxer is still told, with nulls, so it is not left waiting for an
						// audio track; cancel() then stops the remaining stages.
						muxer.addTrack(null, null, null);
						cancel();
					}
				}
			},
			new Stage() {
				public void run() {
					// Worked example for one pass: with 2 channels of 2 bytes, frameSize is 4;
					// with 3000 frames ready and an 8192-byte buffer, the first buffer takes 2048
					// frames (8192 bytes) and the next takes the remaining 952 frames (3808
					// bytes).
					unavailableCount = 0;

					while (running && !stopRequested) {
						int numFramesEncoded = 0;
						int frameSize = source.getNumChannels()
								* source.getNumBytesPerChannel();

						// Encode more audio.
						int numFramesAvailable = 0;
						try {
							numFramesAvailable = source
									.getNumAudioSamplesReady();
						} catch (Throwable t) {
							Norratia.NorratiaLog
									.logError("Custom AudioSource exception on start.");
							t.printStackTrace();
							// Returning ends only this stage; stopRequested is still false, so
							// run() goes on to send end of stream.
							return;
						}

						if (paused) {
							long currentPtsNanos = getPresentationTimeNanos();
							long clockNanos = clock.timer.getElapsedNanos();
							// Skipping here while paused keeps the audio timeline from running
							// ahead of the video clock during a pause.
							if (currentPtsNanos > clockNanos) { // audio is ahead of the clock
								source.skip();
								continue; // don't write anything to the
											// encoder
							}
						}

						// At most 10 dequeue attempts per pass, each waiting up to 1000 µs, so a
						// busy codec delays the pass by about 10 ms at most.
						for (int numAttempts = 0; numFramesEncoded < numFramesAvailable
								&& numAttempts < 10 && running && !stopRequested; numAttempts++) {
							int bufferIdx = dequeueInputBuffer(1000);

							if (bufferIdx >= 0) {
								unavailableCount = 0;

								ByteBuffer buffer = inputBuffers[bufferIdx];
								int numFramesLeft = numFramesAvailable
										- numFramesEncoded;
								int numBytesLeft = numFramesLeft * frameSize;
								int bufferTotalSize = buffer.capacity();
								int bytesToFill = numBytesLeft > bufferTotalSize ? bufferTotalSize
										: numBytesLeft;
								// Integer division drops any partial frame, so a buffer always
								// holds whole frames.
								int numFramesToCopy = bytesToFill / frameSize;
								int numBytesToCopy = numFramesToCopy
										* frameSize;

								try {
									source.obtainAudioSamples(buffer,
											numFramesToCopy);
								} catch (RuntimeException e) {
									Norratia.NorratiaLog
											.logError("Custom AudioSource runtime exception while obtaining samples.");
									e.printStackTrace();
									// On a source failure the rest of the region is filled with
									// zeros and the buffer is still queued, so the timeline keeps
									// advancing with silence.
									zeroFill(buffer, numBytesToCopy);
								} catch (Exception e) {
									Norratia.NorratiaLog
											.logError("Custom AudioSource exception while obtaining samples.");
									e.printStackTrace();
									zeroFill(buffer, numBytesToCopy);
								}

								// The timestamp is taken before samplesWritten grows, so it marks
								// the first frame in this buffer.
								long presentationTimeUs = getPresentationTimeNanos() / 1000L;
								queueInputBuffer(bufferIdx, 0, numBytesToCopy,
										presentationTimeUs, 0);
								samplesWritten += numFramesToCopy;
								numFramesEncoded += numFramesToCopy;
							} else {
								unavailableCount++;
								// A failed dequeue can block for up to 1000 µs, which is how 5000
								// consecutive failures relate to the time in the comment.
								if (unavailableCount > 5000) // 5 seconds
								{
									Norratia.NorratiaLog
											.logError("5000 unavailable buffers in a row! Disabling audio input...");
									cancel();
									break;
								}
							}
						}

						// Don't get too far ahead.
						long durationAheadNs = getPresentationTimeNanos()
								- clock.timer.getElapsedNanos();
						long durationAheadMs = durationAheadNs / 1000000L;
						// Sleeps for the whole lead: 40 ms ahead gives a 40 ms sleep, while 15 ms
						// or less does not sleep at all.
						if (durationAheadMs > 15) {
							try {
								Thread.sleep(durationAheadMs);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			},
			new Stage() {
				// The source is stopped first so no more samples arrive after the end-of-stream
				// buffer.
				public void run() {
					if (source != null)
						source.stop();

					// Send end of stream.
					int numRetries = 0;
					// Polls up to 1000 times with no wait, yielding between tries; the empty
					// buffer flagged end of stream carries the timestamp just after the last
					// audio.
					while (numRetries++ < 1000 && !stopRequested) {
						int bufferIdx = dequeueInputBuffer(0);

						if (bufferIdx >= 0) {
							Norratia.NorratiaLog
									.logVerbose("Sending end of stream flag for audio.");
							queueInputBuffer(bufferIdx, 0, 0,
									getPresentationTimeNanos() / 1000L,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							break;
						} else {
							Thread.yield();
						}
					}

					codec = null;
				}
			}
		};
		// @formatter:on

		this.source = source;
		this.muxer = muxer;
		this.clock = clock;
		this.startLatch = startLatch;
		this.running = true;
	}

	@Override
	public final void run() {
		// Stages run in array order on this thread, and stopRequested is checked before each one.
		for (int i = 0; i < stages.length; i++) {
			if (stopRequested) {
				break;
			}

			stages[i].run();
		}

		// Cleanup runs only after a cancel; any Throwable, such as from a codec that was never
		// created, is swallowed and both references are cleared.
		if (stopRequested) {
			try {
				codec.release();
			} catch (Throwable t) {

			} finally {
				codec = null;
			}

			try {
				source.stop();
			} catch (Throwable t) {

			} finally {
				source = null;
			}
		}
	}

	private long getPresentationTimeNanos() {
		// Computed in double so that samplesWritten × 1e9 cannot overflow int; e.g. 44100 frames
		// at 44100 Hz gives 1,000,000,000 ns.
		return (long) (1000000000.0 * (double) samplesWritten / (double) source
				.getSampleRate());
	}

	private int dequeueInputBuffer(long timeoutUs) {
		// An IllegalStateException cancels audio and returns -1, which callers handle like an
		// unavailable buffer; the loop then ends because running is false.
		try {
			return codec.dequeueInputBuffer(timeoutUs);
		} catch (IllegalStateException e) {
			Norratia.NorratiaLog
					.logError("Muxer stopped the audio codec! Disabling audio input...");
			cancel();
			return -1;
		}
	}

	private void queueInputBuffer(int index, int offset, int size,
			long presentationTimeUs, int flags) {
		// An IllegalStateException here cancels audio; the caller still updates its counters for
		// that buffer.
		try {
			codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
		} catch (IllegalStateException e) {
			Norratia.NorratiaLog
					.logError("Muxer stopped the audio codec! Disabling audio input...");
			cancel();
		}
	}

	private static void zeroFill(ByteBuffer buffer, int totalSize) {
		// Writes zeros from the current position up to totalSize, e.g. position 1000 and totalSize
		// 4096 give 3096 zero bytes.
		int numRemainingBytes = totalSize - buffer.position();
		buffer.put(new byte[numRemainingBytes]);
	}

	private static MediaCodecInfo[] listEncoders() {
		// A counting pass and then a filling pass size the array exactly; the array is empty if
		// the device lists no encoders.
		int codecCount = MediaCodecList.getCodecCount();

		int numEncoders = 0;
		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				numEncoders++;
			}
		}

		MediaCodecInfo[] result = new MediaCodecInfo[numEncoders];
		int idx = 0;
		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				result[idx++] = codecInfo;
			}
		}

		return result;
	}

	@Override
	public final void cancel() {
		running = false;
		stopRequested = true;

		while (startLatch.getCount() > 0)
			startLatch.countDown();
	}
}
