/*
 * Runs recording control on a named handler thread and pairs it with the per-frame calls
 * processFrame and notifyFrameComplete, which the code's own comments place on the GPU thread. The
 * request methods only post numbered messages. startRecording, stopRecording, drainEncoder,
 * showView and captureScreenshot each set a flag on a shared sync object and wait, and the
 * per-frame calls clear the flag and notify. A session is started on the frame side by
 * restartGraphics, handed back through videoSync and wrapped in a writer; stopping releases its
 * codecs on the frame side. Audio comes from a static PCM source or from the FmodAudioSource set
 * up by initAudio.
 */
package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;

import com.norratia.android.AudioSource;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.InvalidVideoDialog;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.NorratiaEvents;
import com.norratia.android.NorratiaHandler;
import com.norratia.android.NorratiaHandlerThread;
import com.norratia.android.PcmAudioSource;
import com.norratia.android.WorkerExceptionHandler;
import com.norratia.android.config.WhitelistManager;

/**
 * The recording worker drives recording from its own thread: it sets up the
 * encoder session, exchanges requests with the GPU thread through the sync
 * objects below and launches the Norratia UI.
 */
public final class RecordingWorker extends NorratiaHandlerThread {
    // Selects the threaded encoder variants.
    private static boolean useAlternateCodec = true;

    static Object lock = new Object();

    /**
     * Source passed to encoder.start in restartGraphics. It is set by setAudioSource, or during a
     * frame by notifyFrameComplete from fmodAudioSource if it is still null.
     */
    private AudioSource audioSource;
    /**
     * Session object that restartGraphics creates on the frame side and shares with this thread
     * through videoSync. It is kept across recordings; on stop only its codecs are released.
     */
    private MediaEncoder encoder;
    /**
     * Set true whenever initFramebuffers rebuilds the framebuffers; nothing in this class sets it
     * back to false.
     */
    public static boolean framebuffersReset = false;

    /**
     * Non-null while a recording's writer exists. startRecording only builds a session when it is
     * null, and stopRecording clears it.
     */
    private VideoRecorder videoWriter;

    /**
     * Set when the first session restart happens and never set back to false here. After that,
     * processFrame checks the framebuffers on every frame even when allocation is delayed.
     */
    private boolean writerRestarting;
    // Whether the native default framebuffer has been initialized.
    private boolean framebufferInitialized;

    /**
     * Shared PCM source created by the first initAudioFormat call; writeAudioData drops data until
     * it exists.
     */
    private static PcmAudioSource audioConfig;
    private boolean timingEnabled; // Logs frame timing statistics when set

    /**
     * Timing statistics for processFrame: nanosecond totals of the gaps between frames, split by
     * whether recording was on, with their frame counts. The totals are never reset, so the logged
     * averages cover the whole run.
     */
    private long lastReportNanos;
    private int frameCount;
    private int recordedFrameCount;
    private long recordingNanos;
    private int idleFrameCount;
    private long idleNanos;
    private long lastFrameNanos;
    private boolean pending = false;
    /**
     * Each sync object serves as a monitor and carries a flag. The worker side sets the flag and
     * waits, and processFrame or notifyFrameComplete clears it and notifies, so a worker call
     * blocks until the next frame reaches that check.
     */
    private SessionState videoSync = new SessionState();
    private StopSignal stopSync = new StopSignal();
    private PauseSignal pauseSync = new PauseSignal();
    private ViewSignal showSync = new ViewSignal();
    private FrameInfo screenshotSync = new FrameInfo();
    private FrameSignal gpuSync = new FrameSignal();
    /**
     * Created lazily by getGlRenderer; its kind follows the whitelist's surface-encoder setting.
     */
    private GlStateManager glRenderer;
    /**
     * Video from the most recent stopRecording; showView requires it before opening the share
     * view.
     */
    private VideoRecord lastVideo;
    /**
     * Time in seconds of the last frame the encoder accepted, used to space written frames by the
     * frame interval.
     */
    private double lastFrameSeconds;
    
    /*
     * Sets up the FMOD audio source when running inside Unity and loads the
     * native audio library for it.
     */
    public static void initAudio() {
        // Nothing is set up unless the whitelist allows it; fmodAudioSource then stays as it was,
        // null at first.
        if(WhitelistManager.getInstance().isAllowed())
        {
            try
            {
                try
                {
                    // See whether we are running under Unity (FMOD)
                    String s = "com.unity3d.player.UnityPlayer";
                    Class<?> c;
                    // Class.forName throws when the class is absent, so a source is created only
                    // when that player class can be loaded.
                    c = Class.forName("com.unity3d.player.UnityPlayer");
                    if(c != null)
                    {
                        // Store the static FMOD audio source for later use
                        fmodAudioSource = new FmodAudioSource();
                    }
                } catch(ClassNotFoundException e) {
                    fmodAudioSource = null;
                }


                // The source depends on the native library. If loading fails through an exception
                // or a link error, the source is dropped and frames run without it.
                if(fmodAudioSource != null) {
                    try {
                        Norratia.Logger.info("Loading libkamcordaudio.so...");
                        System.loadLibrary("kamcordaudio");
                        Norratia.Logger.info("...done loading libkamcordaudio.so.");
                    } catch(Exception e) {
                        Norratia.Logger.error("Loading libkamcordaudio.so failed.");
                        e.printStackTrace();
                        fmodAudioSource = null;
                    }catch(UnsatisfiedLinkError e) {
                        Norratia.Logger.error("Linker error!");
                        e.printStackTrace();
                        fmodAudioSource = null;
                    }
                }
            } catch(Throwable t) {
            	t.printStackTrace();
                // Any other failure raises a fatal error, after which startRecording,
                // stopRecording and the encoder methods return early.
                Norratia.fatalError("Unexpected error in worker thread. Source: 1");
            }
        }
        return;
    }
    
    /**
     * Sets textureId to 1 as a request flag and waits. The next notifyFrameComplete reads the
     * screen into thumbnail, resets the flag and notifies. The thumbnail is cleared once taken,
     * and null is returned if the wait is interrupted.
     */
    public final Bitmap captureScreenshot() {
        synchronized (screenshotSync) {
            screenshotSync.textureId = 1;

            Bitmap result = null;
            try {
                // wait releases the monitor so that notifyFrameComplete can enter its own block on
                // screenshotSync.
                screenshotSync.wait();
                result = screenshotSync.thumbnail;
                screenshotSync.thumbnail = null;
            } catch (InterruptedException e) {
                Norratia.Logger.info("Communication with GPU thread interrupted during screenshot.");
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Names the thread and installs a handler for exceptions that escape it. The timing counters
     * start at zero, so the first timed frame only records a timestamp.
     */
    public RecordingWorker() {
        super("norratia-worker");
        framebufferInitialized = false;
        writerRestarting = false;

        recordingNanos = 0;
        frameCount = 0;
        idleNanos = 0;
        idleFrameCount = 0;
        lastFrameNanos = 0;

        lastFrameSeconds = 0.0;
        lastReportNanos = 0;

        timingEnabled = false;

        // Report uncaught exceptions from the worker thread.
        setUncaughtExceptionHandler(new WorkerExceptionHandler());
    }
    
    @Override
    protected final NorratiaHandler createHandler() {
        // Messages posted by the request methods are handled by a RecordingHandler on this
        // thread's looper.
        return new RecordingHandler(getLooper(), this);
    }

    /**
     * Replacing a non-null activity only logs a warning; showView uses the latest activity to
     * launch views and dialogs.
     */
    public final void setActivity(Activity a) {
        try {
            if (activity != null) {
                Norratia.Logger.warn("Activity set with activity already non-null.");
            }
            activity = a;
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 2");
        }
    }

    /**
     * Each request method posts a distinct what code from 1 to 7 to the handler and returns at
     * once without waiting; the handler decides what each code runs.
     */
    public final void requestStart() {
        Message m = Message.obtain(handler, 1);
        handler.sendMessage(m);
        return;
    }
    public final void requestPause() {
        Message m = Message.obtain(handler, 4);
        handler.sendMessage(m);
    }
    public final void requestStopRecording() {
        Message m = Message.obtain(handler, 2);
        handler.sendMessage(m);
        return;
    }
    public final void requestShowView() {
        Message m = Message.obtain(handler, 3);
        handler.sendMessage(m);
    }
    public final void requestDeleteFramebuffers() {
        Message m = Message.obtain(handler, 5);
        handler.sendMessage(m);
    }
    public final void requestFinish() {
        Message m = Message.obtain(handler, 6);
        handler.sendMessage(m);
 
        return;
    }    
    public final void requestRelease() {
        Message m = Message.obtain(handler, 7);
        handler.sendMessage(m);
    }
    
    private Activity activity;

    /*
     * Asks the GPU thread for a fresh encoder session and blocks until it has
     * been handed over, then creates the video object for it.
     */
    final void startRecording() {
        if (Norratia.fatalError())
            return;

        Norratia.Logger.info("startRecording called.");
        // The native default framebuffer is set up once per worker, before the first session.
        if (!framebufferInitialized) {
            NorratiaNative.initDefaultFramebuffer();
            framebufferInitialized = true;
        }

        // When a writer already exists the call only logs, so repeated starts do not build a
        // second session.
        if(videoWriter == null) {
            synchronized(videoSync) {
                videoSync.finished = true;
                try {
                    // wait releases videoSync so that processFrame can see finished, restart the
                    // session and notify. The call blocks until a frame has been processed.
                    videoSync.wait();
                    Norratia.Logger.info("Creating new Video object.");
                    encoder = videoSync.session;
                    // Without a video codec the session cannot be used: a fatal error is raised
                    // and no writer is made.
                    if (encoder.hasVideo()) {
                        // Clearing the handed-over session leaves encoder as the only reference
                        // kept here.
                        videoSync.session = null;
                        int sdkVersion = Build.VERSION.SDK_INT;
                        // API level 18 and up get a MediaMuxerRecorder and older levels a
                        // MuxerRecorder; both wrap the same encoder.
                        if (sdkVersion >= 18) {
                            videoWriter = new MediaMuxerRecorder(encoder);
                        } else {
                            videoWriter = new MuxerRecorder(encoder);
                        }
                        Norratia.setCurrentVideo(videoWriter.video);

                        // Voice starts only when the global voice overlay flag and the stored
                        // voice_overlay_enabled preference are both true. Otherwise voiceWriter is
                        // cleared before the codecs start.
                        if(Norratia.voiceOverlayEnabled()) {
                            SharedPreferences prefs = Norratia.getSharedPreferences();
                            boolean overlay = prefs.getBoolean("voice_overlay_enabled", false);
                            if(overlay) {
                                encoder.startVoice();
                            } else {
                                encoder.voiceWriter = null;
                            }
                        } else {
                            encoder.voiceWriter = null;
                        }

                        encoder.startCodecs();
                        NorratiaEvents.logEvent(0);
                        if(videoWriter == null) {
                            Norratia.Logger.info("Video object null.");
                        } else {
                            Norratia.Logger.info("Video object created.");
                        }
                    } else {
                        Norratia.fatalError("Video codec failed to init");
                        Norratia.Logger.info("No video codec, worker shutting down before start recording.");
                        return;
                    }
                } catch (InterruptedException e) {
                    Norratia.Logger.info("Norratia-worker-thread communication with GPU thread interrupted.");
                    e.printStackTrace();
                }
            }
        }
        Norratia.Logger.info("...done starting recording.");
    }

    final void stopRecording(boolean finalStop) {
        if (Norratia.fatalError())
            return;

        Norratia.Logger.info("stopRecording called.");
        // The encoder is stopped before the handshake; the codecs themselves are released by
        // notifyFrameComplete while it holds stopSync.
        if (encoder != null)
            encoder.stop(true);

        // Blocks until the next notifyFrameComplete has released the codecs and notified.
        synchronized (stopSync) {
            stopSync.requested = true;
            try {
                stopSync.wait();
            } catch (InterruptedException e) {
                Norratia.Logger.info("Norratia-worker-thread communication with GPU thread interrupted.");
                e.printStackTrace();
            }
        }

        // The finished video becomes the last video that showView checks, and clearing videoWriter
        // lets the next startRecording build a new session.
        if (videoWriter != null) {
            Norratia.setLastVideo(videoWriter.video);
            lastVideo = videoWriter.video;
            videoWriter = null;
        }
    }

    final void flushEncoder() {
        if (Norratia.fatalError())
            return;

        // The encoder is paused only while a writer exists; drainEncoder is where it is resumed.
        if (videoWriter != null)
            encoder.pause();
    }

    final void drainEncoder() {
        if (Norratia.fatalError())
            return;

        if (videoWriter != null) {
            // Waits for one notifyFrameComplete before resuming, so the resume comes after that
            // frame has finished.
            synchronized (pauseSync) {
                pauseSync.requested = true;
                try {
                    pauseSync.wait();
                } catch (InterruptedException e) {
                    Norratia.Logger.info("Norratia-worker-thread communication with GPU thread interrupted.");
                    e.printStackTrace();
                }
            }
            encoder.resume();
        }
    }

    /**
     * Mode 0 opens the share view and mode 1 the settings view. Other modes fail the enable check
     * below and only report that no view appeared.
     */
    final void showView(int mode) {
        // After a fatal error only the settings view may still be shown.
        if (Norratia.fatalError() && mode != 1) {
            Norratia.Logger.info("Not showing UI because of fatal error.");
            Norratia.notifyViewDidNotAppear(true);
            return;
        }

        // Don't show the share UI if the video is not done being written
        if (mode == 0
                && (lastVideo == null || !lastVideo.uploading
                        || encoder.isRecording())) {
            // Reached when lastVideo is missing or not marked uploading, or when the encoder is
            // still recording. isRecording is checked only once the first two tests pass.
            Norratia.Logger.info("Not showing share UI because the video isn't complete!");
            Norratia.notifyViewDidNotAppear(true);
            if (Norratia.videoIncompleteWarningEnabled()) {
                // The warning dialog is optional. An IllegalStateException from showing it is
                // logged and the call still returns.
                DialogFragment newFragment = new InvalidVideoDialog();
                try {
                    newFragment.show(activity.getFragmentManager(),
                            "InvalidVideoDialogFragment");
                } catch (IllegalStateException e) {
                    Norratia.Logger
                            .error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
                    e.printStackTrace();
                }
            }
            return;
        }

        if (!((mode == 0 && Norratia.isEnabled())
                || (mode == 1 && WhitelistManager.getInstance()
                        .isRecordingAllowed()))){
            // Mode 0 needs Norratia enabled, and mode 1 needs the whitelist to allow recording.
            Norratia.notifyViewDidNotAppear(true);
            return;
        }
        
        // Appearance is reported before the handshake below, which can block for up to a frame.
        Norratia.notifyViewDidAppear();

        // Notify the GPU thread that we are ready to show the view, and wait
        // for it to acknowledge.
        synchronized (showSync) {
            // notifyFrameComplete moves state from 1 to 2, and the next processFrame moves it from
            // 2 to 0 and notifies. The view therefore launches only after one frame has ended and
            // the following frame has started.
            showSync.state = 1;
            try {
                showSync.wait();
            } catch (InterruptedException e) {
                Norratia.Logger
                        .info("Norratia-worker-thread communication with GPU thread interrupted during showView.");
                e.printStackTrace();
            }
        }

        // Show the viewer
        switch (mode) {
        case 0:
            // Both modes launch the same activity and differ only in the mode extra.
            Intent intent = new Intent(activity, NorratiaActivity.class);
            intent.putExtra("mode", 0);
            activity.startActivity(intent);
            break;
        case 1:
            Intent settingsIntent = new Intent(activity, NorratiaActivity.class);
            settingsIntent.putExtra("mode", 1);
            activity.startActivity(settingsIntent);
            break;
        default:
        }
        return;
    }
    
    /**
     * Called at the start of a frame; it returns false only when an unexpected throwable has
     * raised a fatal error. It must run before notifyFrameComplete in each frame, because it sets
     * videoActive, which notifyFrameComplete reads.
     */
    public final boolean processFrame() {
        try { 
            long start = 0;
            double recordingPctCpuTime = 0;
            double idlePctCpuTime = 0;
            double deltaPctCpuTime = 0;
            try {
                if (timingEnabled) {
                    start = System.nanoTime();
                    // The first timed frame only stores a timestamp. Each later frame adds the gap
                    // since the previous one to the recording total or the idle total.
                    if (lastFrameNanos != 0) {
                        if (Norratia.isRecording()) {
                            recordingNanos += start - lastFrameNanos;
                            recordedFrameCount++;
                        } else {
                            idleNanos += start - lastFrameNanos;
                            idleFrameCount++;
                        }
                    }
                    lastFrameNanos = start;
    
                    frameCount++;
                    // frameCount cycles from 0 to 199, and a report is logged each time it reaches
                    // 199, which is once every 200 frames.
                    frameCount %= 200;
                    if (frameCount == 199) {
                        // Dividing nanoseconds by 200 frames times 1e6 gives mean milliseconds per
                        // frame: 200 frames over 3.4e9 ns log an interval of 17. The first report
                        // counts from zero, not from an earlier report.
                        double divisor = 200000000;
                        double deltaT = start - lastReportNanos;
                        double interval = deltaT / divisor;
                        // The idle and recording values are cumulative means in milliseconds per
                        // frame. With no frames of a kind, the double division yields NaN instead
                        // of throwing.
                        idlePctCpuTime = idleNanos / (idleFrameCount * 1000000.0);
                        recordingPctCpuTime = recordingNanos
                                / (recordedFrameCount * 1000000.0);
                        deltaPctCpuTime = recordingPctCpuTime - idlePctCpuTime;
    
                        Norratia.Logger.info("interval: " + interval + " sans-rec: "
                                + idlePctCpuTime + " with-rec: "
                                + recordingPctCpuTime + " penalty: " + deltaPctCpuTime
                                + "\n");
                        lastReportNanos = start;
                    }
                }
            } catch(Throwable t) {
            	t.printStackTrace();
                Norratia.fatalError("Unexpected error in worker thread. Source: 9");
            }
    
            FrameSize surfaceSize = null;
            // Framebuffers are checked on every frame unless allocation is delayed; once a session
            // restart has happened they are checked either way.
            if (!Norratia.getDelayAllocation() || writerRestarting)
                surfaceSize = initFramebuffers();
    
            // Acknowledge a pending showView() request so that it can go on.
            synchronized (showSync) {
                // Second half of the showView handshake: state 2 was set by notifyFrameComplete in
                // the previous frame.
                if (showSync.state == 2) {
                    showSync.state = 0;
                    showSync.notify();
                }
            }
    
            // Restart the writer when startRecording() asks for a new session
            synchronized (videoSync) {
                // startRecording has set finished and is waiting. The framebuffers are refreshed,
                // the frame is prepared and the encoder is restarted before the session is handed
                // over and the waiter is woken.
                if (videoSync.finished) {
                    writerRestarting = true;
    
                    surfaceSize = initFramebuffers();
    
                    getGlRenderer().prepareFrame();
                    
                    restartGraphics(surfaceSize);
    
                    videoSync.finished = false;
                    videoSync.session = encoder;
                    videoSync.notify();
                }
            }
            if(encoder != null) {
                // videoActive keeps its last value while no encoder exists, and it starts as
                // false.
                videoActive = encoder.isRecording();
            }
            
            if (videoActive) {
                getGlRenderer().signalWriter();
            }
        } catch(Throwable t) { 
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 7");
            return false;
        }
        return true;
    }

    private boolean videoActive;

    /**
     * Called at the end of a frame. It advances or answers each pending worker request, feeds the
     * encoder clock and writes a video frame when one is due; each handshake block wakes its
     * waiter at most once per call.
     */
    public final void notifyFrameComplete() {
        try { 
            long now = System.nanoTime();
            double nowSeconds = now * 1.0e-9;
    
            synchronized(showSync) {
                if (showSync.state == 1) {
                    // First half of the showView handshake; the waiter is woken by the next
                    // processFrame, not here.
                    showSync.state = 2;
                }
            }
    
            // Wake up someone waiting for a screenshot.
            synchronized(screenshotSync) {
                if (screenshotSync.textureId == 1) {
                    screenshotSync.textureId = 0;
                    screenshotSync.thumbnail = GlStateManager.readScreenshot();
                    screenshotSync.notify();
                }
            }
            
            // The FmodAudioSource is attached on the first frame that finds no audio source, so it
            // never replaces a source set earlier.
            if(audioSource == null && fmodAudioSource != null) {
                setAudioSource(fmodAudioSource);
            }
            
            if (encoder != null)
                encoder.updateClock(now);
    
            if (videoActive) {
                getGlRenderer().beginFrame();
                // A frame is written only when more than the frame interval, in seconds, has
                // passed since the last accepted frame. With an interval of 0.033 and frames every
                // 0.0167 s, every other frame is written. A rejected write leaves lastFrameSeconds
                // unchanged, so the next frame tries again.
                if ((nowSeconds - lastFrameSeconds) > WhitelistManager.getInstance().getFrameInterval()) {
                    if (encoder.writeVideoFrame(getGlRenderer(), now)) {
                        lastFrameSeconds = nowSeconds;
                    }
                }
    
                NorratiaNative.setDefaultFramebuffer(0);
            }
    
            // Notify the worker thread that we are done with the work.
    
            synchronized (gpuSync) {
                // gpuSync is shared with the surface encoders built in restartGraphics; its waiter
                // is released here at most once per frame.
                if (gpuSync.requested) {
                    gpuSync.requested = false;
                    gpuSync.notify();
                }
            }
    
            synchronized(pauseSync) {
                if (pauseSync.requested) {
                    pauseSync.requested = false;
                    pauseSync.notify();
                }
            }
    
            synchronized (stopSync) {
                if (stopSync.requested) {
                    // The codecs are released here rather than on the worker, then cleared so that
                    // later stop requests skip them. The encoder object itself is kept for the
                    // next session.
                    NorratiaNative.setDefaultFramebuffer(0);
                    if (encoder != null) {
                        if (encoder.videoEncoder != null) {
                            encoder.videoEncoder.release();
                        }
                        if (encoder.audioEncoder != null) {
                            encoder.audioEncoder.release();
                        }
                        encoder.videoEncoder = null;
                        encoder.audioEncoder = null;
                    }
                    stopSync.requested = false;
                    stopSync.notify();
                }
            }
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 10");
        }
    }

    private FrameSize initFramebuffers() {
        try { 
            FrameSize surfaceSize;
            surfaceSize = GlStateManager.getFrameSize();
    
            // A non-zero reason from the renderer means the framebuffers are rebuilt for this
            // size. If bit 0 of the reason is clear, recording is stopped as well: reason 2 stops
            // it, while reasons 1 and 3 keep it going.
            int reason = getGlRenderer().getFramebufferReason(surfaceSize);
            if (reason != 0) {
                Norratia.Logger.info("Initializing framebuffers with reason: " + reason);
                getGlRenderer().reinitFramebuffers(surfaceSize, reason);
                framebuffersReset = true;
                if ((reason & 1) == 0)
                    Norratia.stopRecording();
            }
            return surfaceSize;
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 11");
        }
        // Reached only after a throwable, once a fatal error has been raised.
        return null;
    }

    private void restartGraphics(FrameSize size) {
        try { 
        	Norratia.Logger.info("Restarting writer...");
            // The encoder object is created once and restarted for each later session.
            if (encoder == null) {
                encoder = new MediaEncoder();
            }
            
            RecordingContext ctx = getGlRenderer().context;
            
            FrameTimer video = null;
            // Only the surface encoders receive gpuSync, which notifyFrameComplete notifies.
            // useAlternateCodec picks the threaded variant of either kind.
            if(WhitelistManager.getInstance().usesSurfaceEncoder())
            {
                if(useAlternateCodec)
                    video = new ThreadedSurfaceEncoder(ctx, gpuSync);
                else 
                    video = new DirectSurfaceEncoder(ctx, gpuSync);
            }
            else
            {
                if(useAlternateCodec)
                    video = new ThreadedBufferEncoder(ctx);
                else
                    video =  new DirectBufferEncoder(ctx);
            }
            AudioEncoder audio = new AudioEncoder();            
            // The audioSource held at this moment, possibly null, is the one passed to the
            // session.
            encoder.start(video, size, audio, audioSource);
            // Missing video is fatal. Missing audio with a source present only logs, and recording
            // continues with video alone.
            if (!encoder.hasVideo()) {
                Norratia.fatalError("No video codec available.");
            }

            if (audioSource != null && encoder.hasVideo() && !encoder.hasAudio()) {
                Norratia.Logger.warn("Norratia: No audio codec available.  Attempting to proceed with video only.");
            }
            Norratia.Logger.info("...done restarting writer.");
        } 
        catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 8");
        }
    }

    public final void deleteFramebuffers() {
        try { 
            // Without a renderer there is nothing to delete, so the call only logs an error; it
            // does not create one.
            if(glRenderer != null) {
                Norratia.Logger.info("Deleting framebuffers.");
                glRenderer.deleteFramebuffers();
            } else {
                Norratia.Logger.error("Attempt to delete framebuffers with no openGL object.");
            }
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 12");
        }
    }

    private GlStateManager getGlRenderer() {
        try { 
            if (glRenderer == null) {
                // In surface mode with the threaded codec, the buffer count is the whitelist's
                // framebuffer limit, otherwise it is one; buffer mode uses the other manager. The
                // choice is made once and then kept.
                if (WhitelistManager.getInstance().usesSurfaceEncoder()) {
                    int bufCount = 1;
                    if(useAlternateCodec) {
                        bufCount = WhitelistManager.getInstance().getFramebufferLimit();
                    }
                    glRenderer = new SurfaceGlStateManager(bufCount);
                } else {
                    glRenderer = new BufferGlStateManager();
                }
            }
            return glRenderer;
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 13");
        }
        // null is returned only after a fatal error has been raised.
        return null;
    }

    public final void initAudioFormat(int sampleRateInHz, int channelCount) {
        try {
            // The PCM source is created once, so later calls keep the first sample rate and
            // channel count. Each call still makes it this worker's audio source, replacing any
            // earlier one.
            if (audioConfig == null) {
                audioConfig = new PcmAudioSource(sampleRateInHz, channelCount);
            }
            setAudioSource(audioConfig);
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 14");
        }
    }
    

    /**
     * Static, so it needs no worker instance. It forwards data to the shared PCM source and drops
     * it with an error until initAudioFormat has run.
     */
    public static void writeAudioData(float[] data, int channelCount) {
        try { 
            if (audioConfig == null) {
                Norratia.Logger.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
                return;
            }
            
            audioConfig.handleAudioData(data, channelCount);
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 15");
        }
    }    

    public final void setAudioSource(AudioSource audioSource) {
        try { 
            // A second source replaces the first with only an info log.
            if (this.audioSource != null)
                Norratia.Logger.info("Attempt to add more than one audio source.  Replacing old one.");
    
            this.audioSource = audioSource;
        } catch(Throwable t) {
        	t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 5");
        }
    }

    public final void setTimingEnabled(boolean newVal) {
        // Turns the processFrame timing log, written once every 200 frames, on or off.
        timingEnabled = newVal;
    }

    /**
     * Set by initAudio and cleared if its native library fails to load; notifyFrameComplete
     * attaches it when no other source is set.
     */
    private static FmodAudioSource fmodAudioSource;
}
