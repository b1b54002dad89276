/*
 * Coordinates video capture between a worker thread and the GL thread that renders frames. Public
 * request methods post numbered messages to the RecordingHandler. startRecording, stopRecording
 * and showView block on shared monitor objects until the per-frame methods captureFrame and
 * drawFrame do the matching GL work and notify them. Each frame, captureFrame gathers optional
 * timing stats, reads the frame size and framebuffer, builds a new encoder when one is requested,
 * and prepares capture. drawFrame then finishes capture, encodes at a limited rate, and releases
 * the encoder's video input when a stop is waiting. A static block may set up an FMOD audio source
 * together with its native library.
 */
package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Message;

import com.norratia.android.AudioSource;
import com.norratia.android.CrashReporter;
import com.norratia.android.ErrorDialogFragment;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.NorratiaAnalytics;
import com.norratia.android.NativeAudioSource;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.WorkerHandler;
import com.norratia.android.WorkerThread;
import com.norratia.android.devicewhitelist.WhitelistManager;

public final class RecordingWorker extends WorkerThread {
    private Activity activity;
    /**
     * Monitor handed to the surface input classes. drawFrame clears its pending flag and notifies
     * any waiter once per frame.
     */
    private FrameSync frameSync;
    /**
     * Set by stopRecording before it waits. drawFrame clears it after releasing the encoder's
     * video input, then notifies.
     */
    private Flag stopSync;
    /**
     * Three-step handshake for showView. A count of 1 means a view was requested, 2 means
     * drawFrame has seen the request, and captureFrame then resets it to 0 and wakes the waiter.
     */
    private FrameCounter glSync;
    /**
     * Handoff between startRecording and captureFrame. The enabled flag asks for a new encoder,
     * and the owner and statusListener fields carry the result back.
     */
    private ListenerState encoderHandoff;
    private VideoRecording lastVideo;
    private VideoRecording video;
    private MuxerConfig encoder;
    private AudioSource audioSource;
    private GlStateUtil glRenderer;
    /**
     * Refreshed from encoder.isBusy() in every captureFrame while an encoder exists. Together with
     * readyToRender it gates both prepareCapture and the finish-and-encode step in drawFrame.
     */
    private boolean encoderDone;
    private boolean profilingEnabled = false;
    /**
     * These profiling accumulators are touched only while profilingEnabled is set through
     * setEnabled.
     */
    private long lastLogNanos = 0;
    private int frameCounter = 0;
    private int recordedFrames = 0;
    private long recordedTime = 0;
    private int unrecordedFrames = 0;
    private long unrecordedTime = 0;
    private long lastFrameNanos = 0;
    private double lastFrameSeconds;
    /**
     * Frame-rate gate that drawFrame recomputes every frame. It starts true, so the first frame
     * after an encoder exists can be captured.
     */
    private boolean readyToRender = true;
    private boolean drawPending = false;
    static Object staticLock = new Object();
    /**
     * Selects the async input classes and two render buffers. It stays true within this class.
     */
    private static boolean useLegacyPath = true;

    // for FMOD
    private static FmodAudioSource fmodSource;
    private static NativeAudioSource sampleConfig;

    static {
        // The FMOD source is created only when a particular player class can be loaded, and then
        // its native library is loaded. Any load failure leaves fmodSource null, so drawFrame
        // never installs it.
        try {
            // initialize FMOD if we're in Unity
            try {
                Class unity = Class.forName("com.unity3d.player.UnityPlayer");
                if (unity != null) {
                    fmodSource = new FmodAudioSource();
                }
            } catch (ClassNotFoundException e1) {
                fmodSource = null;
            }

            if (fmodSource != null) {
                try {
                    Norratia.NorratiaLogger.info("Loading libkamcordaudio.so...");
                    System.loadLibrary("kamcordaudio");
                    Norratia.NorratiaLogger.info("...done loading libkamcordaudio.so.");
                } catch (Exception e) {
                    Norratia.NorratiaLogger.error("Loading libkamcordaudio.so failed.");
                    e.printStackTrace();
                    fmodSource = null;
                } catch (UnsatisfiedLinkError e) {
                    Norratia.NorratiaLogger.error("Linker error!");
                    e.printStackTrace();
                    fmodSource = null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 1");
        }
    }

    /**
     * All four monitor objects are created here, before the thread runs, so the per-frame methods
     * can lock them without null checks.
     */
    public RecordingWorker(Activity activity1) {
        super("norratia-worker");
        activity = activity1;
        encoderHandoff = new ListenerState();
        stopSync = new Flag();
        glSync = new FrameCounter();
        frameSync = new FrameSync();

        // Throwables that escape this thread go to CrashReporter.
        setUncaughtExceptionHandler(new CrashReporter());
    }

    @Override
    protected final WorkerHandler createWorkerHandler() {
        return new RecordingHandler(getLooper(), this);
    }

    public final void setActivity(Activity activity1) {
        try {
            if (activity != null) {
                Norratia.NorratiaLogger.warn("Activity set with activity already non-null.");
            }
            activity = activity1;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 2");
        }
    }

    /**
     * The handler dispatches on these message codes: 1 init, 2 frame, 3 preview, 4 flush, 5 share,
     * 6 delete and 7 reset.
     */
    public final void initHandler() {
        handler.sendMessage(Message.obtain(handler, 1));
    }

    public final void requestFlush() {
        handler.sendMessage(Message.obtain(handler, 4));
    }

    public final void requestFrame() {
        handler.sendMessage(Message.obtain(handler, 2));
    }

    public final void requestPreview() {
        handler.sendMessage(Message.obtain(handler, 3));
    }

    public final void requestShare() {
        handler.sendMessage(Message.obtain(handler, 5));
    }

    public final void requestDelete() {
        handler.sendMessage(Message.obtain(handler, 6));
    }

    public final void requestReset() {
        handler.sendMessage(Message.obtain(handler, 7));
    }

    public final void setAudioSource(AudioSource source) {
        try {
            // A second source replaces the first with only an info log. drawFrame installs the
            // FMOD source only while none is set.
            if (audioSource != null) {
                Norratia.NorratiaLogger.info("Attempt to add more than one audio source.  Replacing old one.");
            }
            audioSource = source;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 5");
        }
    }

    static boolean isJellyBeanMr2OrLater() {
        // API level 18 or later gets the MediaMuxer-based writer in startRecording. Older levels
        // get the raw file muxer.
        return Build.VERSION.SDK_INT >= 18;
    }

    final void startRecording() {
        if (Norratia.fatalError())
            return;

        Norratia.NorratiaLogger.info("startRecording called.");
        // Acts only when no video is active. It sets the handoff flag and blocks until
        // captureFrame on the GL thread has built the encoder and notified. An interrupt is
        // logged, and the method then returns without a video.
        if (video == null) {
            // wait for initialization on GPU thread
            synchronized (encoderHandoff) {
                encoderHandoff.enabled = true;
                try {
                    encoderHandoff.wait();
                    Norratia.NorratiaLogger.info("Creating new Video object.");
                    encoder = encoderHandoff.owner;

                    // A null videoCodec means encoder setup found no codec. Recording is abandoned
                    // and a fatal error is recorded.
                    if (encoder.videoCodec != null) {
                        encoderHandoff.owner = null;

                        if (isJellyBeanMr2OrLater()) {
                            video = new MediaMuxerWriter(encoder);
                        } else {
                            video = new RawFileMuxer(encoder);
                        }

                        // The listener that captureFrame passed in moves onto the video and is
                        // cleared from the handoff, so a later start cannot pick it up again.
                        video.statusListener = encoderHandoff.statusListener;
                        encoderHandoff.statusListener = null;

                        // The encoder is started only after the writer exists and holds its
                        // listener.
                        encoder.start();

                        NorratiaAnalytics.trackEvent(0);

                        if (video == null) {
                            Norratia.NorratiaLogger.info("Video object null.");
                        } else {
                            Norratia.NorratiaLogger.info("Video object created.");
                        }
                    } else {
                        Norratia.fatalError("Video codec failed to init");
                        Norratia.NorratiaLogger.info("No video codec, worker shutting down before start recording.");
                        return;
                    }
                } catch (InterruptedException e) {
                    Norratia.NorratiaLogger.info("Norratia-worker-thread communication with GPU thread interrupted.");
                    e.printStackTrace();
                }
            }
        }
        Norratia.NorratiaLogger.info("...done starting recording.");
    }

    final void stopRecording(boolean flip) {
        if (Norratia.fatalError())
            return;

        Norratia.NorratiaLogger.info("stopRecording called.");
        if (encoder != null) {
            // The encoder is stopped before the handshake below. drawFrame then releases its video
            // input on the GL thread.
            encoder.stop(true);
        }

        // drawFrame releases the encoder's video input, if there is an encoder, and then
        // notifies this wait.
        synchronized (stopSync) {
            stopSync.enabled = true;
            try {
                stopSync.wait();
            } catch (InterruptedException e) {
                Norratia.NorratiaLogger.info("Norratia-worker-thread communication with GPU thread interrupted.");
                e.printStackTrace();
            }
        }

        // After the handshake the finished video becomes lastVideo, which showView mode 0 checks.
        // video is cleared so the next startRecording builds a new writer.
        if (video != null) {
            Norratia.setLastVideo(video);
            lastVideo = video;
            video = null;
        }
    }

    final void pauseRecording() {
        if (Norratia.fatalError())
            return;
        // Pause and resume reach the encoder only while a video is being recorded.
        if (video != null) {
            encoder.pause();
        }
    }

    final void resumeRecording() {
        if (Norratia.fatalError())
            return;
        if (video != null) {
            encoder.resume();
        }
    }

    final void showView(int mode) {
        if (Norratia.fatalError())
            return;

        Norratia.notifyViewDidAppear();

        // Sets the count to 1 and waits. drawFrame moves it to 2, and the following captureFrame
        // resets it to 0 and notifies. This returns after at least one drawFrame and captureFrame
        // pass.
        synchronized (glSync) {
            glSync.count = 1;
            try {
                glSync.wait();
            } catch (InterruptedException e) {
                Norratia.NorratiaLogger.info("Norratia-worker-thread communication with GPU thread interrupted during showView.");
                Norratia.notifyViewDidDisappear();
                e.printStackTrace();
            }
        }

        // Mode 0 opens the activity only when the last video has its thumbnail and the encoder is
        // not busy; otherwise it shows an error dialog. Mode 1 opens the activity unconditionally,
        // and any other mode does nothing.
        switch (mode) {
            case 0:
                VideoRecording useMovie = lastVideo;
                // preview ready?
                if (useMovie != null && useMovie.thumbnailReady &&
                        !encoder.isBusy()) {
                    Intent intent = new Intent(activity,
                            NorratiaActivity.class);
                    intent.putExtra("mode", 0);
                    activity.startActivity(intent);
                } else {
                    // The view-appeared notification sent above is balanced here, because no
                    // activity will open.
                    Norratia.notifyViewDidDisappear();

                    int stringId = Norratia.getResourceIdByName("string",
                            "norratiaNoCompleteVideoAvailable");
                    String error = activity.getString(stringId);
                    DialogFragment dialog = new ErrorDialogFragment(error);
                    try {
                        // show can throw IllegalStateException once the activity's instance state
                        // has been saved. That is logged instead of propagated.
                        dialog.show(activity.getFragmentManager(), error);
                    } catch (IllegalStateException e) {
                        Norratia.NorratiaLogger.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
                        e.printStackTrace();
                    }
                }
                break;

            case 1:
                Intent intent = new Intent(activity,
                        NorratiaActivity.class);
                intent.putExtra("mode", 1);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Runs once per frame: updates profiling stats, checks the current frame
     * and hands out a new writer when one was requested.
     */
    public final boolean captureFrame(VideoStatusListener listener) {
        try {
            try {
                if (profilingEnabled) {
                    long now = System.nanoTime();
                    // The first timed frame only stores a timestamp. Later frames add their
                    // interval to the recorded or unrecorded totals, depending on
                    // Norratia.isRecording().
                    if (lastFrameNanos != 0) {
                        if (Norratia.isRecording()) {
                            recordedTime += (now - lastFrameNanos);
                            ++recordedFrames;
                        } else {
                            unrecordedTime += (now - lastFrameNanos);
                            ++unrecordedFrames;
                        }
                    }
                    lastFrameNanos = now;

                    // frameCounter cycles through 0 to 199 and logs on 199, once every 200 frames.
                    // The divisor 2e8 is 200 frames times 1e6 ns per ms, so diff is the average ms
                    // per frame: 3.2e9 ns since the last log gives 16. sansRec and withRec are
                    // average ms per frame from the totals, and penalty is their difference.
                    ++frameCounter;
                    frameCounter %= 200;
                    if (frameCounter == 199) {
                        double diff = (now - lastLogNanos) / 2e8;
                        double sansRec = unrecordedTime / (unrecordedFrames * 1e6);
                        double withRec = recordedTime / (recordedFrames * 1e6);
                        double penalty = withRec - sansRec;
                        Norratia.NorratiaLogger.info("interval: " + diff +
                                " sans-rec: " + sansRec +
                                " with-rec: " + withRec +
                                " penalty: " + penalty + "\n");
                        lastLogNanos = now;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                Norratia.fatalError("Unexpected error in worker thread. Source: 9");
            }

            // Runs every frame. It may stop recording when the renderer reports that the maximum
            // length has been reached.
            Size size = processPendingFrame();

            // wake showView once its request has been acknowledged
            synchronized (glSync) {
                if (glSync.count == 2) {
                    glSync.count = 0;
                    glSync.notify();
                }
            }

            // hand a new writer to a waiting startRecording
            synchronized (encoderHandoff) {
                if (encoderHandoff.enabled) {
                    // The renderer is reset before the encoder is rebuilt. The owner is then set
                    // even if setup failed, because startRecording checks videoCodec itself.
                    GlStateUtil ensureState = ensureGlRenderer();
                    ensureState.reset();
                    Norratia.NorratiaLogger.info("Restarting writer...");
                    createNorratiaVideo(size);
                    Norratia.NorratiaLogger.info("...done restarting writer.");
                    encoderHandoff.enabled = false;
                    encoderHandoff.owner = encoder;
                    encoderHandoff.statusListener = listener;
                    encoderHandoff.notify();
                }
            }

            // While encoder is null, encoderDone keeps its previous value.
            if (encoder != null) {
                encoderDone = encoder.isBusy();
            }
            // Neither flag changes between here and the next drawFrame, so this prepareCapture is
            // matched there by finishCapture and encodeFrame.
            if (readyToRender && encoderDone) {
                GlStateUtil state = ensureGlRenderer();
                state.prepareCapture();
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 7");
            return false;
        }
    }

    public final void drawFrame() {
        try {
            long now = System.nanoTime();
            // Seconds derived from nanoTime. They are used only by the capture-rate gate below.
            double nowSeconds = (double) now * 1e-9;

            // acknowledge a pending showView request
            synchronized (glSync) {
                // The first step of the showView handshake. captureFrame completes it on its next
                // call.
                if (glSync.count == 1) {
                    glSync.count = 2;
                }
            }

            // The FMOD source is installed lazily, and only if no other audio source has been set.
            if (audioSource == null) {
                if (fmodSource != null) {
                    setAudioSource(fmodSource);
                }
            }

            if (encoder != null) {
                // The encoder clock advances every frame, even when no frame is captured.
                encoder.updateClock(now);
            }

            // The default framebuffer is bound before finishCapture. lastFrameSeconds advances
            // only when encodeFrame reports success, so a failed encode does not delay the next
            // attempt.
            if (readyToRender && encoderDone) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GlStateUtil state1 = ensureGlRenderer();
                state1.finishCapture();
                GlStateUtil state2 = ensureGlRenderer();
                if (encoder.encodeFrame(state2, now)) {
                    lastFrameSeconds = nowSeconds;
                }
            }

            // limit captured frames to about one per 26.67 milliseconds
            if (nowSeconds - lastFrameSeconds > 0.02667) {
                // The flag set here applies to the next frame. At 60 fps, draws arrive about 16.7
                // ms apart: the draw right after an encode fails the test and the one after it
                // (33.3 ms) passes, roughly halving the capture rate.
                readyToRender = true;
            } else {
                readyToRender = false;
            }

            synchronized (frameSync) {
                // The notify happens only if another thread set pending, so each waiter is woken
                // at most once per drawn frame.
                if (frameSync.pending) {
                    frameSync.pending = false;
                    frameSync.notify();
                }
            }

            synchronized (stopSync) {
                // The video input is released and the audio writer reference dropped before
                // stopRecording is notified, so the stop completes only after this GL-side
                // cleanup.
                if (stopSync.enabled) {
                    if (encoder != null) {
                        if (encoder.videoInput != null) {
                            encoder.videoInput.release();
                        }
                        encoder.videoInput = null;
                        encoder.audioWriter = null;
                    }
                    stopSync.enabled = false;
                    stopSync.notify();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 10");
        }
    }

    /**
     * Reads the current frame size and framebuffer and stops recording once
     * the renderer reports that it should.
     */
    private Size processPendingFrame() {
        try {
            RecordingWorker worker = this;

            // Size and framebuffer are read from the live GL state on the calling thread, then
            // handed to the renderer.
            Size size = GlStateUtil.currentSize();
            int framebuffer = GlStateUtil.currentFramebuffer();
            GlStateUtil gl = worker.ensureGlRenderer();
            boolean hasReachedMaxLength = gl.update(size, framebuffer);

            if (hasReachedMaxLength) {
                Norratia.stopRecording();
            }

            return size;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 11");
            // On failure this returns null, and createNorratiaVideo then receives a null size.
            return null;
        }
    }

    private void createNorratiaVideo(Size size) {
        try {
            RecordingWorker worker = this;
            // An existing MuxerConfig is reused, and init is called with a fresh video input and
            // audio writer each time.
            if (worker.encoder == null) {
                worker.encoder = new MuxerConfig();
            }

            MediaClock video;
            GlStateUtil renderer = worker.ensureGlRenderer();
            GlRenderer renderer1 = renderer.renderer;
            boolean whitelisted = WhitelistManager.getDeviceInfo().isWhitelisted();
            // Whitelisted devices get the surface input classes, which also receive frameSync;
            // other devices get the buffer input classes. useLegacyPath picks the async variant in
            // both branches.
            if (whitelisted) {
                if (useLegacyPath) {
                    video = new AsyncSurfaceCodecInput(renderer1, worker.frameSync);
                } else {
                    video = new SyncSurfaceCodecInput(renderer1, worker.frameSync);
                }
            } else if (useLegacyPath) {
                video = new AsyncCodecBufferInput(renderer1);
            } else {
                video = new SyncCodecBufferInput(renderer1);
            }
            AudioWriter audioWriter = new AudioWriter();
            worker.encoder.init(video, size, audioWriter, worker.audioSource);
            // A missing video codec is fatal. A missing audio codec when an audio source exists
            // only warns, and recording proceeds with video alone.
            if (worker.encoder.videoCodec == null) {
                Norratia.fatalError("No video codec available.");
            }
            if (worker.audioSource != null &&
                    worker.encoder.videoCodec != null &&
                    worker.encoder.audioCodec == null) {
                Norratia.NorratiaLogger.warn("Norratia: No audio codec available.  Attempting to proceed with video only.");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 8");
        }
    }

    public final void deleteFramebuffers() {
        try {
            // Without a renderer there is nothing to delete, so this only logs an error.
            if (glRenderer != null) {
                Norratia.NorratiaLogger.info("Deleting framebuffers.");
                glRenderer.deleteFramebuffers();
            } else {
                Norratia.NorratiaLogger.error("Attempt to delete framebuffers with no openGL object.");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 12");
        }
    }

    private GlStateUtil ensureGlRenderer() {
        try {
            if (glRenderer == null) {
                // The renderer is created once and cached. Whitelisted devices get the
                // multi-target state with 2 buffers on the legacy path or 1 otherwise, and other
                // devices get the basic state.
                if (WhitelistManager.getDeviceInfo().isWhitelisted()) {
                    int buffers = useLegacyPath ? 2 : 1;
                    glRenderer = new MultiTargetGlState(buffers);
                } else {
                    glRenderer = new BasicGlState();
                }
            }

            return glRenderer;
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 13");
            return null;
        }
    }

    public final void initAudioFormat(int sampleRate, int numChannels) {
        try {
            // sampleConfig is static and created only once. Later calls with a different rate or
            // channel count reuse the first instance.
            if (sampleConfig == null) {
                sampleConfig = new NativeAudioSource(sampleRate, numChannels);
            }
            setAudioSource(sampleConfig);
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 14");
        }
    }

    public static void writeAudioData(float[] data, int length) {
        try {
            // Samples are dropped with an error until initAudioFormat has created sampleConfig.
            if (sampleConfig == null) {
                Norratia.NorratiaLogger.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
                return;
            }
            NativeAudioSource.writeSamples(data, length);
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 15");
        }
    }

    public final void setEnabled(boolean enabled) {
        // Turns the per-frame timing statistics in captureFrame on or off.
        profilingEnabled = enabled;
    }
}
