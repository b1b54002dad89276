/*
 * Drains encoded output from a video MediaCodec, and optionally an audio one, into a Muxer that
 * writes the session's newest clip. The constructor builds an ordered array of steps, and process
 * runs them until a stop is requested. The steps wait for the codec setters, open the muxer, learn
 * each output format, add tracks and start, copy samples until the streams end, and release
 * everything. requestStop ends the loops through volatile flags and marks the session incomplete.
 * After that, process stops the codecs and closes the muxer itself.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.norratia.android.Norratia.Logger;
import com.norratia.android.Stoppable;
import com.norratia.android.VideoStatusListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public final class MuxerThread extends NorratiaThread implements Stoppable
{
	private static HashSet<VideoStatusListener> listeners = new HashSet<VideoStatusListener>();
	private volatile boolean stopRequested = false;
	/**
	 * Not set in this class. While it is true, the format searches spend no tries and the drain
	 * loop keeps resetting the empty-poll counters.
	 */
	volatile boolean paused = false;
	private Video session;
	private MediaCodec videoCodec;
	private NorratiaThread videoInputThread;
	private volatile boolean videoRunning;
	private MediaFormat videoFormat;
	private MediaFormat videoOutputFormat;
	private ByteBuffer[] videoOutputBuffers;
	private int videoTrack;
	private int videoEmptyCount = 0;
	private MediaCodec audioCodec;
	private NorratiaThread audioInputThread;
	private volatile boolean audioEnabled;
	private MediaFormat audioFormat;
	private MediaFormat audioOutputFormat;
	private ByteBuffer[] audioOutputBuffers;
	private Muxer muxer;
	private int audioTrack;
	private int audioEmptyCount = 0;
	private CountDownLatch codecsReady;
	/**
	 * Highest video presentation time written, in microseconds. It is copied to the session at the
	 * end.
	 */
	private long lastVideoTimestamp = 0L;
	private AudioEncoderThread.Step[] steps;

	MuxerThread(Video record, boolean recordAudio)
	{
		super("muxer-thread");
		steps = new AudioEncoderThread.Step[] {
				new AudioEncoderThread.Step()
				{
					@Override
					public final void execute()
					{
						try
						{
							codecsReady.await();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						// Missing video ends the whole thread, while missing audio only drops the
						// audio track.
						if ((videoCodec == null) || (videoFormat == null))
						{
							Logger.verbose("Muxer was not given video codec information!\nShutting down muxer thread.");
							requestStop();
							return;
						}
						else if ((audioEnabled) && ((audioCodec == null) || (audioFormat == null)))
						{
							Logger.verbose("Muxer was not given audio codec information!\nDisabling audio for this recording.");
							audioEnabled = false;
						}

						try
						{
							// Clips are indexed from 0, so clipCount - 1 is the newest clip. A
							// failed open stops the thread before any track is added.
							muxer = Muxer.create(session.getClipPath(session.clipCount - 1));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							requestStop();
						}
					}
				},
				new AudioEncoderThread.Step()
				{
					@Override
					public final void execute()
					{
						// Polls for the video output format at most 5000 times, each waiting up to
						// 1000 µs, so up to about five seconds of unpaused waiting. The format
						// comes either from INFO_OUTPUT_FORMAT_CHANGED or from a codec-config
						// buffer.
						boolean outputFormatDetermined = false;

						videoOutputBuffers = videoCodec.getOutputBuffers();
						int tries = 0;
						while ((tries < 5000) && (!stopRequested))
						{
							if (!paused)
							{
								tries++;
								MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
								int bufferId = videoCodec.dequeueOutputBuffer(bufferInfo, 1000L);
								if (bufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
								{
									videoOutputFormat = videoCodec.getOutputFormat();

									outputFormatDetermined = true;
									break;
								}

								if (bufferId >= 0)
								{
									// The config buffer is split
									// so that its last 8 bytes become csd-1 and the rest becomes
									// csd-0.
									if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
									{
										// This aliases videoFormat, so the csd entries are added
										// to the same MediaFormat object that was passed to
										// setVideoCodec.
										videoOutputFormat = videoFormat;
										// For a 30-byte config buffer, csd-0 gets 22 bytes and
										// csd-1 gets 8. The two reads advance the buffer's
										// position, and rewind sets it back to 0.
										byte[] csdbuf = new byte[bufferInfo.size - 8];
										byte[] sps_pps = new byte[8];
										videoOutputBuffers[bufferId].get(csdbuf);
										videoOutputBuffers[bufferId].get(sps_pps);
										videoOutputBuffers[bufferId].rewind();

										videoOutputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csdbuf));
										videoOutputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(sps_pps));

										videoCodec.releaseOutputBuffer(bufferId, false);

										outputFormatDetermined = true;
										break;
									}

									// End of stream leaves without a log line.
									if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
									{
										Logger.error("Unexpected buffer info flags " + bufferInfo.flags);
									}
									// Any other output buffer before the format means failure.
									break;
								}

							}

						}

						if (!outputFormatDetermined)
						{
							Logger.verbose("Unable to determine video codec output format. Disabling muxer thread.");
							requestStop();
							return;
						}

						// The audio format is sought only after the video format is known. If it
						// can't be found, audio is released and its formats are cleared, so the
						// track step adds video alone.
						if ((audioEnabled) && (audioCodec != null) && (audioFormat != null))
						{
							audioOutputBuffers = audioCodec.getOutputBuffers();

							boolean audioFormatDetermined = waitForAudioFormat();

							if (!audioFormatDetermined)
							{
								Logger.verbose("Unable to determine audio codec output format.\nDisabling audio for this recording.");

								// If stop throws, audioCodec stays set and stopCodecs deals with
								// it during cleanup.
								try
								{
									audioCodec.stop();
									audioCodec.release();
									audioCodec = null;
								}
								catch (IllegalStateException e)
								{
								}

								audioEnabled = false;
								audioFormat = null;
								audioOutputFormat = null;
							}
						}
					}
				},
				new AudioEncoderThread.Step()
				{
					@Override
					public final void execute()
					{
						// Tracks are added before muxer.start. The audio track exists only when
						// the format step found audioOutputFormat.
						videoTrack = muxer.addTrack(videoOutputFormat);

						if (audioOutputFormat != null)
						{
							audioTrack = muxer.addTrack(audioOutputFormat);
						}

						muxer.start();
					}
				},
				new AudioEncoderThread.Step()
				{
					@Override
					public final void execute()
					{
						// Runs while either stream is still active and no stop has been requested.
						// Each pass polls video once and then audio once, each waiting up to 1000
						// µs.
						while ((((videoRunning) && (videoCodec != null)) || ((audioEnabled) && (audioCodec != null))) && (!stopRequested))
						{
							if (paused)
							{
								// A pause keeps restarting both counts, so time spent paused never
								// reaches the 1000-poll limit.
								videoEmptyCount = 0;
								audioEmptyCount = 0;
							}

							if ((videoRunning) && (videoCodec != null))
							{
								MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
								int bufferId = videoCodec.dequeueOutputBuffer(bufferInfo, 1000L);

								if (bufferId == MediaCodec.INFO_TRY_AGAIN_LATER)
								{
									videoEmptyCount += 1;
									// More than 1000 empty polls in a row, each up to 1000 µs,
									// means about a second or more without video output. Both
									// streams are then ended, and continue lets the loop condition
									// fail.
									if (videoEmptyCount > 1000)
									{
										Logger.error("Video codec empty 1000 times. Assuming end-of-stream.");

										videoRunning = false;
										audioEnabled = false;

										continue;
									}
								}
								else
								{
									videoEmptyCount = 0;
								}

								if (bufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
								{
									// Buffer indexes refer to the new array from now on, so the
									// cached array is refreshed before the next write.
									videoOutputBuffers = videoCodec.getOutputBuffers();
								}
								else
								{
									if (bufferId >= 0)
									{
										// Config buffers were already used in the format step, so
										// they are released without being written.
										if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
										{
											ByteBuffer outBuffer = videoOutputBuffers[bufferId];
											muxer.writeSampleData(videoTrack, outBuffer, bufferInfo);

											// Keeps the maximum, so a later buffer with a smaller
											// presentation time doesn't lower it.
											if (bufferInfo.presentationTimeUs > lastVideoTimestamp)
											{
												lastVideoTimestamp = bufferInfo.presentationTimeUs;
											}
										}
										videoCodec.releaseOutputBuffer(bufferId, false);
									}

									if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
									{
										Logger.verbose("Muxer got end of stream flag for video.");
										videoRunning = false;
									}
								}

							}

							if ((audioEnabled) && (audioCodec != null))
							{
								MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
								int bufferId = audioCodec.dequeueOutputBuffer(bufferInfo, 1000L);

								if (bufferId == MediaCodec.INFO_TRY_AGAIN_LATER)
								{
									audioEmptyCount += 1;
									if (audioEmptyCount > 1000)
									{
										Logger.error("Audio codec empty 1000 times. Assuming end-of-stream.");

										videoRunning = false;
										audioEnabled = false;

										continue;
									}
								}
								else
								{
									audioEmptyCount = 0;
								}

								if (bufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
								{
									audioOutputBuffers = audioCodec.getOutputBuffers();
									// continue skips the end-of-stream check and starts the next
									// pass with video.
									continue;
								}

								if (bufferId >= 0)
								{
									if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
									{
										ByteBuffer outBuffer = audioOutputBuffers[bufferId];
										// Position and limit bound the sample to offset through
										// offset + size. For offset 0 and size 512, bytes 0 to 511
										// are written.
										outBuffer.position(bufferInfo.offset);
										outBuffer.limit(bufferInfo.offset + bufferInfo.size);
										muxer.writeSampleData(audioTrack, outBuffer, bufferInfo);
									}
									audioCodec.releaseOutputBuffer(bufferId, false);
								}

								if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
								{
									Logger.verbose("Muxer got end of stream flag for audio.");
									audioEnabled = false;
								}
							}
						}
					}
				},
				new AudioEncoderThread.Step()
				{
					@Override
					public final void execute()
					{
						stopCodecs();
						closeMuxer();

						session.lastTimestampUs = lastVideoTimestamp;
					}
				}
		};

		session = record;

		videoRunning = true;
		audioEnabled = recordAudio;

		// One count for video, plus one when audio is recorded, so the first step waits for both
		// setters.
		codecsReady = new CountDownLatch(1 + (recordAudio ? 1 : 0));
	}

	/**
	 * Synchronized with setAudioCodec. Each call counts the latch down once, whichever setter
	 * makes it.
	 */
	public final synchronized void setVideoCodec(MediaCodec codec, MediaFormat format, NorratiaThread videoWrapper)
	{
		videoCodec = codec;
		videoFormat = format;
		videoInputThread = videoWrapper;
		codecsReady.countDown();
	}

	public final synchronized void setAudioCodec(MediaCodec codec, MediaFormat format, NorratiaThread audioWrapper)
	{
		audioCodec = codec;
		audioFormat = format;
		audioInputThread = audioWrapper;
		codecsReady.countDown();
	}

	/**
	 * Each step is entered only if no stop was requested, so a step that calls requestStop ends
	 * the sequence. The cleanup after the loop then stops the codecs and closes the muxer.
	 */
	@Override
	public final void process()
	{
		for (int i = 0; (i < steps.length) && (!stopRequested); i++)
		{
			steps[i].execute();
		}

		if (stopRequested)
		{
			stopCodecs();
			closeMuxer();
		}
	}

	/**
	 * Audio counterpart of the video format search, with up to 5000 unpaused polls of 1000 µs
	 * each. It returns true for INFO_OUTPUT_FORMAT_CHANGED or a config buffer. It returns false on
	 * end of stream, on any other output buffer, on a stop request or when the tries run out.
	 */
	private boolean waitForAudioFormat()
	{
		int audioTries = 0;

		while ((audioTries < 5000) && (!stopRequested))
		{
			if (paused)
			{
				continue;
			}

			audioTries++;

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int audioBufferIndex = audioCodec.dequeueOutputBuffer(bufferInfo, 1000L);

			if (audioBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				audioOutputFormat = audioCodec.getOutputFormat();

				return true;
			}

			if (audioBufferIndex >= 0)
			{
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					// As with video, this aliases audioFormat. csd-0 is set from the first 2 bytes
					// of the config buffer.
					audioOutputFormat = audioFormat;
					byte[] csdbuf = new byte[2];
					audioOutputBuffers[audioBufferIndex].get(csdbuf);
					audioOutputBuffers[audioBufferIndex].rewind();

					audioOutputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csdbuf));

					audioCodec.releaseOutputBuffer(audioBufferIndex, false);

					return true;
				}

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					return false;
				}

				Logger.error("Unexpected audio buffer info flags " + bufferInfo.flags);

				return false;
			}

		}

		return false;
	}

	public static void addListener(VideoStatusListener listener)
	{
		listeners.add(listener);
	}

	public static boolean removeListener(VideoStatusListener listener)
	{
		return listeners.remove(listener);
	}

	/**
	 * Joins the input threads before stopping the codecs so that no thread still feeds a released
	 * codec. An input thread that was never set is skipped.
	 */
	private void stopCodecs()
	{
		if (videoInputThread != null)
		{
			try
			{
				videoInputThread.join();
			}
			catch (InterruptedException e)
			{
				Logger.warn("Interrupted while trying to join video codec input thread.");
				e.printStackTrace();
			}
		}

		if (audioInputThread != null)
		{
			try
			{
				audioInputThread.join();
			}
			catch (InterruptedException e)
			{
				Logger.warn("Interrupted while trying to join audio codec input thread.");
				e.printStackTrace();
			}
		}
		audioInputThread = null;
		videoInputThread = null;

		try
		{
			if (videoCodec != null)
			{
				Logger.verbose("Stopping video codec.");
				videoCodec.stop();
				videoCodec.release();
			}

		}
		catch (Throwable t)
		{
			Logger.error("Something unexpected happened while stopping the video codec!");
			t.printStackTrace();
		}
		finally
		{
			// Cleared even when stop or release throws, so the drain loop and later calls see no
			// codec.
			videoCodec = null;
		}

		try
		{
			if (audioCodec != null)
			{
				Logger.verbose("Stopping audio codec.");
				audioCodec.stop();
				audioCodec.release();
			}

		}
		catch (Throwable t)
		{
			Logger.error("Something unexpected happened while stopping the audio codec!");
			t.printStackTrace();
		}
		finally
		{
			audioCodec = null;
		}
	}

	/**
	 * A failed stop or release marks the recording incomplete, and the reference is cleared either
	 * way.
	 */
	private void closeMuxer()
	{
		try
		{
			muxer.stop();
			muxer.release();
		}
		catch (Throwable t)
		{
			Logger.verbose("Unable to stop the muxer, were there no frames?");
			session.complete = false;
		}
		finally
		{
			muxer = null;
		}
	}

	/**
	 * Marks the session incomplete even if the streams had already ended. Clearing the two stream
	 * flags ends the drain loop, and stopRequested ends the format searches and the step sequence.
	 */
	@Override
	public final void requestStop()
	{
		session.complete = false;
		videoRunning = false;
		audioEnabled = false;
		stopRequested = true;
	}
}
