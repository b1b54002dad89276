/*
 * Runs a worker thread that coordinates video recording with the thread that calls updateFrame and
 * processFrame once per frame. Client calls either post message codes to this thread's handler or
 * call worker-side methods such as startRecording, stopRecording, drainEncoder, showView and
 * getScreenshot. Those methods set a flag on one of the sync objects and wait(). The per-frame
 * methods check each flag, do the GPU-side work, such as building the writer, capturing a bitmap
 * or releasing the encoder, and notify the waiter. The writer, video, needsFlush and glObjects
 * fields are shared across both sides. startRecording only completes once updateFrame has served
 * its request.
 */
package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;

import com.norratia.android.AudioSink;
import com.norratia.android.AudioSource;
import com.norratia.android.EventTracker;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.InvalidVideoDialog;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.WorkerExceptionHandler;
import com.norratia.android.WorkerHandler;
import com.norratia.android.WorkerThread;
import com.norratia.android.config.NorratiaConfig;

public final class RecordingWorker extends WorkerThread
{
    
    /**
     * Picks the HighQuality/Standard encoder classes in updateFrame. It also decides whether
     * getGlObjects uses the configured buffer count or a single buffer.
     */
    private static boolean useHighQuality = true;



        /**
         * The post* methods send to this handler, which is bound to this worker thread's looper,
         * so their work runs on this thread.
         */
        @Override
        protected final WorkerHandler createHandler()
        {
            return new RecordingHandler(getLooper(), this);
        }

        /**
         * Set only when the UnityPlayer class can be found and the native audio library loads.
         * processFrame attaches it as the audio source if none was set.
         */
        private static FmodAudioSource fmodAudioSource;

    
        static {
            try {
                try {
                    Class fmodAudioClass = null;
                    // Class.forName throws ClassNotFoundException when the class is absent instead
                    // of returning null, so reaching the assignment means the class was found.
                    if ((fmodAudioClass = Class.forName("com.unity3d.player.UnityPlayer")) != null) {
                        fmodAudioSource = new FmodAudioSource();
                    }
                } catch (ClassNotFoundException e) {
                    fmodAudioSource = null;
                }
                if (fmodAudioSource != null) {
                    try {
                        Norratia.NorratiaLog.info("Loading libkamcordaudio.so...");
                        // UnsatisfiedLinkError is an Error, not an Exception, which is why it
                        // needs its own catch. Either failure clears the FMOD source so it is
                        // never attached.
                        System.loadLibrary("kamcordaudio");
                        Norratia.NorratiaLog.info("...done loading libkamcordaudio.so.");
                    } catch (Exception e) {
                        Norratia.NorratiaLog.error("Loading libkamcordaudio.so failed.");
                        e.printStackTrace();
                        fmodAudioSource = null;
                    } catch (UnsatisfiedLinkError e) {
                        Norratia.NorratiaLog.error("Linker error!");
                        e.printStackTrace();
                        fmodAudioSource = null;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // The number after "Source:" differs at each catch site, so the logged message
                // tells which block failed.
                Norratia.fatalError("Unexpected error in worker thread. Source: 1");
            }
        }

    /**
     * Blocks until processFrame sees index 1, captures the bitmap and notifies. It must therefore
     * not be called on the thread that runs processFrame. The field is cleared after reading so a
     * later call cannot get a stale bitmap; the result is null if the wait is interrupted.
     */
    public final Bitmap getScreenshot()
    {
        Bitmap result = null;

        synchronized (screenshotSync) {
            screenshotSync.index = 1;
            try {
                screenshotSync.wait();
                result = screenshotSync.bitmap;
                screenshotSync.bitmap = null;
            } catch (InterruptedException e) {
                Norratia.NorratiaLog.info("Communication with GPU thread interrupted during screenshot.");
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * framebufferReady makes initDefaultFramebuffer run once per worker. restartPending becomes
     * true once updateFrame has configured a writer, and from then on updateFrame flushes the GL
     * frame every frame.
     */
    private boolean framebufferReady = false;
    private boolean restartPending = false;

        /**
         * Set by setProfilingEnabled and read by updateFrame. The counters below only change while
         * it is true.
         */
        private boolean profilingEnabled = false;
        // Frame timing statistics, gathered while profiling is enabled.
        private long lastReportNanos = 0;
        /**
         * Counts frames modulo 200, and a report is logged whenever it reaches 199.
         */
        private int frameCount = 0;
        private int recordedFrameCount = 0;
        private long recordedNanos = 0;
        private int unrecordedFrameCount = 0;
        private long unrecordedNanos = 0;
        /**
         * Zero means no earlier frame is known, so the first profiled frame only stores its time.
         */
        private long lastFrameNanos = 0;
        /**
         * Time in seconds of the last successful writeFrame. It spaces encodes by the configured
         * frame interval.
         */
        private double lastEncodeSeconds = 0;
        private boolean penaltyFlag = false;

    /**
     * Created lazily by getGlObjects. Once set, it keeps its renderer type for the worker's
     * lifetime.
     */
    private GlContext glObjects;

    /**
     * Copied from writer.isIncomplete() in updateFrame. processFrame uses the value from the
     * latest updateFrame to decide whether to render and encode.
     */
    private boolean needsFlush;

        /**
         * Used as the context for starting NorratiaActivity and for the invalid-video dialog
         * fragment.
         */
        private Activity activity;

        /**
         * startRecording sets enabled and waits. updateFrame builds and configures the writer,
         * puts it in state and notifies.
         */
        private RenderState videoSync;

        // Synchronization.  Each hand-off is done with a lock-and-notify
        // using one of the following objects.
        private ActiveFlag stopSync;
        private DirtyFlag pauseSync;
        /**
         * The value moves 0 → 1 when showView asks, 1 → 2 when processFrame acknowledges, and 2 →
         * 0 when updateFrame wakes showView.
         */
        private Handle viewSync;
        private BitmapFrame screenshotSync;
        private AudioSync audioSync;

    /**
     * At most one source is held. It is passed to writer.configure when the writer is set up.
     */
    private AudioSource audioSource;
        /**
         * Non-null from a successful startRecording until stopRecording, and a repeat start is
         * skipped while it is set.
         */
        private LocalVideoRegistry video;

        static Object lock = new Object();

    /**
     * Static so that the static writeAudioData can reach it. It is created by the first
     * setAudioFormat call, whose sample rate and channel count stay in effect.
     */
    private static AudioSink sampleConfig;

        /**
         * Created on the frame thread in updateFrame and reused across recordings. Between
         * recordings its encoder and listener are cleared by processFrame and replaced by
         * configure.
         */
        private MediaWriter writer;

        /**
         * The most recent stopped recording. showView checks it is complete before starting the
         * mode-0 activity.
         */
        private LocalVideo lastVideo;

    // ******************
    // Client-side code.
    // ******************

    public RecordingWorker(final Activity activity) {
        // All sync objects are built here, before the thread runs, so neither side ever locks a
        // null monitor.
        super("norratia-worker");
        this.activity = activity;

        videoSync = new RenderState();

        stopSync = new ActiveFlag();
        pauseSync = new DirtyFlag();
        viewSync = new Handle();
        screenshotSync = new BitmapFrame();
        audioSync = new AudioSync();

        // Uncaught exceptions on this thread go to WorkerExceptionHandler.
        setUncaughtExceptionHandler(new WorkerExceptionHandler());
    }

    public final void setActivity(final Activity activity) {
        try {
            // The warning is only logged, and the new activity replaces the old one anyway.
            if (this.activity != null) {
                Norratia.NorratiaLog.warn("Activity set with activity already non-null.");
            }
            this.activity = activity;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 2");
        }
    }

    // From client thread to worker thread.
    public final void postStartRecording() {
        // Each post method enqueues a message with its own code (1–7) for the handler from
        // createHandler and returns at once. The matching work runs later on this worker thread.
        handler.sendMessage(Message.obtain(handler, 1));
    }
    public final void postWriteFrame() {
        handler.sendMessage(Message.obtain(handler, 4));
    }
    public final void postRender() {
        handler.sendMessage(Message.obtain(handler, 2));
    }
    public final void postVideoCheck() {
        handler.sendMessage(Message.obtain(handler, 3));
    }
    public final void postAudioSync() {
        handler.sendMessage(Message.obtain(handler, 5));
    }
    public final void postTeardown() {
        handler.sendMessage(Message.obtain(handler, 6));
    }
    public final void postDestroy() {
        handler.sendMessage(Message.obtain(handler, 7));
    }

    public final void setAudioSource(final AudioSource source) {
        try {
            // A second source replaces the first one. This is also called from processFrame and
            // setAudioFormat.
            if (audioSource != null) {
                Norratia.NorratiaLog.info("Attempt to add more than one audio source.  Replacing old one.");
            }
            audioSource = source;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 5");
        }
    }

    // ******************
    // Worker-side code.
    // ******************

    final void startRecording() {
        // Once a fatal error is flagged, every worker-side step returns early.
        if (Norratia.fatalError()) return;

        Norratia.NorratiaLog.info("startRecording called.");

        if (!framebufferReady) {
            NorratiaNative.initDefaultFramebuffer();
            framebufferReady = true;
        }
        if (video == null) {
            // Setting enabled and then waiting releases the lock, so updateFrame can enter, see
            // the request, build the writer and notify.
            synchronized(videoSync) {
                videoSync.enabled = true;
                try {
                    videoSync.wait();
                    Norratia.NorratiaLog.info("Creating new Video object.");
                    writer = videoSync.state;
                    // If configuration failed in updateFrame, the writer reports it is not ready.
                    // A fatal error is then flagged and no video is built.
                    if (writer.isVideoReady()) {
                        videoSync.state = null;
                        // Build the video based on the Android version.
                        boolean isApi18 = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
                        if(isApi18) {
                            video = new VideoRecorderApi18(writer);
                        }
                        else {
                            video = new VideoRecorderLegacy(writer);
                        }
                        Norratia.setCurrentVideo(video.localVideo);
                        // The voice overlay needs both the global switch and the
                        // "voice_overlay_enabled" preference, which defaults to false. Otherwise
                        // the writer's overlay is cleared.
                        if (Norratia.voiceOverlayEnabled() && Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)) {
                            writer.enableVoiceOverlay();
                        }
                        else {
                            writer.voiceOverlay = null;
                        }
                        writer.start();
                        EventTracker.logEvent(0);
                        if (video == null) {
                            Norratia.NorratiaLog.info("Video object null.");
                        } else {
                            Norratia.NorratiaLog.info("Video object created.");
                        }
                    }
                    else {
                        Norratia.fatalError("Video codec failed to init");
                        Norratia.NorratiaLog.info("No video codec, worker shutting down before start recording.");
                        return;
                    }
                } catch(InterruptedException ie) {
                    // After an interruption, video stays null, so a later startRecording repeats
                    // the hand-off.
                    Norratia.NorratiaLog.info("Norratia-worker-thread communication with GPU thread interrupted.");
                    ie.printStackTrace();
                }
            }
        }
        Norratia.NorratiaLog.info("...done starting recording.");
    }

    final void stopRecording(boolean finished) {
        if (Norratia.fatalError()) return;

        Norratia.NorratiaLog.info("stopRecording called.");

        // The writer is finished before the stop hand-off so that processFrame can then release
        // its encoder.
        if (writer != null) {
            writer.finish(true);
        }

        // This waits even with no writer, because processFrame notifies whenever it sees active
        // set.
        synchronized(stopSync) {
            stopSync.active = true;
            try {
                stopSync.wait();
            } catch (InterruptedException ie) {
                Norratia.NorratiaLog.info("Norratia-worker-thread communication with GPU thread interrupted.");
                ie.printStackTrace();
            }
        }

        // Moving the video into lastVideo and clearing it lets the next startRecording build a new
        // one. It also gives showView a finished video to check.
        if (video != null) {
            Norratia.setLastVideo(video.localVideo);
            lastVideo = video.localVideo;
            video = null;
        }
    }

    final void flushEncoder() {
        if (Norratia.fatalError()) return;

        // The check is on video, which is only set after a ready writer was handed back, so writer
        // is non-null here.
        if (video != null) {
            writer.flush();
        }
    }

    final void drainEncoder() {
        if (Norratia.fatalError()) return;

        if (video != null) {
            // The wait returns once processFrame passes its pause check, which comes after that
            // frame's encode. Only then is the writer drained.
            synchronized (pauseSync) {
                pauseSync.dirty = true;
                try {
                    pauseSync.wait();
                } catch (InterruptedException ie) {
                    Norratia.NorratiaLog.info("Norratia-worker-thread communication with GPU thread interrupted.");
                    ie.printStackTrace();
                }
            }
            writer.drain();
        }
    }

    final void showView(int view) {
        if(Norratia.fatalError()) {
            Norratia.NorratiaLog.info("Not showing UI because of fatal error.");
            Norratia.notifyViewDidNotAppear();
            return;
        }

        // View 0 stops here when the last video is missing or incomplete and the warning is off.
        // With the warning on, it continues so the dialog at the share step can be shown.
        if (view == 0 && (lastVideo == null || !lastVideo.complete || writer.isIncomplete()) && !Norratia.videoIncompleteWarningEnabled()) {
            Norratia.NorratiaLog.info("Not showing share UI because the video isn't complete!");
            Norratia.notifyViewDidNotAppear();
            return;
        }

        // Under Unity the Norratia activity opens at once, without waiting for the GPU thread to
        // acknowledge the view request.
        if (view == 1 && Norratia.usingUnity()) {
            Norratia.notifyViewDidAppear();
            startNorratiaActivity();
            return;
        }

        if (Norratia.isEnabled()) {
            Norratia.notifyViewDidAppear();

            // The wait covers one processFrame (1 → 2) and then one updateFrame (2 → 0 and
            // notify). Without a frame loop, showView blocks.
            synchronized(viewSync) {
                viewSync.value = 1;
                try {
                    viewSync.wait();
                } catch (InterruptedException ie) {
                    Norratia.NorratiaLog.info("Norratia-worker-thread communication with GPU thread interrupted during showView.");
                    // After an interruption, execution still continues into the switch below.
                    Norratia.notifyViewDidNotAppear();
                    ie.printStackTrace();
                }
            }

            // View values other than 0 and 1 do nothing after the wait.
            switch (view) {
                case 1:
                    startNorratiaActivity();
                    break;
                case 0:
                    // Completeness is checked again here. A failure sends notifyViewDidNotAppear
                    // even though notifyViewDidAppear was already sent above.
                    if (lastVideo == null || !lastVideo.complete || writer.isIncomplete()) {
                        Norratia.notifyViewDidNotAppear();
                        if (Norratia.videoIncompleteWarningEnabled()) {
                            DialogFragment dialog = new InvalidVideoDialog();
                            // This call can throw if onSaveInstanceState isn't handled correctly.
                            try {
                                dialog.show(activity.getFragmentManager(), "InvalidVideoDialogFragment");
                            } catch (IllegalStateException ise) {
                                Norratia.NorratiaLog.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
                                ise.printStackTrace();
                            }
                        }
                        return;
                    }

                    Intent showIntent = new Intent(activity, NorratiaActivity.class);
                    showIntent.putExtra("mode", 0);
                    activity.startActivity(showIntent);
                    break;
            }
        }
    }

    private void startNorratiaActivity() {
        // Open the Norratia activity.
        Intent showIntent = new Intent(activity, NorratiaActivity.class);
        // Mode 1 is passed to NorratiaActivity, and the share path passes mode 0.
        showIntent.putExtra("mode", 1);
        activity.startActivity(showIntent);
    }


    /**
     * Called once per frame. It gathers profiling data, optionally flushes the GL frame, completes
     * view hand-offs and serves a writer request from startRecording, then flushes the frame if
     * the writer is incomplete. It returns false only after an unexpected Throwable has been
     * flagged as fatal.
     */
    public final boolean updateFrame() {
        try {
            try {
            if (profilingEnabled) {
                long nanos = System.nanoTime();
                if (lastFrameNanos != 0)
                {
                    if (Norratia.isRecording()) {
                        recordedNanos += nanos - lastFrameNanos;
                        recordedFrameCount++;
                    } else {
                        unrecordedNanos += nanos - lastFrameNanos;
                        unrecordedFrameCount++;
                    }
                }
                lastFrameNanos = nanos;
                frameCount++;
                frameCount %= 200;
                if (frameCount == 199) {
                    // Elapsed nanoseconds divided by 2e8 (200 frames × 1e6 ns per ms) gives
                    // average ms per frame over the window. Example: 3.2e9 ns gives 16.0.
                    double avgThroughputElapsedTime = (nanos - lastReportNanos)/200000000.0;
                    // These totals are not reset at a report, so both averages cover every
                    // profiled frame since profiling began. A zero count makes the double division
                    // give NaN or Infinity, not an exception.
                    double unrecordedFrameElapsedTime = unrecordedNanos/(unrecordedFrameCount * 1000000.0);
                    double recordedFrameElapsedTime = recordedNanos/(recordedFrameCount * 1000000.0);
                    double encodePenalty = recordedFrameElapsedTime - unrecordedFrameElapsedTime;
                    Norratia.NorratiaLog.info("interval: " + avgThroughputElapsedTime + " sans-rec: " + unrecordedFrameElapsedTime + " with-rec: " + recordedFrameElapsedTime + " penalty: " + encodePenalty + "\n");
                    lastReportNanos = nanos;
                }
            }
            } catch (Throwable t) {
                t.printStackTrace();
                Norratia.fatalError("Unexpected error in worker thread. Source: 9");
            }

            // With delayed allocation on, no flush happens until a writer has been configured
            // once.
            if (!Norratia.getDelayAllocation() || restartPending) {
                flushGlFrame(false);
            }

            // Signal UI updated.
            synchronized(viewSync) {
                // This completes showView's hand-off once processFrame has acknowledged it with 2.
                if (viewSync.value == 2) {
                    viewSync.value = 0;
                    viewSync.notify();
                }
            }

            synchronized(videoSync) {
                if (videoSync.enabled) {
                    restartPending = true;
                    // Passing true keeps flushGlFrame from stopping the recording, and the
                    // returned frame is handed to configure.
                    FrameData validFrame = flushGlFrame(true);
                    getGlObjects().setup();
                    Norratia.NorratiaLog.info("Restarting writer...");
                    try {
                        if (writer == null) {
                            writer = new MediaWriter();
                        }
                        // Configure writer.
                    	FrameEncoder encoder;
                    	ShaderProgram shader = getGlObjects().shader;
                		// The multi-buffer config and useHighQuality select one of four encoders.
                		// Only the multi-buffer ones get audioSync.
                		if (NorratiaConfig.getInstance().useMultiBuffer()) {
                    		if (useHighQuality) {
                    			encoder = new HighQualityEncoder(shader, audioSync);
                    		} else {
                    			encoder = new HighQualityLegacyEncoder(shader, audioSync);
                    		}
                    	} else {
                    		if (useHighQuality) {
                    			encoder = new StandardEncoder(shader);
                    		} else {
                    			encoder = new StandardLegacyEncoder(shader);
                    		}
                    	}
                        EncoderListener listener = new EncoderListener();
                        writer.configure(encoder, validFrame, listener, audioSource);
                        // A missing video codec is flagged as fatal here. startRecording then sees
                        // isVideoReady() false and gives up.
                        if (!writer.isVideoReady()) {
                            Norratia.fatalError("No video codec available.");
                        }
                        // A missing audio codec only logs a warning, and recording continues with
                        // video alone.
                        if (audioSource != null) {
                            if (writer.isVideoReady() && !writer.isAudioReady()) {
                                Norratia.NorratiaLog.warn("Norratia: No audio codec available.  Attempting to proceed with video only.");
                            }
                        }
                        Norratia.NorratiaLog.info("...done restarting writer.");
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Norratia.fatalError("Unexpected error in worker thread. Source: 8");
                    }
                    // This runs after the inner catch too, so a configure failure still wakes
                    // startRecording.
                    videoSync.enabled = false;
                    videoSync.state = writer;
                    videoSync.notify();
                }

            }

            // With no writer yet, needsFlush keeps its earlier value, which is false at start.
            if (writer != null) {
                needsFlush = writer.isIncomplete();
            }
            if (needsFlush) {
                final GlContext context = getGlObjects();
                context.flushFrame();
            }

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 7");
            return false;
        }
    }

    /**
     * Called once per frame. It serves the view, screenshot, audio, pause and stop requests in
     * that order, and renders and encodes a frame when needsFlush is set.
     */
    public final void processFrame() {
        try {
        // Get time in seconds.
        long nanotime = System.nanoTime();
        double time = nanotime*1e-9;

        // Synchronize the view.
        synchronized(viewSync) {
            // Do we want to show a UI?
            if (viewSync.value == 1) {
                // Moving to 2 acknowledges the request, and the next updateFrame resets it and
                // wakes showView.
                viewSync.value = 2;
            }
        }

        // Screenshot support.
        synchronized(screenshotSync) {
            if (screenshotSync.index == 1) {
                screenshotSync.index = 0;
                screenshotSync.bitmap = GlContext.captureScreenshot();
                screenshotSync.notify();
            }
        }

        // Attach the FMOD audio source lazily on the worker thread.
        if (audioSource == null && fmodAudioSource != null) {
            setAudioSource(fmodAudioSource);
        }

        if (writer != null) {
            writer.updateTimestamp(nanotime);
        }

        if (needsFlush) {
            final GlContext context = getGlObjects();
            context.renderFrame();
            // Only frames that arrive more than the configured interval after the last successful
            // encode are written. Example: with an interval of 0.033 s and the last encode at
            // 10.000, a frame at 10.020 is skipped and one at 10.040 is encoded. A false return
            // leaves lastEncodeSeconds unchanged, so the next frame tries again.
            if ((time - lastEncodeSeconds) > NorratiaConfig.getInstance().getFrameInterval()) {
                if (writer.writeFrame(context, nanotime)) {
                    lastEncodeSeconds = time;
                }
            }
            // Framebuffer 0 is bound back after rendering into the encoder's buffers.
            NorratiaNative.setDefaultFramebuffer(0);
        }

        synchronized(audioSync) {
            if (audioSync.pending) {
                audioSync.pending = false;
                audioSync.notify();
            }
        }

        synchronized(pauseSync) {
            // This check comes after the encode step, so drainEncoder resumes only after this
            // frame's frame write.
            if (pauseSync.dirty) {
                pauseSync.dirty = false;
                pauseSync.notify();
            }
        }

        synchronized(stopSync) {
            if (stopSync.active) {
                NorratiaNative.setDefaultFramebuffer(0);

                // Releasing the encoder and clearing it and the listener leaves the writer ready
                // for the next configure call. stopRecording is then woken.
                MediaWriter stoppedWriter = writer;
                if (stoppedWriter != null) {
                if (stoppedWriter.encoder != null) {
                    stoppedWriter.encoder.release();
                }
                if (stoppedWriter.listener != null) {
                    EncoderListener listener = stoppedWriter.listener;
                }
                stoppedWriter.encoder = null;
                stoppedWriter.listener = null;
                }

                stopSync.active = false;
                stopSync.notify();
            }
        }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 10");
        }
    }

    /**
     * Encodes the current frame with its index. If data was written and destroy is false, the
     * recording is stopped. It returns the frame, or null after a fatal error.
     */
    private FrameData flushGlFrame(boolean destroy) {
        try {
            final FrameData validFrame = GlContext.currentFrame();
            final int frameIndex = GlContext.currentFrameIndex();
            final GlContext context = getGlObjects();

            final boolean wroteData = context.encodeFrame(validFrame, frameIndex);
            if (wroteData && !destroy) {
                Norratia.stopRecording();
            }
            return validFrame;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 11");
            return null;
        }
    }

    public final void deleteFramebuffers() {
        try {
            if (glObjects != null) {
                Norratia.NorratiaLog.info("Deleting framebuffers.");
                // glObjects stays assigned after release, so getGlObjects keeps returning this
                // instance.
                glObjects.release();
            } else {
                Norratia.NorratiaLog.error("Attempt to delete framebuffers with no openGL object.");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 12");
        }
    }

    private GlContext getGlObjects() {
        try {
            // The renderer type and buffer count are fixed at first use. The buffer count comes
            // from config only when useHighQuality is set, and is 1 otherwise.
            if (glObjects == null) {
            	if (NorratiaConfig.getInstance().useMultiBuffer()) {
                    int bufferCount = 1;
                    if (useHighQuality) {
                        bufferCount = NorratiaConfig.getInstance().getBufferCount();
                    }
	                glObjects = new MultiBufferGlRenderer(bufferCount);
            	} else {
	                glObjects = new SingleBufferGlRenderer();
            	}
            }
            return glObjects;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 13");
        }
        // This is reached only after a fatal error, so callers can receive null.
        return null;
    }

    public final void setAudioFormat(final int sampleRate, final int numChannels) {
        try {
            // Only the first call's rate and channel count are used. Later calls just reinstall
            // the same sink as the audio source, replacing any other.
            if (sampleConfig == null) {
                sampleConfig = new AudioSink(sampleRate, numChannels);
            }
            setAudioSource(sampleConfig);
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 14");
        }
    }

    public static void writeAudioData(final float[] buffer, final int count) {
        try {
            // Samples written before setAudioFormat are logged and dropped.
            if (sampleConfig == null) {
                Norratia.NorratiaLog.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
            } else {
                sampleConfig.write(buffer, count);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 15");
        }
    }

    public final void setProfilingEnabled(boolean enableProfiling) {
        // Turning profiling off keeps the counters, so turning it on again continues the same
        // totals.
        profilingEnabled = enableProfiling;
    }
    
}
