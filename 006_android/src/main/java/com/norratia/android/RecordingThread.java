package com.norratia.android;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.HandlerThread;
import android.os.Message;
import app.util.NorratiaUtils;
import com.norratia.android.device.DeviceSettings;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.AudioWriter;

/**
 * Worker thread that manages recording and rendering of video frames. Work is posted to it as messages to its
 * handler, and it hands writers and signals to the GL thread through shared monitor objects.
 */
final class RecordingThread extends HandlerThread {
	private LooperHandler handler;
	private Activity activity;
	private VideoSession videoHandoff;
	private Counter viewHandoff;
	private SyncSignal frameHandoff;
	private Video currentVideo;
	private Video lastVideo;
	private VideoWriter videoWriter;
	private AudioSource audioSource;
	private FrameCaptureTarget glRenderer;
	private boolean renderDue = true;
	private boolean isStopping = false;
	private boolean hasRenderedFrame;
	private double lastFrameTime;
	private boolean debugTiming = false;
	private long debugIntervalStart = 0;
	private int frameCounter = 0;
	private int recordingFrameCount = 0;
	private long recordingNanos = 0L;
	private int nonRecordingFrameCount = 0;
	private long nonRecordingNanos = 0L;
	private long lastFrameNanos = 0L;
	private static FmodAudioSource unityHook;
	private static NorratiaAudioSource norratiaAudioSource;
	private static boolean useSyncEncoding = true;

	static {
		// Check whether the UnityPlayer class is available
	    boolean hasUnityPlayer = false;
	    // Looked up by name so the class loads even when the Unity player is absent.
	    String className = "com.unity3d.player.UnityPlayer";
	    Class<?> hasClass;
		try {
			hasClass = Class.forName(className);
			if(hasClass != null)
				hasUnityPlayer = true;
		} catch (ClassNotFoundException e) {
	        hasUnityPlayer = false;
		}
		// If so, set up the UnityHook for audio recording.
		if (hasUnityPlayer) {
			unityHook = new FmodAudioSource();
		} else {
			unityHook = null;
		}
		// If the UnityHook was created successfully, load the native
		// audio library.
		if (unityHook != null) {
			try {
				// The native audio library is loaded only when the Unity hook exists; any load
				// failure clears the hook, so no code later uses it.
				Norratia.Logger.verbose("Loading libkamcordaudio.so...");
				System.loadLibrary("kamcordaudio");
				Norratia.Logger.verbose("...done loading libkamcordaudio.so.");
			} catch (Exception e) {
				Norratia.Logger.error("Loading libkamcordaudio.so failed.");
				e.printStackTrace();
				unityHook = null;
			} catch (UnsatisfiedLinkError e) {
				Norratia.Logger.error("Linker error!");
				e.printStackTrace();
				unityHook = null;
			}
		}
	}
	
	RecordingThread(Activity act) {
		super("norratia-worker");
		this.activity = act;
		videoHandoff = new VideoSession();
		viewHandoff = new Counter();
		frameHandoff = new SyncSignal();
	}

	final void setActivity(Activity act) {
		if(activity != null)
			Norratia.Logger.warn("Activity set with activity already non-null.");
		activity = act;
	}

    public synchronized final void startMessageHandler() {
        handler = new LooperHandler(getLooper(), this);
    }

	/**
	 * Posts a frame message to the worker handler.
	 */
	final void postFrameMessage() {
        // Message codes: 1 frame, 2 start, 3 stop, 4 capture, 5 show view, 6 reset. All post
        // methods require startMessageHandler to have run first, or handler is null.
        handler.sendMessage(Message.obtain(handler, 1));
	}
	
	final void postCaptureMessage() {
		handler.sendMessage(Message.obtain(handler, 4));
	}

	/**
	 * Posts a start-recording message to the worker handler.
	 */
	final void postStartMessage() {
        handler.sendMessage(Message.obtain(handler, 2));
	}

	/**
	 * Posts a stop-recording message to the worker handler.
	 */
	final void postStopMessage() {
        handler.sendMessage(Message.obtain(handler, 3));
	}

	/**
	 * Posts a show-view message to the worker handler.
	 */
	final void postShowViewMessage() {
        handler.sendMessage(Message.obtain(handler, 5));
	}

	final void postResetMessage() {
		handler.sendMessage(Message.obtain(handler, 6));
	}

	/**
	 * Sets the AudioSource for this video
	 *
	 * @param src
	 *            AudioSource to use for recording audio
	 */
	final void setAudioSource(AudioSource src) {
		if (audioSource != null)
			Norratia.Logger.verbose("Attempt to add more than one audio source.  Replacing old one.");
		audioSource = src;
	}

	/**
	 * Starts a new recording. If no recording is in progress, waits for the GL thread to hand over a restarted
	 * writer and creates a new Video object for it.
	 */
	final void startRecording() {
		if (Norratia.fatalError()) {
			return;
		}
		NorratiaAnalytics.sharedInstance().track("startRecording", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
		Norratia.Logger.verbose("startRecording called.");
		// There was no previous recording
		if (currentVideo == null) {
			// Blocks the worker until processFrame on the GL thread sees enabled, restarts the
			// writer and notifies. If no frame is processed, this wait never returns.
			synchronized (videoHandoff) {
				videoHandoff.enabled = true;
				try {
					videoHandoff.wait();
					Norratia.Logger.verbose("Creating new Video object.");
					videoWriter = videoHandoff.writer;
					if (videoWriter.videoCodec != null) {
						// The writer and listener are taken out of the handoff so the next start
						// gets fresh ones.
						videoHandoff.writer = null;
						currentVideo = new Video(videoWriter);
						currentVideo.setListener(videoHandoff.listener);
						videoHandoff.listener = null;
						videoWriter.start();
						if (currentVideo == null) {
							Norratia.Logger.verbose("Video object null.");
						} else {
							Norratia.Logger.verbose("Video object created.");
						}
					} else {
						// A missing video codec shuts Norratia down and leaves currentVideo null.
						Norratia.fatalError("Video codec failed to init");
						Norratia.Logger.verbose("No video codec, worker shutting down before start recording.");
						return;
					}
				} catch (InterruptedException e) {
					Norratia.Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted.");
					e.printStackTrace();
				}
			}
		}
		Norratia.Logger.verbose("...done starting recording.");
	}

	/**
	 * Stops the writer if it is writing and hands the current video to Norratia.
	 */
	final void stopRecording(boolean track) {
		if (Norratia.fatalError()) {
			return;
		}
		Norratia.Logger.verbose("stopRecording called.");
		// Only a writer that is still writing is stopped; the video is then published and kept as
		// lastVideo for showView.
		if (videoWriter != null && videoWriter.isRunning()) {
			videoWriter.stop(true);
		}

        if (currentVideo != null) {
			lastVideo = currentVideo;
            currentVideo = null;
        }
	}

	final void pauseRecording() {
		if (Norratia.fatalError()) {
			return;
		}
		if (currentVideo != null) {
			videoWriter.pause();
		}
	}

	final void resumeRecording() {
		if (Norratia.fatalError()) {
			return;
		}
		if (currentVideo != null) {
			videoWriter.resume();
		}
	}

	/**
	 * Called when the consuming process calls showView. If the last recording is complete, it is passed to the view
	 * for playback; otherwise a dialog is shown.
	 */
	final void showView() {
		if (Norratia.fatalError()) {
			return;
		}
		Video viewVideo = lastVideo;
		Norratia.notifyViewDidAppear();
		// Handshake with the GL thread: 1 = requested, renderFrame sets 2, processFrame resets it
		// to 0 and notifies. The worker blocks until both have run.
		synchronized (viewHandoff) {
			viewHandoff.count = 1;
			try {
				viewHandoff.wait();
			} catch (InterruptedException e) {
				Norratia.Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted during showView.");
				Norratia.notifyViewDidDisappear();
				e.printStackTrace();
			}
		}
		// A complete last video plays only when the writer is no longer writing; otherwise a
		// dialog explains that no complete video exists.
		if (viewVideo != null && viewVideo.processingFinished && !videoWriter.isRunning()) {
			Intent intent = new Intent(activity, NorratiaActivity.class);
			intent.putExtra("mode", 0);
			activity.startActivity(intent);
		} else {
			Norratia.notifyViewDidDisappear();
			String message = activity.getString(NorratiaUtils.getResourceId("string", "norratiaNoCompleteVideoAvailable"));
			ErrorDialogFragment ncav = new ErrorDialogFragment(message);
			ncav.show(activity.getFragmentManager(), message);
		}
	}

	final void showEditor() {
		if (Norratia.fatalError()) {
			return;
		}
		Intent intent = new Intent(activity, NorratiaActivity.class);
		intent.putExtra("mode", 1);
		activity.startActivity(intent);
	}
	
	/**
	 * Processes one frame on the worker thread: updates debug timing, stops the recording when the renderer asks
	 * for it, answers pending handoffs and restarts the writer when a new recording was requested.
	 * 
	 * @param status
	 *            Listener for asynchronous creation of a new recording
	 * @return boolean to indicate whether processing worked
	 */
	final boolean processFrame(VideoStatusListenerBase status) {
		if (debugTiming) {
			long nanos = System.nanoTime();
			if (lastFrameNanos != 0L) {
				if (Norratia.isRecording()) {
					recordingNanos += nanos - lastFrameNanos;
					recordingFrameCount++;
				} else {
					nonRecordingNanos += nanos - lastFrameNanos;
					nonRecordingFrameCount++;
				}
			}
			lastFrameNanos = nanos;

			frameCounter++;
			// Stats print once every 200 frames, when the counter reaches 199.
			frameCounter %= 200;
			if (frameCounter == 199) {
				// The divisor 2E08 converts nanoseconds to seconds and also divides by 200, giving
				// the mean seconds per frame over the interval.
				double intervalSeconds = (nanos - debugIntervalStart) / 2E08;
				// A count of zero makes this floating division return NaN or infinity rather than
				// throw.
				double nonRecordingFrameMillis = nonRecordingNanos / (nonRecordingFrameCount * 1E06);
				double recordingFrameMillis = recordingNanos / (recordingFrameCount * 1E06);
				double penalty = recordingFrameMillis - nonRecordingFrameMillis;
				System.out.printf("interval: %.3f  sans-rec: %.3f with-rec: %.3f  penalty: %.3f\n", intervalSeconds,
						nonRecordingFrameMillis, recordingFrameMillis, penalty);
				debugIntervalStart = nanos;
			}
		}

		Dimensions frameTime = FrameCaptureTarget.getSurfaceSize();
		if (getGlRenderer().updateSize(frameTime)) {
			NorratiaAnalytics.sharedInstance().track("AppLaunched", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
			Norratia.stopRecording();
		}

		synchronized (viewHandoff) {
			if (viewHandoff.count == 2) {
				viewHandoff.count = 0;
				viewHandoff.notify();
			}
		}
		// If startRecording is waiting for a writer, restart it and hand it over.
		synchronized (videoHandoff) {
			if (videoHandoff.enabled) {
				getGlRenderer().reset();
				Norratia.Logger.verbose("Restarting writer...");
				if (videoWriter == null) {
					videoWriter = new VideoWriter();
				}
				GlShaderRenderer surface = getGlRenderer().renderer;
				EncoderTimer frameSource;
				if (DeviceSettings.getInstance().useMultiBuffer()) {
					if (useSyncEncoding) {
						frameSource = new SyncCodecInput(surface, frameHandoff);
					} else {
						frameSource = new AsyncCodecInput(surface, frameHandoff);
					}
				} else if (useSyncEncoding) {
					frameSource = new BufferCodecEncoder(surface);
				} else {
					frameSource = new SurfaceCodecEncoder(surface);
				}
				// The frame source follows the renderer choice: buffered sources share
				// frameHandoff with renderFrame, and sync or async follows useSyncEncoding.
				videoWriter.restart(frameSource, frameTime, new AudioWriter(), audioSource);
				if (videoWriter.videoCodec == null) {
					Norratia.fatalError("No video codec available.");
				}
				if (audioSource != null && videoWriter.videoCodec != null && videoWriter.audioCodec == null) {
					Norratia.Logger.warn("Norratia: No audio codec available.  Attempting to proceed with video only.");
				}
				Norratia.Logger.verbose("...done restarting writer.");
				// enabled is cleared before the notify, so a wake-up in startRecording always sees
				// the writer set.
				videoHandoff.enabled = false;
				videoHandoff.writer = videoWriter;
				videoHandoff.listener = status;
				videoHandoff.notify();
			}
		}
		if (videoWriter != null) {
			hasRenderedFrame = videoWriter.isRunning();
		}
		if (renderDue) {
			if (hasRenderedFrame) {
				getGlRenderer().prepare();
			}
		}
		return true;
	}

	/**
	 * Called for each rendered frame. Answers pending handoffs, feeds the writer and captures the frame when a new
	 * frame is due.
	 */
	final void renderFrame() {
		long nowNs = System.nanoTime();
		double now = nowNs * 1e-9;

		synchronized (viewHandoff) {
			if (viewHandoff.count == 1) {
				viewHandoff.count = 2;
			}
		}

		// Fall back to the Unity audio hook when no audio source was set
		if (audioSource == null && unityHook != null) {
			// Unity audio is used only if no explicit source was set before the first rendered
			// frame.
			this.setAudioSource(unityHook);
		}
		if (videoWriter != null) {
			videoWriter.update(nowNs);
		}

		if (renderDue) {
			if (hasRenderedFrame) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				getGlRenderer().drawFrame();
				// lastFrameTime moves only when a frame is actually written, so a failed write
				// keeps renderDue true next frame.
				if (videoWriter.writeFrame(getGlRenderer(), nowNs)) {
					lastFrameTime = now;
				}
			}
		}

		// At about 26.67 ms, captures are limited to roughly 37.5 frames per second.
		if ((now - lastFrameTime) > 0.02667) {
			renderDue = true;
		} else {
			renderDue = false;
		}

		synchronized (frameHandoff) {
			// Wakes a buffered frame source waiting for this frame to finish.
			if (frameHandoff.signaled) {
				frameHandoff.signaled = false;
				frameHandoff.notify();
			}
		}
	}

	/**
	 * Deletes the framebuffers held by the GL renderer.
	 */
	final void deleteFramebuffers() {
		if (glRenderer != null) {
			Norratia.Logger.verbose("Deleting framebuffers.");
			glRenderer.end();
		} else {
			Norratia.Logger.error("Attempt to delete framebuffers with no openGL object.");
		}
	}

	private FrameCaptureTarget getGlRenderer() {
		if (glRenderer == null) {
			if (DeviceSettings.getInstance().useMultiBuffer()) {
				// Sync encoding double-buffers with 2 frames; async encoding uses 1.
				int numBufferedFrames = 1;
				if (useSyncEncoding) {
					numBufferedFrames = 2;
				}
				glRenderer = new BufferedGlRenderer(numBufferedFrames);
			} else {
				glRenderer = new DirectGlRenderer();
			}
		}
		return glRenderer;
	}

	final void initAudioSource(int sampleRate, int numChannels) {
		// The static source is created once, so later sample rates or channel counts are ignored.
		if (norratiaAudioSource == null) {
			norratiaAudioSource = new NorratiaAudioSource(sampleRate, numChannels);
		}
		this.setAudioSource(norratiaAudioSource);
	}

	final static void writeAudioData(float[] data, int length) {
		if (norratiaAudioSource == null) {
			Norratia.Logger.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
			return;
		}
		NorratiaAudioSource.writeAudioData(data, length);
	}

	final void setDebugTiming(boolean enabled) {
		debugTiming = enabled;
	}
}
