/*
 * Records a clip as separate raw files and muxes them afterwards: encoded H.264 buffers are
 * appended to the video path, and each AAC buffer is wrapped in a 7-byte ADTS header and appended
 * to the audio path. close then hands both files to mp4parser on a background thread to build the
 * MP4 at the output path. onFormatChanged opens the files once and must precede the write methods,
 * and lock serialises setup, video writes and close. Audio is dropped when the recorder has no
 * audio input or its sample rate has no ADTS index.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.norratia.android.Norratia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class Mp4FileWriter extends ClipWriter {
	private BufferedOutputStream videoStream, audioStream;
	
	private boolean started;
	private boolean hasAudio;
	private int sampleRateIndex;
	
	Mp4FileWriter(ClipEncoder recorder) {
		super(recorder);
	}
	
	@Override
	protected final void open() {
		// Don't actually do anything here. We house this in onFormatChanged. 
	}

	@Override
	protected final void onFormatChanged(MediaFormat videoFormat,
			MediaFormat audioFormat) {
		synchronized (lock) {
			if (started) return;
			try {
				
				/* begin video output file setup */
				String videoFilePath = videoPath();

				File outputVideoFile = new File(videoFilePath);
				videoStream = new BufferedOutputStream(new FileOutputStream(
						outputVideoFile));
				/* end video output file setup */

				hasAudio = recorder.audioInput != null;
				
				if (hasAudio) {
					// The switch maps the sample rate to the ADTS sampling-frequency index, from 0
					// for 96000 Hz to 12 for 7350 Hz; any other rate yields -1.
					int sampleRate = recorder.audioRecord.getSampleRate();
					switch (sampleRate) {
					case 7350:
						sampleRateIndex = 12;
						break;
					case 8000:
						sampleRateIndex = 11;
						break;
					case 11025:
						sampleRateIndex = 10;
						break;
					case 12000:
						sampleRateIndex = 9;
						break;
					case 16000:
						sampleRateIndex = 8;
						break;
					case 22050:
						sampleRateIndex = 7;
						break;
					case 24000:
						sampleRateIndex = 6;
						break;
					case 32000:
						sampleRateIndex = 5;
						break;
					case 44100:
						sampleRateIndex = 4;
						break;
					case 48000:
						sampleRateIndex = 3;
						break;
					case 64000:
						sampleRateIndex = 2;
						break;
					case 88200:
						sampleRateIndex = 1;
						break;
					case 96000:
						sampleRateIndex = 0;
						break;
					default:
						sampleRateIndex = -1;
						break;

					}

					if (sampleRateIndex < 0) {
						hasAudio = false;
						Norratia.Logger
								.warn("Unsupported audio frequency. Disabling audio.");
					} else {
						/* begin audio output file setup */
						String audioFilePath = audioPath();

						File outputAudioFile = new File(audioFilePath);
						audioStream = new BufferedOutputStream(
								new FileOutputStream(outputAudioFile));
						/* end audio output file setup */
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			started = true;
		}
	}

	@Override
	protected final void writeVideoSample(ByteBuffer buffer,
			MediaCodec.BufferInfo info) {
		buffer.position(info.offset);
		buffer.limit(info.offset + info.size);

		synchronized (lock) {
			// Every buffer is copied, codec-config ones included, so the parameter sets stay in
			// the raw stream that H264TrackImpl later parses.
			byte[] bytes = new byte[info.size];
			buffer.get(bytes);
			try {
				videoStream.write(bytes, 0, bytes.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	final void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		buffer.position(info.offset);
		buffer.limit(info.offset + info.size);
		if (info.size <= 0)
			return;

		if (hasAudio) {
			try {
				/* Begin ADTS header code: prepends a 7-byte ADTS header
				 * to the raw AAC frame. */
				int frameLength = info.size + 7;
				// The array holds header and payload together, so one write emits a complete ADTS
				// frame of info.size + 7 bytes.
				byte[] adtsHeader = new byte[frameLength];
				int profile = 2;
				int freqIdx = sampleRateIndex;
				int chanCfg = recorder.getChannelCount();
				// 0xFF and the high nibble of the next byte form the 12-bit ADTS sync word.
				adtsHeader[0] = (byte) 0xFF;
				adtsHeader[1] = (byte) 0xF9;
				// Byte 2 packs profile minus one, the sampling-frequency index and the top
				// channel-configuration bit; byte 3 takes the other two channel bits.
				adtsHeader[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
				// The 13-bit frame length is split across three bytes: for info.size 371,
				// frameLength 378 gives 0 in the low bits of byte 3, 47 in byte 4 and (2 << 5) +
				// 0x1F = 0x5F in byte 5.
				adtsHeader[3] = (byte) (((chanCfg & 3) << 6) + (frameLength >> 11));
				adtsHeader[4] = (byte) ((frameLength & 0x7FF) >> 3);
				adtsHeader[5] = (byte) (((frameLength & 7) << 5) + 0x1F);
				adtsHeader[6] = (byte) 0xFC;
				buffer.get(adtsHeader, 7, info.size);
				/* end ADTS header code */

				audioStream.write(adtsHeader, 0, adtsHeader.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void close() {
		synchronized (lock) {
			if (!started)
				return;
			try {
				videoStream.flush();
				videoStream.close();
				if (hasAudio) {
					audioStream.flush();
					audioStream.close();
				}

				// The task runs after close returns, so it captures hasAudio in a final local.
				final boolean muxAudio = hasAudio;
				final Runnable muxTask = new Runnable() {
					@Override
					public final void run() {
						// Timescale of the video track; its frame tick is 1000.
						double ratio = recorder.elapsedSeconds / clip.duration;
						// A ratio of 30 gives a timescale of 30000, and with 1000 ticks per sample
						// each frame lasts 1/30 s; the double is truncated.
						long timescale = (int) (ratio * 1000);

						com.googlecode.mp4parser.authoring.Movie container = new com.googlecode.mp4parser.authoring.Movie();
						try {
							com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl mp4Builder = new com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl(
									new com.googlecode.mp4parser.FileDataSourceImpl(videoPath()),
									"und",
									timescale,
									1000);
							container.addTrack(mp4Builder);
							if (muxAudio) {
								com.googlecode.mp4parser.authoring.tracks.AACTrackImpl audioTrack = new com.googlecode.mp4parser.authoring.tracks.AACTrackImpl(
										new com.googlecode.mp4parser.FileDataSourceImpl(audioPath()));
								container.addTrack(audioTrack);
							}
							// Build the combined file and write it to the
							// output path.
							com.coremedia.iso.boxes.Container muxer = new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(container);
							FileOutputStream muxFileStream = new FileOutputStream(new File(
									outputPath()));
							FileChannel muxChannel = muxFileStream.getChannel();
							muxer.writeContainer(muxChannel);
							muxFileStream.close();

							// The clip is marked ready and finished only after the MP4 has been
							// fully written; any exception while building or writing fails it
							// instead.
							finishOutput();

							clip.ready = true;

							ClipWriter.finish(clip);

						} catch (Exception e) {
							e.printStackTrace();
							ClipWriter.fail(clip);
						}
					}
				};

				// The outer thread lets close return at once while it waits on the mux future, so
				// a slow mux never holds the lock.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Use an executor to run the muxing task, so waiting
						// for it can time out.
						ExecutorService executor = Executors
								.newSingleThreadExecutor();
						Future<?> future = executor.submit(muxTask);

						// Wait as many seconds as the clip lasts, at least 3.
						try {
							// clip.duration is truncated and used as seconds: 12.7 waits 12 s, and
							// 1.5 is raised to 3 s.
							long milliseconds = (long) clip.duration;
							if (milliseconds < 3)
								milliseconds = 3;
							future.get(milliseconds, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							Norratia.Logger
									.error("Muxing task interrupted.");
							e.printStackTrace();
							ClipWriter.fail(clip);
						} catch (ExecutionException e) {
							Norratia.Logger
									.error("Muxing task threw exception.");
							e.printStackTrace();
							ClipWriter.fail(clip);
						} catch (TimeoutException e) {
							Norratia.Logger.error("Muxing task timed out.");
							e.printStackTrace();
							ClipWriter.fail(clip);
						}
					}
				}).start();
			} catch (Exception e) {
				// A failure to flush or close the raw files, or to start the thread, clears the
				// clip flags and reports the clip failed without muxing.
				clip.uploaded = false;
				clip.ready = false;
				e.printStackTrace();
				ClipWriter.fail(clip);

			}

			// started is cleared whether or not the mux succeeds, so a second close returns early.
			started = false;
		}
	}
}
