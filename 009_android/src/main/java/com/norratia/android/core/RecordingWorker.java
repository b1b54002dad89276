/*
 * Runs a looper thread that starts, stops, pauses and resumes the recording threads and opens
 * NorratiaActivity, while the GL thread calls runFrame before and finishFrame after each frame.
 * The send methods post codes that WorkerHandler turns back into calls on this thread. The two
 * threads meet through shared locks: gpuLock carries screenshot requests, screenshotLock steps
 * through states 0, 1, 2 so showUi can wait a frame, pauseLock can hold the GL thread, and
 * audioBuffer is notified each frame.
 */
package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;

import app.video.local.cache.VideoCache;

import com.norratia.android.AudioSource;
import com.norratia.android.BufferedAudioSource;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.InvalidVideoDialogFragment;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.SafeHandler;
import com.norratia.android.SafeHandlerThread;
import com.norratia.android.ThreadErrorHandler;
import com.norratia.android.config.DeviceConfig;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Worker thread that starts, stops, pauses and resumes the recording threads,
 * shows the Norratia UI and coordinates with the GL thread once per frame.
 */
public final class RecordingWorker extends SafeHandlerThread {
	/**
	 * Used to start NorratiaActivity and show the invalid-video dialog; showUi expects it to be
	 * set first.
	 */
	private Activity activity;

	/**
	 * Shared by all instances; set by loadAudioSource and left null when the player class is
	 * missing or the native library fails to load.
	 */
	private static FmodAudioSource fmodAudioSource;

	/**
	 * Guards the one-time NorratiaNative.initDefaultFramebuffer call in startRecording.
	 */
	private boolean framebuffersReady = false;

	private SwapChain frameBuffer = new SwapChain();

	// Hands a screenshot taken on the GL thread to the waiting caller.
	private TextureBitmap gpuLock = new TextureBitmap();

	/**
	 * Handed to the Clock; finishFrame blocks the GL thread on it while its enabled flag is set.
	 */
	private Flag pauseLock = new Flag();

	/**
	 * Notified by runFrame every frame and given the ring's current index by finishFrame after
	 * each draw.
	 */
	private IndexHolder audioBuffer = new IndexHolder();

	// Lets showUi wait until the GL thread has gone through a frame.
	private FrameSignal screenshotLock = new FrameSignal();

	/**
	 * Static, so it is created once with the channels and frequency of the first setSampleConfig
	 * call.
	 */
	private static BufferedAudioSource sampleConfig = null;

	private Clock encoderThread;

	/**
	 * Latest surface size, refreshed by runFrame each frame and used to size the framebuffers; the
	 * Clock gets the value held when recording starts.
	 */
	private Size eglFrame = null;

	/**
	 * Written on the worker thread and read on the GL thread in runFrame.
	 */
	private volatile boolean recording;

	/**
	 * Set in runFrame after advancing the ring and cleared in finishFrame after drawing, so each
	 * draw pairs with one advance in the same frame.
	 */
	private volatile boolean framebuffersPending;

	private AudioEncoder audioThread;
	private MuxerThread videoThread;

	private VoiceOverlayThread muxThread;
	private AudioSource audioSource;

	/**
	 * The timing totals below change only while frameTimingEnabled is set and are never reset, so
	 * each report averages all frames since timing began.
	 */
	private boolean frameTimingEnabled = false;
	private long lastReportNanos = 0;
	private int frameCounter = 0;
	private int recordedFrameCount = 0;
	private long recordedFrameTime = 0;
	private int idleFrameCount = 0;
	private long idleFrameTime = 0;
	private long lastFrameNanos = 0;

	public static volatile boolean unityDetected = false;

	/**
	 * Created lazily by getOpenGlObject; reach it through that accessor.
	 */
	private TextureRing openGlObject;

	/**
	 * Acts only when audio loading is enabled in DeviceConfig: an FmodAudioSource is made if the
	 * player class is on the classpath and automatic audio recording is on, and kept only if the
	 * native audio library then loads.
	 */
	public static void loadAudioSource() {
		if (DeviceConfig.getInstance().isAudioLoadingEnabled()) {
			try {
				try {
					String cname = "com.unity3d.player.UnityPlayer";
					Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
					if (unityPlayerClass != null && Norratia.getAutomaticAudioRecording()) {
						fmodAudioSource = new FmodAudioSource();
					}
				} catch (ClassNotFoundException e) {
					fmodAudioSource = null;
				}

				if (fmodAudioSource != null) {
					try {
						Norratia.Logger.info("Loading libkamcordaudio.so...");
						// Both an Exception and an UnsatisfiedLinkError (an Error, so caught
						// separately) clear the source, leaving audio unset.
						System.loadLibrary("kamcordaudio");
						Norratia.Logger.info("...done loading libkamcordaudio.so.");
					} catch (Exception e1) {
						Norratia.Logger.error("Loading libkamcordaudio.so failed.");
						e1.printStackTrace();
						fmodAudioSource = null;
					} catch (UnsatisfiedLinkError e2) {
						Norratia.Logger.error("Linker error!");
						e2.printStackTrace();
						fmodAudioSource = null;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Norratia.fatalError("Unexpected error in worker thread. Source: 1");
			}
		}
		// Registers the source with Norratia only when one survived the checks above.
		if (fmodAudioSource != null) {
			Norratia.setAudioSource(fmodAudioSource);
		}
	}

	/**
	 * Asks the GL thread for a screenshot of the next frame and waits for it.
	 */
	public final Bitmap takeScreenshot() {
		// Blocks with no timeout until finishFrame captures a frame on the GL thread, so it must
		// not be called from the GL thread itself; an interrupt returns null.
		Bitmap bitmap = null;
		synchronized (gpuLock) {
			// 1 is the request flag; finishFrame resets it to 0, stores the bitmap and notifies,
			// and wait() releases the monitor so the GL thread can take it.
			gpuLock.textureId = 1;
			try {
				gpuLock.wait();
				bitmap = gpuLock.bitmap;
				// Cleared so a bitmap is handed over only once.
				gpuLock.bitmap = null;
			} catch (InterruptedException e) {
				Norratia.Logger.info("Communication with GPU thread interrupted during screenshot.");
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public RecordingWorker() {
		super("norratia-worker");
		setUncaughtExceptionHandler(new ThreadErrorHandler());
	}

	@Override
	protected final SafeHandler createHandler() {
		return new WorkerHandler(getLooper(), this);
	}

	public final void setActivity(Activity act) {
		try {
			if (activity != null) {
				Norratia.Logger.warn("Activity set with activity already non-null.");
			}
			activity = act;
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 2");
		}
	}

	public final void sendStartRecording() {
		// Codes must match WorkerHandler.processMessage: 1 start, 2 pause, 3 resume, 4 stop, 5 and
		// 6 the two UI modes.
		handler.sendMessage(Message.obtain(handler, 1));
	}

	public final void sendStopRecording() {
		handler.sendMessage(Message.obtain(handler, 4));
	}

	public final void sendPauseRecording() {
		handler.sendMessage(Message.obtain(handler, 2));
	}

	public final void sendResumeRecording() {
		handler.sendMessage(Message.obtain(handler, 3));
	}

	/**
	 * Shows the UI in mode 0, which needs a completed video.
	 */
	public final void sendShowEditorUi() {
		handler.sendMessage(Message.obtain(handler, 5));
	}

	/**
	 * Shows the UI in mode 1.
	 */
	public final void sendShowShareUi() {
		handler.sendMessage(Message.obtain(handler, 6));
	}

	public final void setAudioSource(AudioSource source) {
		try {
			// Only one source is kept; a second call replaces the first and logs it.
			if (audioSource != null) {
				Norratia.Logger.info("Attempt to add more than one audio source.  Replacing old one.");
			}
			audioSource = source;
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 5");
		}
	}

	final void startRecording() {
		// After a fatal error, start, stop, pause and resume all return without acting.
		if (Norratia.fatalError()) {
			return;
		}
		Norratia.Logger.info("Received startRecording...");

		if (!framebuffersReady) {
			NorratiaNative.initDefaultFramebuffer();
			framebuffersReady = true;
		}

		// Any thread from a previous run still alive blocks a new start; the call only logs a
		// warning and changes no state.
		if ((videoThread != null && videoThread.isAlive()) || (encoderThread != null && encoderThread.isAlive())
				|| (audioThread != null && audioThread.isAlive()) || (muxThread != null && muxThread.isAlive())) {
			Norratia.Logger.warn("Norratia.startRecording() called, but Norratia is still recording!");
		} else {
			recording = true;

			// Create a new Norratia recording
			final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			// Current time in milliseconds, truncated to an int.
			int seed = (int) ((new Date()).getTime());
			Random random = new Random(seed);
			int randomLength = letters.length();
			String folderName = "";
			for (int idx = 0; idx < 16; idx++) {
				// nextInt can be negative, so % can give a negative pick; adding the length and
				// taking % again maps it into 0..61, e.g. -5 becomes 57.
				int pick = random.nextInt() % randomLength;
				pick = (pick + randomLength) % randomLength;
				folderName = folderName + letters.substring(pick, pick + 1);
			}
			// The folder goes under the cache's video directory, and its RecordingInfo becomes the
			// current video and is added to the cache before any thread starts.
			String folderPath = new StringBuilder()
					.append(VideoCache.getVideoDirectory()).append("/")
					.append(folderName).toString();
			File kvFolder = new File(folderPath);
			kvFolder.mkdir();

			RecordingInfo kvi = new RecordingInfo(folderName, folderPath);
			Norratia.setCurrentVideo(kvi);
			VideoCache.addVideo(kvi);

			// Audio is recorded only if an audio source was set; voice overlay needs both the
			// global switch and the saved preference, which defaults to false.
			final boolean sound = audioSource != null;
			final boolean voiceOverEnabled = Norratia.voiceOverlayEnabled()
					&& Norratia.getSharedPreferences().getBoolean(
							"voice_overlay_enabled",
							false);

			int threadCount = 1; // the video thread is always counted
			if (sound) {
				threadCount += 1;
			}
			if (voiceOverEnabled) {
				threadCount += 1;
			}

			// The count equals the threads handed this latch: the Clock, plus the AudioEncoder and
			// VoiceOverlayThread when they are made.
			final CountDownLatch signal = new CountDownLatch(threadCount);

			// Started first because the Clock and AudioEncoder are given it at construction.
			videoThread = new MuxerThread(kvi, sound);
			videoThread.start();

			// The Clock shares frameBuffer, audioBuffer and pauseLock with this class and gets
			// eglFrame as it stands now.
			encoderThread = new Clock(frameBuffer, videoThread, eglFrame, audioBuffer, pauseLock, signal);
			encoderThread.start();

			if (sound) {
				audioThread = new AudioEncoder(videoThread, encoderThread, audioSource, signal);
				audioThread.start();
			}

			if (voiceOverEnabled) {
				// The voice thread gets its own SampleBuffer sized 1024 * 64 = 65,536.
				muxThread = new VoiceOverlayThread(kvi, encoderThread, new SampleBuffer(1024 * 64), signal);
				muxThread.start();
			}
		}
		Norratia.Logger.info("... Done starting recording.");
	}

	final void stopRecording() {
		if (Norratia.fatalError()) {
			return;
		}
		Norratia.Logger.info("Received stopRecording...");

		// The Clock, audio and voice threads are told to stop through their running flags before
		// any join; the MuxerThread gets no flag, and all are joined, so this thread blocks until
		// each has ended.
		if (encoderThread != null) {
			encoderThread.running = false;
		}
		if (audioThread != null) {
			audioThread.running = false;
		}
		if (muxThread != null) {
			muxThread.running = false;
		}
		try {
			if (videoThread != null) {
				videoThread.join();
				videoThread = null;
			}
			if (encoderThread != null) {
				encoderThread.join();
				encoderThread = null;
			}
			if (audioThread != null) {
				audioThread.join();
				audioThread = null;
			}
			if (muxThread != null) {
				muxThread.join();
				muxThread = null;
			}
			// Skipped when a join is interrupted; then the later thread fields stay set, yet
			// recording is still marked false below.
			Norratia.setLastVideo(Norratia.getCurrentVideo());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		recording = false;
		Norratia.Logger.info("... Done stopping recording.");
	}

	final void pauseRecording() {
		if (Norratia.fatalError()) {
			return;
		}
		Norratia.Logger.info("Pausing recording...");
		// Pause reaches each thread through its own field: the Clock through pauseControl, audio
		// by throttling, voice by its paused flag, and the MuxerThread through resetCounters.
		if (encoderThread != null) {
			encoderThread.pauseControl.pause();
		}
		if (audioThread != null) {
			audioThread.throttled = true;
		}
		if (muxThread != null) {
			muxThread.paused = true;
		}

		if (videoThread != null) {
			videoThread.resetCounters = true;
		}
	}

	final void resumeRecording() {
		if (Norratia.fatalError()) {
			return;
		}
		Norratia.Logger.info("Resuming recording...");
		// Reverses pauseRecording, clearing the MuxerThread flag before the Clock resumes.
		if (videoThread != null) {
			videoThread.resetCounters = false;
		}
		if (encoderThread != null) {
			encoderThread.pauseControl.resume();
		}
		if (audioThread != null) {
			audioThread.throttled = false;
		}
		if (muxThread != null) {
			muxThread.paused = false;
		}
	}

	final void showUi(int index) {
		Norratia.Logger.info("received showUI message...");
		// Mode 1 is still tried after a fatal error; mode 0 is refused and listeners are told the
		// view did not appear.
		if (Norratia.fatalError() && index != 1) {
			Norratia.Logger.info("Not showing UI because of fatal error.");
			Norratia.notifyViewDidNotAppear(true);
			return;
		}
		RecordingInfo kvi = null;
		kvi = Norratia.getVideoToShare();
		// Mode 0 needs a completed video and no recording thread still running.
		if (index == 0) {
			if (kvi == null || !kvi.complete
					|| (videoThread != null && videoThread.isAlive()) || (encoderThread != null && encoderThread.isAlive())
					|| (audioThread != null && audioThread.isAlive()) || (muxThread != null && muxThread.isAlive())) {
				Norratia.Logger.info("Not showing share UI because the video isn't complete!");
				Norratia.notifyViewDidNotAppear(true);
				// The warning dialog is optional; an IllegalStateException from showing it after
				// instance state is saved is logged, not thrown.
				if (Norratia.videoIncompleteWarningEnabled()) {
					DialogFragment frag = new InvalidVideoDialogFragment();
					try {
						frag.show(activity.getFragmentManager(), "InvalidVideoDialogFragment");
					} catch (IllegalStateException e) {
						Norratia.Logger.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
						e.printStackTrace();
					}
				}
				return;
			}
		}
		// Mode 0 needs Norratia enabled and mode 1 needs force-show in DeviceConfig; otherwise
		// listeners get notifyViewDidNotAppear, e.g. mode 1 with force-show off is refused even
		// with no fatal error.
		if ((index == 0 && Norratia.isEnabled())
				|| (index == 1 && DeviceConfig.getInstance().isForceShowViewEnabled())) {
			Norratia.notifyViewDidAppear();
			// Waits for the GL thread to finish one frame after this request; when Norratia is
			// disabled the wait is capped at 100 ms.
			synchronized (screenshotLock) {
				screenshotLock.state = 1; // the GL thread moves this on to 2 and then back to 0
				try {
					if (!Norratia.isEnabled()) {
						screenshotLock.wait(100);
					} else {
						// Returns only after runFrame sees state 2 and notifies, that is at the
						// start of the frame after the one finishFrame marked.
						screenshotLock.wait();
					}
				} catch (InterruptedException e) {
					Norratia.Logger.info("Norratia-worker-thread communication with GPU thread interrupted during showView.");
					e.printStackTrace();
				}
			}
			// Both cases open NorratiaActivity with the mode passed as the "mode" extra.
			switch (index) {
			case 0:
				Intent intent = new Intent(activity, NorratiaActivity.class);
				intent.putExtra("mode", 0);
				activity.startActivity(intent);
				break;
			case 1:
				intent = new Intent(activity, NorratiaActivity.class);
				intent.putExtra("mode", 1);
				activity.startActivity(intent);
				break;
			}
		} else {
			Norratia.notifyViewDidNotAppear(true);
		}
	}

	/**
	 * Runs on the GL thread before a frame: reads the current surface size,
	 * records frame timing when enabled, and prepares the framebuffers.
	 */
	public final boolean runFrame() {
		try {
			// Reading the size every frame lets ensureFramebuffers notice surface changes.
			eglFrame = GlStateHelper.getBackendState();

			synchronized (audioBuffer) {
				// Wakes every thread waiting on audioBuffer once per frame.
				audioBuffer.notifyAll();
			}

			try {
				if (frameTimingEnabled) {
					long time = System.nanoTime();
					// The first timed frame only sets lastFrameNanos, since there is no earlier
					// frame to measure from.
					if (lastFrameNanos != 0) {
						if (Norratia.isRecording()) {
							recordedFrameTime += time - lastFrameNanos;
							recordedFrameCount++;
						} else {
							idleFrameTime += time - lastFrameNanos;
							idleFrameCount++;
						}
					}
					lastFrameNanos = time;

					frameCounter++;
					// frameCounter cycles through 0..199 and a report is logged each time it
					// reaches 199, once every 200 frames.
					frameCounter %= 200;
					if (frameCounter == 199) {
						// Nanoseconds over 200 frames divided by 2e8 gives average milliseconds
						// per frame; e.g. 3.2e9 ns gives 16.0.
						double dt = (time - lastReportNanos) / 200000000.0;

						// Milliseconds per frame; the divisor is a double, so with no frames
						// counted this gives NaN instead of throwing.
						double avgIdle = idleFrameTime / (idleFrameCount * 1000000.0);
						double avgRecording = recordedFrameTime / (recordedFrameCount * 1000000.0);
						double deltaRecording = avgRecording - avgIdle;
						String msg = "interval: " + dt
								+ " sans-rec: " + avgIdle
								+ " with-rec: " + avgRecording
								+ " penalty: " + deltaRecording
								+ "\n";
						Norratia.Logger.info(msg);

						lastReportNanos = time;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Norratia.fatalError("Unexpected error in worker thread. Source: 9");
			}

			// Completes the showUi handshake: state 2 means a frame has finished since the
			// request, so it is reset to 0 and the waiting worker woken.
			synchronized (screenshotLock) {
				if (screenshotLock.state == 2) {
					screenshotLock.state = 0;
					screenshotLock.notify();
				}
			}

			// While recording, framebuffers are checked and the ring advanced every frame, and
			// finishFrame is told to draw; otherwise they are still allocated ahead of time unless
			// delayed allocation is set.
			if (recording) {
				ensureFramebuffers();
				getOpenGlObject().advance();
				framebuffersPending = true;
			} else if (!Norratia.getDelayAllocation()) {
				ensureFramebuffers();
			}
			// False only when an exception was caught here and reported as fatal.
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 7");
			return false;
		}
	}

	/**
	 * Runs on the GL thread after a frame: serves pending screenshot and
	 * showView requests and draws the recorded frame.
	 */
	public final void finishFrame() {
		try {
			// Moves a pending showUi request from 1 to 2; the next runFrame releases it, so the
			// worker waits a whole frame.
			synchronized (screenshotLock) {
				if (screenshotLock.state == 1) {
					screenshotLock.state = 2;
				}
			}

			synchronized (gpuLock) {
				// The capture runs here on the GL thread, after the frame is drawn, and then
				// takeScreenshot is woken.
				if (gpuLock.textureId == 1) {
					gpuLock.textureId = 0;
					gpuLock.bitmap = GlStateHelper.captureScreenshot();
					gpuLock.notify();
				}
			}

			if (framebuffersPending) {
				getOpenGlObject().draw();
				// Publishes the ring's current index to audioBuffer after the draw.
				audioBuffer.index = getOpenGlObject().current.index;
				framebuffersPending = false;
			}

			synchronized (pauseLock) {
				// While pausing is enabled, wakes one waiter on pauseLock and then blocks the GL
				// thread until it is notified in turn.
				if (pauseLock.enabled) {
					pauseLock.notify();
					pauseLock.wait();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 10");
		}
	}

	/**
	 * Initializes GL texture framebuffers when the texture ring reports a change
	 * for the current surface size.
	 */
	private Size ensureFramebuffers() {
		try {
			// checkState returns 0 when nothing needs doing; any other value is a reason code that
			// triggers a rebuild in a derived context.
			int reason = 0;
			TextureRing ring = getOpenGlObject();
			if ((reason = ring.checkState(eglFrame)) != 0) {
				Norratia.Logger.info("Initializing framebuffers with reason: " + reason);
				unityDetected = true;
				NorratiaNative.initDerivedContext();
				ring.setup(eglFrame, reason);

				// Recording is stopped whenever bit 0 of the reason is clear: e.g. reason 2 stops
				// it, reasons 1 and 3 do not.
				if ((reason & 1) == 0) {
					Norratia.stopRecording();
				}
			}
			return eglFrame;
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 11");
			// A null return means an exception was caught and reported as fatal.
			return null;
		}
	}

	/**
	 * Deletes all GL resources that were created since the last framebuffer initialization
	 */
	public final void deleteFramebuffers() {
		try {
			if (openGlObject != null) {
				Norratia.Logger.info("Deleting framebuffers.");
				// The ring object itself is kept, so getOpenGlObject returns the same instance
				// afterwards.
				openGlObject.destroy();
			} else {
				Norratia.Logger.error("Attempt to delete framebuffers with no openGL object.");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 12");
		}
	}

	private TextureRing getOpenGlObject() {
		try {
			if (openGlObject == null) {
				DeviceConfig.getInstance();
				// Created once and reused for the life of this worker.
				openGlObject = new TextureRing(3);
			}
			return openGlObject;
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 13");
			return null;
		}
	}

	/**
	 * Creates the audio source fed by writeAudioData, once, and sets it as the audio source.
	 */
	public final void setSampleConfig(int channels, int frequency) {
		try {
			if (sampleConfig == null) {
				sampleConfig = new BufferedAudioSource(channels, frequency);
			}

			// Runs on every call, so the same buffered source is registered again, replacing any
			// other source.
			setAudioSource(sampleConfig);
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 14");
		}
	}

	/**
	 * Writes a block of audio data.
	 *
	 * @param samples Audio samples to write.
	 */
	public static void writeAudioData(float[] samples, int length) {
		try {

			// Data is dropped with an error log until setSampleConfig has created the buffered
			// source; length is passed through unchanged.
			if (sampleConfig == null) {
				Norratia.Logger
						.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
				return;
			}
			BufferedAudioSource.writeAudioData(samples, length);
		} catch (Throwable t) {
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 15");
		}
	}

	/**
	 * Enables logging of frame timing with and without recording.
	 */
	public final void setFrameTimingEnabled(boolean enabled) {
		// Read by runFrame on the GL thread each frame.
		this.frameTimingEnabled = enabled;
	}
}
