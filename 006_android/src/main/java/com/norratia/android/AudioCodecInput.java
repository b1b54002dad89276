/*
 * Moves PCM samples from an AudioSource into a MediaCodec's byte-buffer input. initialize reads
 * the sample format. awaitRender starts the source, awaitCopy stops it, and both reset the running
 * sample count. queueTimestamp enqueues a Timestamp on the EncodeThread created by startThread.
 * queueFrame copies the ready samples into at most ten input buffers and stamps each with a time
 * derived from the samples written since the last start or stop; while paused, the source's
 * pending samples are skipped.
 */
package com.norratia.android;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import com.norratia.android.core.CodecPair;
import com.norratia.android.core.EncodeThread;
import com.norratia.android.core.Timestamp;
import com.norratia.android.core.VideoInput;

final class AudioCodecInput implements VideoInput {
	private MediaCodec codec;
	private AudioSource audioSource;
	private int sampleRate;
	private int channelCount;
	private int bytesPerChannel;
	/**
	 * Frames queued since the last awaitRender or awaitCopy; it alone sets presentation times.
	 */
	private int samplesWritten;
	private EncodeThread inputThread;
	
	/**
	 * Volatile so that pause and resume calls from another thread are seen by queueFrame.
	 */
	private volatile boolean paused;

	/**
	 * Any exception while reading the format returns false, with codec and source already stored.
	 */
	public final boolean initialize(CodecPair setup, AudioSource audioSource) {
		this.codec = setup.codec;
		this.audioSource = audioSource;

		try {
			sampleRate = this.audioSource.getSampleRate();
			channelCount = this.audioSource.getNumChannels();
			bytesPerChannel = this.audioSource.getNumBytesPerChannel();

		} catch (RuntimeException e) {
			Norratia.Logger.error("Custom AudioSource runtime-exception on init.");
			e.printStackTrace();
			return false;

		} catch (Exception e) {
			Norratia.Logger.error("Custom AudioSource exception on init.");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public final void awaitRender() {
		samplesWritten = 0;

		try {
			audioSource.start();

		} catch (Throwable e) {
			Norratia.Logger.error("Custom AudioSource exception on start.");
			e.printStackTrace();
		}

	}

	@Override
	public final void awaitCopy() {
		samplesWritten = 0;

		try {
			audioSource.stop();

		} catch (RuntimeException e) {
			Norratia.Logger.error("Custom AudioSource runtime-exception on stop.");
			e.printStackTrace();

		} catch (Exception e) {
			Norratia.Logger.error("Custom AudioSource exception on stop.");
			e.printStackTrace();
		}
	}

	/**
	 * Writes zero bytes from the current position up to targetSize: position 1000 and target 4096
	 * adds 3096 zeros.
	 */
	private static void padBuffer(ByteBuffer buffer, int targetSize) {
		int numSamples = targetSize - buffer.position();
		buffer.put(new byte[numSamples]);
	}

	@Override
	public final void queueFrame(Timestamp timestampRequest) {
		ByteBuffer[] codecInputBuffers;

		synchronized (codec) {
			codecInputBuffers = codec.getInputBuffers();
		}

		int numAudioSamplesReady = 0;
		int numSamplesWritten = 0;
		// Stereo with 2 bytes per channel gives 4 bytes per frame.
		int bytesPerFrame = channelCount * bytesPerChannel;

		try {
			numAudioSamplesReady = audioSource.getNumAudioSamplesReady();

		} catch (RuntimeException e) {
			Norratia.Logger.error("Custom AudioSource runtime exception on start.");
			e.printStackTrace();
			return;

		} catch (Exception e) {
			Norratia.Logger.error("Custom AudioSource exception on start.");
			e.printStackTrace();
			return;
		}

		// Ready samples are discarded and samplesWritten is left as is, so timestamps resume
		// without a gap after resume.
		if (paused) {
			audioSource.skip();
			return;
		}

		// Each dequeue waits up to 1000 microseconds; a negative index means no free buffer and
		// still uses up one of the ten tries, leaving the remaining samples in the source.
		for (int i = 0; (numSamplesWritten < numAudioSamplesReady && i < 10); i++) {
			synchronized (codec) {
				int inputBufferIndex = codec.dequeueInputBuffer(1000);
				if (inputBufferIndex >= 0) {
					ByteBuffer inputAudioBuffer = codecInputBuffers[inputBufferIndex];

					int numSamplesRemaining = numAudioSamplesReady - numSamplesWritten;
					int numBytesRemaining = numSamplesRemaining * bytesPerFrame;

					// With 3000 ready frames of 4 bytes, 12000 bytes remain; an 8192-byte buffer
					// takes 2048 frames, and the next pass takes the other 952.
					int maxQueuableBytes = inputAudioBuffer.capacity();
					int numQueuableBytes = (numBytesRemaining > maxQueuableBytes) ? maxQueuableBytes
							: numBytesRemaining;

					int numQueuableSamples = numQueuableBytes / bytesPerFrame;
					// Rounds down to whole frames: capacity 8190 with 4-byte frames gives 2047
					// frames, 8188 bytes.
					numQueuableBytes = numQueuableSamples * bytesPerFrame;

					try {
						audioSource.obtainAudioSamples(inputAudioBuffer, numQueuableSamples);

					} catch (RuntimeException e) {
						Norratia.Logger.error("Custom AudioSource runtime exception while obtaining samples.");
						e.printStackTrace();

						// On failure the buffer is filled with silence up to the expected size, so
						// it is still queued.
						padBuffer(inputAudioBuffer, numQueuableBytes);

					} catch (Exception e) {
						Norratia.Logger.error("Custom AudioSource exception while obtaining samples.");
						e.printStackTrace();
						padBuffer(inputAudioBuffer, numQueuableBytes);
					}

					// Microseconds from the cumulative count: 2048 frames at 48000 Hz gives 42666.
					long queuableTimestamp = (long) (1E06 * samplesWritten / sampleRate);

					codec.queueInputBuffer(inputBufferIndex, 0, numQueuableBytes, queuableTimestamp, 0);

					samplesWritten += numQueuableSamples;
					numSamplesWritten += numQueuableSamples;
				}
			}
		}
	}

	public final void startThread() {
		Norratia.Logger.verbose("Starting audio input thread...");
		inputThread = new EncodeThread(this);
		inputThread.start();
		inputThread.awaitStart();
		inputThread.awaitStart();
		Norratia.Logger.verbose("...done starting audio input thread.");
	}

	public final void stopThread() {
		inputThread.quit();
		inputThread.quit();
		try {
			// Waits for the thread to end; an interrupt is only logged.
			inputThread.join();
		} catch (InterruptedException e) {
			Norratia.Logger.error("inputWorkerThread interrupted.");
			e.printStackTrace();
		}
	}
	
	public final void pause() {
		paused = true;
	}
	
	public final void resume() {
		paused = false;
	}

	/**
	 * startThread must come first, since the thread is created there.
	 */
	public final void queueTimestamp(long timestamp) {
		Timestamp submitFrameRequest = new Timestamp(timestamp);
		inputThread.enqueue(submitFrameRequest);
	}
	
}
