package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Message;

import com.norratia.android.AudioSource;
import com.norratia.android.BaseHandler;
import com.norratia.android.AsyncWorker;
import com.norratia.android.CrashHandler;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.MessageDialogFragment;
import com.norratia.android.RawAudioSource;
import com.norratia.android.RecordingState;
import com.norratia.android.encoder.BoardFilter;

/**
 * The main controller of all things video/audio related.  Its requests are handled on the
 * "norratia-worker" thread and synchronized with the GPU thread.
 */
public final class RecordingWorker extends AsyncWorker {

    /**
     * When true, clocks are the threaded kinds and the framebuffer-capture renderer pool is sized
     * from BoardFilter's buffer count; when false, clocks are unthreaded and the pool holds one
     * state. The shown code only reads this field.
     */
    private static boolean threadedEncoding = true;
    /**
     * Start handshake: the worker sets flag and waits; processFrame builds or restarts the writer,
     * puts it in ref, clears flag and notifies.
     */
    private FlaggedRef writerSync;
    /**
     * Stop handshake: stopRecording sets toggled, and renderFrame clears it after releasing the
     * writer's clock and dropping its audio.
     */
    private ToggleState stopSync;
    /**
     * Finish handshake: finishWriting sets enabled, and the next renderFrame clears it, so
     * writer.finish runs only after a frame's capture step has passed.
     */
    private FlagState finishSync;
    /**
     * View handshake with three values: 0 is idle, 1 is set by showView, and 2 is set by
     * renderFrame. The next processFrame turns 2 back to 0 and wakes the worker, so the wait spans
     * the end of one frame and the start of the next.
     */
    private IntHolder viewSync;
    /**
     * Handed to the synced clocks; renderFrame clears its pending field and notifies whenever it
     * is set.
     */
    private FrameSync restartSync;

    /**
     * Non-null only when the player class was found and the native audio library loaded;
     * renderFrame installs it when no other source is set.
     */
    private static FmodAudioSource fmodAudioSource = null;
    /**
     * Raw float source shared by all instances, created once by setAudioFormat with the first
     * sample rate and channel count it receives.
     */
    private static RawAudioSource audioConfig = null;
    private AudioSource audioSource;
    private GlStateUtil renderer;
    /**
     * File writer for the open recording; it is null between recordings, which is what lets
     * startRecording create a new one.
     */
    private FileUtils recorder;
    /**
     * Built by processFrame on the GL thread and reused across recordings; the worker takes it
     * from the start handshake.
     */
    private Recorder writer;
    /**
     * Copied from writer.isRecording() in processFrame, so renderFrame finishes and captures a
     * frame only when processFrame prepared it.
     */
    private boolean writerReady;
    /**
     * Enables only the timing statistics in processFrame; it is set through setRecording.
     */
    private boolean recording = false;
    // Frame timing statistics, gathered while the recording flag is set.
    private long lastFpsTime = 0;
    private int frameCount = 0;
    /**
     * Nanoseconds between consecutive frames, summed separately for frames with and without an
     * active Norratia recording, with a frame count for each group.
     */
    private int recordedFrames = 0;
    private long recordTime = 0;
    private int unrecordedFrames = 0;
    private long unrecordedTime = 0;
    /**
     * System.nanoTime of the previous counted frame; 0 means there is none yet, so the first frame
     * adds no time.
     */
    private long lastFrameTime = 0;
    private Activity activity;
    /**
     * Set when a recording stops; showView mode 0 plays it only once it is uploaded.
     */
    private ClipRecord lastVideo;
    /**
     * Seconds, on the System.nanoTime scale, of the last capture that captureFrame reported as
     * done.
     */
    private double lastUpdate = 0.0;
    private boolean paused = false;

    static Object lock = new Object();

    static {
        // Any failure here marks Norratia as fatally failed rather than stopping the class from
        // loading.
        try {
            // Attempt load an instance of class com.unity3d.player.UnityPlayer.
            // If we succeed, it means we are running as part of a Unity game and
            // will need to grab audio from FMOD.
            Class playerClass = null;
            // forName either returns the class or throws ClassNotFoundException, so the FMOD
            // source exists only when the player class is on the classpath.
            try {
                playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                if (playerClass != null) {
                    fmodAudioSource = new FmodAudioSource();
                }
            } catch (ClassNotFoundException e) {
                fmodAudioSource = null;
            }

            // Norratia uses a native library to pull audio data from FmodAudioSource.  Load it now.
            if (fmodAudioSource != null) {
                // Both load failures clear fmodAudioSource, so renderFrame never installs a source
                // whose native side is missing.
                try {
                    Norratia.Logger.verbose("Loading libkamcordaudio.so...");
                    System.loadLibrary("kamcordaudio");
                    Norratia.Logger.verbose("...done loading libkamcordaudio.so.");
                } catch (Exception e) {
                    Norratia.Logger.error("Loading libkamcordaudio.so failed.");
                    e.printStackTrace();
                    fmodAudioSource = null;
                } catch (UnsatisfiedLinkError e) {
                    Norratia.Logger.error("Linker error!");
                    e.printStackTrace();
                    fmodAudioSource = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 1");
        }
    }

    /**
     * Names the worker thread and creates every monitor before any post or frame call can lock on
     * one.
     */
    public RecordingWorker(Activity activity) {
        super("norratia-worker");
        this.activity = activity;
        writerSync = new FlaggedRef();
        stopSync = new ToggleState();
        finishSync = new FlagState();
        viewSync = new IntHolder();
        restartSync = new FrameSync();
        // Uncaught throwables on this thread go to CrashHandler.
        setUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    protected final BaseHandler createHandler() {
        // The requests posted below are dispatched by WorkerHandler on this thread's looper.
        return new WorkerHandler(getLooper(), this);
    }

    /**
     * Sets the activity used to show Norratia's views.  Warns if one was already set.
     *
     * @param activity The new activity to use.
     */
    public final void setActivity(Activity activity) {
        try {
            if (this.activity != null) {
                Norratia.Logger.warn("Activity set with activity already non-null.");
            }
            this.activity = activity;
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 2");
        }
    }

    /**
     * Each post method only enqueues a message with its own what-code from 1 to 7 and returns; the
     * work runs later on the worker thread, in queue order.
     */
    public final void postStartRecording() {
        handler.sendMessage(Message.obtain(handler, 1));
    }

    public final void postPause() {
        handler.sendMessage(Message.obtain(handler, 4));
    }

    public final void postResume() {
        handler.sendMessage(Message.obtain(handler, 2));
    }

    public final void postFinish() {
        handler.sendMessage( Message.obtain( handler, 3 ) );
    }

    public final void postDeleteFramebuffers() {
        handler.sendMessage(Message.obtain(handler, 5));
    }

    public final void postRelease() {
        handler.sendMessage(Message.obtain(handler, 6));
    }

    public final void postReset() {
        handler.sendMessage(Message.obtain(handler, 7));
    }

    /**
     * A source can be added before or after the writer has been started.
     *
     * @param source The audio source to record; replaces any earlier one.
     */
    public final void setAudioSource(AudioSource source) {
        try {
            if (audioSource != null) {
                Norratia.Logger.verbose("Attempt to add more than one audio source.  Replacing old one.");
            }
            audioSource = source;
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 5");
        }
    }

    /**
     * API 18 is the first level with MediaMuxer, and this check decides which file writer
     * startRecording builds.
     */
    static boolean supportsMediaCodec() {
        if (Build.VERSION.SDK_INT >= 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a video set up for recording.  Run by the norratia serial thread.
     */
    final void startRecording() {
        // In a fatal state the worker-side methods return before any handshake, so they do not
        // block on a GL thread that may have stopped.
        if (Norratia.fatalError()) {
            return;
        }

        Norratia.Logger.verbose("startRecording called.");

        // Only starts when no file writer is open; a second start during a recording just logs.
        if (recorder == null) {
            synchronized (writerSync) {
                // Set the flag and wait for the opengl thread to restart the writer.
                writerSync.flag = true;
                try {
                    // Blocks until processFrame on the GL thread handles the flag; while no frames
                    // are drawn, the worker stays here.
                    writerSync.wait();
                    Norratia.Logger.verbose("Creating new Video object.");
                    // The flag value is now false and the reference is the
                    // newly created writer.
                    writer = writerSync.ref;
                    if (writer.videoCodec == null) {
                        Norratia.fatalError("Video codec failed to init");
                        Norratia.Logger.verbose("No video codec, worker shutting down before start recording.");
                        return;
                    } else {
                        // Clears the hand-off reference so the monitor no longer holds the writer;
                        // the worker's own field keeps it.
                        writerSync.ref = null;

                        // create a Java SDK Level 18+ (Android 4.3+) recorder (or fallback if not available).
                        if (supportsMediaCodec()) {
                            recorder = new MediaMuxerWriter(writer);
                        } else {
                            recorder = new Mp4FileWriter(writer);
                        }
                        // The file writer's video becomes the current one before the writer
                        // starts.
                        Norratia.setCurrentVideo(recorder.video);

                        writer.start();
                        RecordingState.setState(0);
                        if (recorder == null) {
                            Norratia.Logger.verbose("Video object null.");
                        } else {
                            Norratia.Logger.verbose("Video object created.");
                        }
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
     * Stops the capture of video and waits for the GPU thread to acknowledge it.
     *
     * @param includeTail Currently unused.
     */
    final void stopRecording(boolean includeTail) {
        if (Norratia.fatalError()) {
            return;
        }
        Norratia.Logger.verbose("stopRecording called.");

        // The writer is stopped here on the worker thread before the GL thread is asked to tear
        // down the clock.
        if (writer != null) {
            writer.stop(true);
        }
        synchronized (stopSync) {
            stopSync.toggled = true;
            try {
                // Returns once renderFrame has released the clock, so no later frame uses the old
                // one.
                stopSync.wait();
            } catch (InterruptedException e) {
                Norratia.Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted.");
                e.printStackTrace();
            }
        }

        // Clearing recorder lets the next startRecording build a new file writer, while writer
        // itself is kept for processFrame to restart.
        if (recorder != null) {
            Norratia.setLastVideo(recorder.video);
            lastVideo = recorder.video;
            recorder = null;
        }
    }

    final void pauseRecording() {
        if (Norratia.fatalError()) {
            return;
        }
        // recorder is set only after writer came from the handshake, so this check also guards
        // writer.
        if (recorder != null) {
            writer.pause();
        }
    }

    /**
     * Waits for the GPU thread to acknowledge, then finishes the writer.
     */
    final void finishWriting() {
        if (Norratia.fatalError()) {
            return;
        }
        if (recorder != null) {
            // Waits until renderFrame has passed its capture step in a frame, then finishes the
            // writer on the worker thread.
            synchronized (finishSync) {
                finishSync.enabled = true;
                try {
                    finishSync.wait();
                } catch (InterruptedException e) {
                    Norratia.Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted.");
                    e.printStackTrace();
                }
            }
            writer.finish();
        }
    }

    /**
     * Shows video playback modally.
     *
     * @param mode 0 to show the last video (or a notice if none is complete), 1 to open the Norratia activity in mode 1
     */
    final void showView(int mode) {
        if (Norratia.fatalError()) {
            return;
        }
        Norratia.notifyViewDidAppear();
        // When enabled, waits across a frame boundary through the viewSync values 1, 2, 0 before
        // opening anything.
        if (Norratia.isEnabled()) {
            synchronized (viewSync) {
                viewSync.value = 1;
                try {
                    viewSync.wait();
                } catch (InterruptedException e) {
                    Norratia.Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted during showView.");
                    Norratia.notifyViewDidDisappear();
                    e.printStackTrace();
                }
            }
        }
        // A mode other than 0 or 1 opens nothing after the wait.
        switch (mode) {
            case 0:
                // A video plays only if a recording has stopped, has been uploaded, and no
                // recording is running now; otherwise the notice below is shown.
                if (lastVideo != null && lastVideo.uploaded && !writer.isRecording()) {
                    Intent intent = new Intent(activity, NorratiaActivity.class);
                    intent.putExtra("mode", 0);
                    activity.startActivity(intent);
                    break;
                }
                Norratia.notifyViewDidDisappear();
                // The localized notice is looked up by resource name, and the same text serves as
                // the fragment tag.
                String stringId = activity.getString(Norratia.getResourceIdByName("string", "norratiaNoCompleteVideoAvailable"));
                DialogFragment fragment = new MessageDialogFragment(stringId);
                try {
                    fragment.show(activity.getFragmentManager(), stringId);
                } catch (IllegalStateException e) {
                    Norratia.Logger.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
                    e.printStackTrace();
                    return;
                }
                break;
            case 1:
                Intent intent = new Intent(activity, NorratiaActivity.class);
                intent.putExtra("mode", 1);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Called from the GL thread each frame: gathers timing statistics, answers view
     * requests and restarts the writer when asked to.
     */
    public final boolean processFrame() {
        try {
            try {
                // Statistics only; a failure here is reported as fatal, but the frame work below
                // still runs.
                if (recording) {
                    final long curTime = System.nanoTime();
                    if (lastFrameTime != 0) {
                        if (Norratia.isRecording()) {
                            this.recordTime += curTime - this.lastFrameTime;
                            this.recordedFrames++;
                        } else {
                            this.unrecordedTime += curTime - this.lastFrameTime;
                            this.unrecordedFrames++;
                        }
                    }
                    this.lastFrameTime = curTime;
                    // end of statistics

                    frameCount++;
                    // frameCount cycles through 0 to 199, so a report is logged once every 200
                    // frames.
                    frameCount %= 200;
                    if (frameCount == 199) {
                        // 2E08 is 200 frames times 1E06 ns per ms, so interval is the mean frame
                        // time in ms since the last report; for example, 3.2E09 ns over 200 frames
                        // gives 16.0.
                        final double interval = (curTime - this.lastFpsTime) / 2E08;
                        // Mean ms per frame over the whole session, without and with recording;
                        // with zero frames in one group, the double division yields NaN instead of
                        // throwing.
                        final double sansRec = this.unrecordedTime / (this.unrecordedFrames * 1E06);
                        final double withRec = this.recordTime / (this.recordedFrames * 1E06);
                        Norratia.Logger.verbose("interval: " + interval
                                + " sans-rec: " + sansRec
                                + " with-rec: " + withRec + " penalty: " + (withRec - sansRec) + "\n");

                        lastFpsTime = curTime;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Norratia.fatalError("Unexpected error in worker thread. Source: 9");
            }

            // May stop the recording when the renderer reports an update; the returned size feeds
            // the writer restart below and is null if reading it failed.
            RenderSize size = updateEncoder();

            // Second half of the view handshake: only a 2 left by renderFrame in an earlier frame
            // releases showView.
            synchronized (viewSync) {
                if (viewSync.value == 2) {
                    viewSync.value = 0;
                    viewSync.notify();
                }
            }

            synchronized (writerSync) {
                if (writerSync.flag) {
                    // The renderer is initialized here, on the GL thread, before its blitter is
                    // read for the clock.
                    ensureRenderer().init();
                    Norratia.Logger.verbose("Restarting writer...");
                    try {
                        // The Recorder is created once and restarted for each later recording.
                        if (writer == null) {
                            writer = new Recorder();
                        }
                        ShaderBlitter blitter = ensureRenderer().blitter;
                        FrameClock clock;
                        // Framebuffer capture pairs the clock with restartSync, and
                        // threadedEncoding picks the threaded or unthreaded variant, giving four
                        // possible clocks.
                        if (BoardFilter.getInstance().useFramebufferCapture()) {
                            if (threadedEncoding) {
                                clock = new ThreadedSyncedClock(blitter, restartSync);
                            } else {
                                clock = new SyncedClock(blitter, restartSync);
                            }
                        } else {
                            if (threadedEncoding) {
                                clock = new ThreadedClock(blitter);
                            } else {
                                clock = new DirectClock(blitter);
                            }
                        }
                        // Each restart gets a new AudioWriter; the stop teardown in renderFrame
                        // drops it again.
                        AudioWriter audio = new AudioWriter();
                        writer.restart(clock, size, audio, audioSource);
                        // A missing video codec is fatal, and startRecording checks the same field
                        // after waking; a missing audio codec with a source present only warns,
                        // and video is recorded alone.
                        if (writer.videoCodec == null) {
                            Norratia.fatalError("No video codec available.");
                        }
                        if (audioSource != null && writer.videoCodec != null && writer.audioCodec == null) {
                            Norratia.Logger.warn("Norratia: No audio codec available.  Attempting to proceed with video only.");
                        }

                        Norratia.Logger.verbose("...done restarting writer.");
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Norratia.fatalError("Unexpected error in worker thread. Source: 8");
                    }
                    // This runs after the inner catch as well, so a failed restart still wakes the
                    // worker, which then checks videoCodec.
                    writerSync.flag = false;
                    writerSync.ref = writer;
                    writerSync.notify();
                }
            }

            // writerReady keeps its last value while no writer exists; renderFrame reads the same
            // flag, so prepare and finish stay paired per frame.
            if (writer != null) {
                writerReady = writer.isRecording();
            }
            if (writerReady) {
                ensureRenderer().prepareFrame();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 7");
            // false is returned only when something outside the inner handlers threw.
            return false;
        }
    }

    /**
     * Called from the GL thread after a frame is drawn: captures the frame when recording
     * and releases the waits of the worker thread.
     */
    public final void renderFrame() {
        try {
            final long nanoTime = System.nanoTime();
            // Seconds on the nanoTime scale, compared with lastUpdate to pace captures.
            final double seconds = (double) nanoTime * 0.000000001;

            synchronized (viewSync) {
                // First half of the view handshake: marks that a frame has ended since showView
                // asked.
                if (viewSync.value == 1) {
                    viewSync.value = 2;
                }
            }

            // Installs the FMOD source lazily; any source set through setAudioSource or
            // setAudioFormat, earlier or later, takes its place and is not replaced back here.
            if (audioSource == null && fmodAudioSource != null) {
                setAudioSource(fmodAudioSource);
            }
            if (writer != null) {
                writer.onFrame(nanoTime);
            }
            if (writerReady) {
                ensureRenderer().finishFrame();
                // Captures at most once per interval. With an interval of 0.05 and lastUpdate at
                // 10.00, a frame at 10.03 s is skipped and one at 10.06 s is captured. lastUpdate
                // moves only when captureFrame succeeds, so a failed capture is retried on the
                // next frame.
                if (seconds - lastUpdate > BoardFilter.getInstance().getCaptureInterval()) {
                    if (writer.captureFrame(ensureRenderer(), nanoTime)) {
                        lastUpdate = seconds;
                    }
                }
                // The default framebuffer binding is reset to 0 once the frame is handled.
                NorratiaNative.setDefaultFramebuffer(0);
            }

            // Releases whoever waits on restartSync once per drawn frame.
            synchronized (restartSync) {
                if (restartSync.pending) {
                    restartSync.pending = false;
                    restartSync.notify();
                }
            }

            // Finish and stop are acknowledged only here, after this frame's capture, so the
            // worker resumes only once that capture is done.
            synchronized (finishSync) {
                if (finishSync.enabled) {
                    finishSync.enabled = false;
                    finishSync.notify();
                }
            }
            synchronized (stopSync) {
                if (stopSync.toggled) {
                    NorratiaNative.setDefaultFramebuffer(0);
                    // Release the writer's clock and drop its audio
                    if (writer != null) {
                        // The clock is released on the GL thread, where processFrame created it;
                        // nulling clock and audio means the next restart supplies fresh ones.
                        if (writer.clock != null) {
                            writer.clock.release();
                        }
                        writer.clock = null;
                        writer.audio = null;
                    }
                    stopSync.toggled = false;
                    stopSync.notify();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 10");
        }
    }

    private RenderSize updateEncoder() {
        try {
            // This is the current size of the framebuffer when rendering.
            final RenderSize size = GlStateUtil.getRenderSize();
            final int frameBufferId = GlStateUtil.getFramebufferId();

            // When updateSize returns true, the whole recording is stopped through Norratia.
            if (ensureRenderer().updateSize(size, frameBufferId)) {
                Norratia.stopRecording();
            }

            return size;

        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 11");
            // The null is passed on to the writer restart in processFrame.
            return null;
        }
    }

    public final void deleteFramebuffers() {
        try {
            // Acts only on an existing renderer and does not create one just to delete it.
            if (renderer != null) {
                Norratia.Logger.verbose("Deleting framebuffers.");
                renderer.deleteFramebuffers();
            } else {
                Norratia.Logger.error("Attempt to delete framebuffers with no openGL object.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 12");
        }
    }

    private GlStateUtil ensureRenderer() {
        try {
            // Created lazily, and only the GL-thread frame methods here call this. Framebuffer
            // capture uses a pool of BoardFilter's buffer count when threaded, or of one
            // otherwise; other boards use BasicGlState.
            if (renderer == null) {
                if (BoardFilter.getInstance().useFramebufferCapture()) {
                    int threadCount;
                    if (threadedEncoding) {
                        threadCount = BoardFilter.getInstance().getBufferCount();
                    } else {
                        threadCount = 1;
                    }
                    renderer = new PooledGlState(threadCount);
                } else {
                    renderer = new BasicGlState();
                }
            }
            return renderer;
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 13");
            // Callers dereference the result, so a null here throws into their own catch blocks.
            return null;
        }
    }

    /**
     * Creates the raw audio source once and sets it as the audio source.
     *
     * @param sampleRate  Sample rate of sound.
     * @param numChannels Number of channels.
     */
    public final void setAudioFormat(int sampleRate, int numChannels) {
        try {
            // The first format wins: later calls with other values keep the first source but still
            // set it as the audio source.
            if (audioConfig == null) {
                audioConfig = new RawAudioSource(sampleRate, numChannels);
            }
            setAudioSource(audioConfig);
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 14");
        }
    }

    /**
     * Passes audio samples on once the audio format has been set.
     *
     * @param payload     Array of audio samples.
     * @param numChannels Number of channels.
     */
    public static void writeAudioData(float[] payload, int numChannels) {
        try {
            // Samples that arrive before setAudioFormat are dropped with an error log.
            if (audioConfig == null) {
                Norratia.Logger.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
            } else {
                RawAudioSource.writeData(payload, numChannels);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 15");
        }
    }

    /**
     * Switches only the timing statistics; it does not start or stop capture.
     */
    public final void setRecording(boolean recording) {
        this.recording = recording;
    }
}
