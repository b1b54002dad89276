/*
 * Drives screen recording from a worker thread whose public request methods only post numbered
 * messages to its handler, so the real work runs later on this thread's looper. drawFrame and
 * syncFrame exchange frames, screenshots and UI readiness with blocked callers through shared
 * monitor objects. Starting a recording spawns a MuxerThread, a MuxerThread2 and an optional
 * AudioEncoderThread and BufferWriterThread, tied together by one CountDownLatch. Stopping joins
 * them and hashes the finished clip; a final stop also merges the clips, writes a thumbnail and
 * marks the video complete. initialize loads device settings and native libraries once, and
 * saveRecordingState/restoreRecordingState carry an active recording across interruptions through
 * shared preferences.
 */
package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Message;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.AudioSource;
import com.norratia.android.ComponentCallbacksHolder;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.WorkerHandler;
import com.norratia.android.NorratiaHandlerThread;
import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.ActivityLifecycleTracker;
import com.norratia.android.CrashReporter;
import com.norratia.android.UploadService;
import com.norratia.android.capability.Settings;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.renderer.UploadBuilder;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.NoVideoDialog;
import com.norratia.android.font.FontLoader;

import app.media.util.FileStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Handler messages run on this thread, while drawFrame, syncFrame and captureScreenshot run on
 * whatever thread calls them, so the monitor objects below carry the handshakes between the two
 * sides.
 */
public final class Recorder extends NorratiaHandlerThread {

    /**
     * Monitor that startRecording waits on until the first drawFrame has set dimensions; drawFrame
     * wakes it after each copied frame, syncFrame stores the renderer's next texture in its value,
     * and MuxerThread2 receives it.
     */
    private IntHolder bufferPool = new IntHolder();
    /**
     * Shared with MuxerThread2; while its enabled flag is set, each syncFrame notifies it and then
     * blocks until some thread notifies it back.
     */
    private Flag sampleFilter = new Flag();
    /**
     * Three-state handshake: showUi sets 1 and waits, syncFrame moves 1 to 2, and drawFrame moves
     * 2 to 0 and wakes the waiter, so showUi resumes only after a syncFrame followed by a
     * drawFrame.
     */
    private IntHolder uiSync = new IntHolder();
    /**
     * index 1 marks a pending screenshot request; syncFrame fills bitmap, resets index to 0 and
     * notifies the waiting caller.
     */
    private BitmapFrame screenshotSync = new BitmapFrame();
    private AudioSource audioSource;
    /**
     * Static, so both sources outlive any one Recorder; initialize sets fmodAudioSource only when
     * the audio library loads and its native init returns true, and otherwise leaves it null.
     */
    private static FmodAudioSource fmodAudioSource;
    /**
     * Created once by setAudioFormat; static writeAudioData drops samples while it is still null.
     */
    private static com.norratia.android.NativeAudioSource audioFormat;

    /**
     * Waits with no timeout until a syncFrame call serves the request, so calling it on the same
     * thread that calls syncFrame would block forever. The slot is cleared after reading so one
     * bitmap is never returned twice; an interrupt returns null.
     */
    public final Bitmap captureScreenshot() {
        Bitmap bitmap = null;
        synchronized (this.screenshotSync) {
            this.screenshotSync.index = 1;
            try {
                this.screenshotSync.wait();
                bitmap = this.screenshotSync.bitmap;
                this.screenshotSync.bitmap = null;
            } catch (InterruptedException e) {
                Norratia.Logger.verbose("Communication with GPU thread interrupted during screenshot.");
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * The four thread fields stay non-null from startRecording until stopRecording joins them;
     * isRecordingActive and the start guard check whether any of them is still alive.
     */
    private MuxerThread videoThread;

    private MuxerThread2 muxerThread;
    private AudioEncoderThread audioThread;
    private BufferWriterThread bufferThread;
    private FrameCounter frameTimer = new FrameCounter();

    /**
     * Overwritten at the start of every drawFrame from the GL surface size, and null until the
     * first drawFrame runs.
     */
    private Dimensions dimensions = null;
    /**
     * Lets startRecording initialize the native default framebuffer only on its first call.
     */
    private boolean framebufferReady = false;
    /**
     * Volatile so that shutDown, which may run on another thread, sees whether initialize has
     * finished and loaded the native library.
     */
    private volatile boolean initialized = false;
    private volatile boolean nativeLoaded = false;
    /**
     * Set by shutDown; initialize reads it right after loading the native library to choose
     * shutdown over EGL setup.
     */
    private boolean shuttingDown = false;

    /**
     * Profiling counters change only while profiling is on; frameCounter cycles through 0..199 and
     * a report is logged each time it reaches 199.
     */
    private boolean profiling = false;
    private long profileStartNanos = 0;
    private int frameCounter = 0;
    private int recordedFrames = 0;
    private long recordedNanos = 0;
    private int idleFrames = 0;
    private long idleNanos = 0;
    private long lastFrameNanos = 0;

    /**
     * Set true by startRecording before it waits for dimensions and false at the end of
     * stopRecording; drawFrame copies frames only while it is true.
     */
    private volatile boolean recording;
    /**
     * Set by drawFrame after a frame copy and cleared by syncFrame once the next texture has been
     * fetched.
     */
    private volatile boolean needsFrameReset;

    /**
     * Set true by every initFramebuffers call; it is public and static so code outside this
     * instance can read it.
     */
    public static volatile boolean initializingFramebuffers = false;
    private FramebufferHelper glRenderer;

    /**
     * Names the thread "norratia-worker" and routes its uncaught exceptions to a CrashReporter.
     */
    public Recorder() {
        super("norratia-worker");
        setUncaughtExceptionHandler(new CrashReporter());
    }

    @Override
    protected final WorkerHandler createHandler() {
        // Binds the handler to this thread's looper and passes itself, so message handling can
        // call back into the package-private recording methods.
        return new RecordingHandler(getLooper(), this);
    }

    public final void shutDown() {
        // The native call runs only once initialize has loaded the library. Before that, initialize
        // checks shuttingDown itself after loading the library.
        if (initialized && nativeLoaded) {
            NorratiaNative.shutDownEglPatch();
        }
        shuttingDown = true;
    }

    public final void showEditor() {
        // Like the other request methods below, this only posts a message code (here 1) for the
        // RecordingHandler to handle on this thread, and returns at once.
        handler.sendMessage(Message.obtain(handler, 1));
    }

    public final void prepareSession() {
        handler.sendMessage(Message.obtain(handler, 4));
    }

    public final void postPayload(Object obj) {
        // The caller's object travels in message.obj under code 9.
        Message message = Message.obtain(handler, 9);
        message.obj = obj;
        handler.sendMessage(message);
    }

    public final void stopWorker() {
        handler.sendMessage(Message.obtain(handler, 10));
    }

    public final void requestStartRecording() {
        handler.sendMessage(Message.obtain(handler, 2));
    }

    public final void requestStopRecording() {
        handler.sendMessage(Message.obtain(handler, 3));
    }

    public final void requestPause() {
        handler.sendMessage(Message.obtain(handler, 5));
    }

    public final void requestResume() {
        handler.sendMessage(Message.obtain(handler, 6));
    }

    public final void requestFrame() {
        handler.sendMessage(Message.obtain(handler, 8));
    }

    /**
     * A second source replaces the first. startRecording reads the field only when a recording
     * begins, so a change takes effect from the next recording.
     */
    public final void setAudioSource(AudioSource audioSource) {
        try {
            if (this.audioSource != null) {
                Logger.verbose("Attempt to add more than one audio source.  Replacing old one.");
            }
            this.audioSource = audioSource;
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 5");
        }
    }

    /**
     * Does nothing after a fatal error and only logs a warning if any recording thread is still
     * alive. Otherwise it prepares the video entry, then starts the worker threads that share one
     * latch.
     */
    final void startRecording(boolean isSplitClip) {
        if (Norratia.fatalError()) {
            // Don't record anything after a fatal error.
            return;
        }
        Logger.verbose("Received startRecording...");

        if (framebufferReady == false) {
            NorratiaNative.initDefaultFramebuffer();
            framebufferReady = true;
        }

        // With any old thread still alive, nothing is changed, not even the split clip count.
        if ((videoThread != null && videoThread.isAlive()) ||
                (muxerThread != null && muxerThread.isAlive()) ||
                (audioThread != null && audioThread.isAlive()) ||
                (bufferThread != null && bufferThread.isAlive())) {
            Logger.warn("Norratia.startRecording() called, but Norratia is still recording!");
        } else {

            // Set before the dimensions wait below, because drawFrame wakes bufferPool only while
            // recording is true.
            recording = true;
            Video currentVideo = Norratia.getCurrentVideo();

            // A split continues the current video as its next clip; with no current video, a split
            // falls through to creating a new one.
            if (isSplitClip && currentVideo != null) {
                // Continue the current video with a new clip.
                currentVideo.clipCount++;
            } else {
                // Create a new video
                currentVideo = FileStorage.createTempClip();
                Norratia.setCurrentVideo(currentVideo);

                // Rewrite the manifest file and append the new video to it.
                String newContents = "";
                // Each manifest line is "<time> <id>": the clip folder for that id is deleted
                // unless it is uploading, and the line is kept only if it is uploading or the
                // delete failed. Lines with fewer than two tokens are dropped.
                try {
                    File manifestFile = new File(FileStorage.getCachePath() + "/norratia-manifest.txt");
                    if (!manifestFile.exists()) {
                        File videoCacheDir = new File(FileStorage.getCachePath());
                        if (videoCacheDir.exists() || videoCacheDir.mkdirs()) {
                            manifestFile.createNewFile();
                        } else {
                            throw new IOException();
                        }
                    }
                    BufferedReader manifestReader = new BufferedReader(new FileReader(manifestFile));
                    String line;
                    while ((line = manifestReader.readLine()) != null) {
                        String[] lineComponents = line.split("\\s+");
                        if (lineComponents.length >= 2) {
                            String videoId = lineComponents[1];
                            File videoFile = new File(FileStorage.getCachePath() + "/" + videoId);
                            if (UploadService.isUploading(videoId) || !FileStorage.deleteRecursively(videoFile)) {
                                newContents += line + '\n';
                            }
                        }
                    }
                    manifestReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A read failure raises the fatal error but still goes on to overwrite the
                    // manifest with whatever lines were gathered.
                    Norratia.fatalError("Couldn't get access to the video cache directory.");
                }
                try {
                    File manifestFile = new File(FileStorage.getCachePath() + "/norratia-manifest.txt");
                    // Truncates the manifest, writes back the kept lines and appends the new video
                    // with the current time in milliseconds.
                    FileWriter manifestWriter = new FileWriter(manifestFile, false);
                    manifestWriter.write(newContents);
                    manifestWriter.write(new Date().getTime() + " " + currentVideo.id + "\n");
                    manifestWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Norratia.fatalError("Couldn't get access to the video cache directory.");
                }
            }

            boolean enableAudio = (this.audioSource != null);
            boolean enableVoiceOver = (NorratiaSettings.getVoiceOverlayEnabled() && NorratiaSettings.getVoiceRecordingOn());
            // One latch count for MuxerThread2 plus one for each optional thread; with an audio
            // source set and voice-over off, the count is 2.
            int latchCount = 1 + (enableAudio ? 1 : 0) + (enableVoiceOver ? 1 : 0);
            CountDownLatch doneLatch = new CountDownLatch(latchCount);

            // The first recording can arrive before any frame has been drawn; in that case this
            // waits for drawFrame's notifyAll on bufferPool, which also follows the first
            // dimensions update.
            if (this.dimensions == null) {
                synchronized (this.bufferPool) {
                    try {
                        this.bufferPool.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The MuxerThread starts first because the other threads receive it, or MuxerThread2,
            // in their constructors.
            this.videoThread = new MuxerThread(currentVideo, enableAudio);
            this.videoThread.start();

            // start the various audio and mixing threads.
            this.muxerThread = new MuxerThread2(frameTimer, videoThread, dimensions, bufferPool, sampleFilter, doneLatch);
            this.muxerThread.start();

            if (enableAudio) {
                this.audioThread = new AudioEncoderThread(videoThread, muxerThread, audioSource, doneLatch);
                this.audioThread.start();
            }

            if (enableVoiceOver) {
                this.bufferThread = new BufferWriterThread(currentVideo, muxerThread, new MicAudioSource(65536), doneLatch);
                this.bufferThread.start();
            }
            AnalyticsManager.trackEvent(0);
        }
        Logger.verbose("... Done starting recording.");
    }

    /**
     * Does nothing after a fatal error. It clears the running flags, joins every thread, hashes
     * the clip just finished and, unless this is a split, finishes the whole video.
     */
    final void stopRecording(boolean isSplitClip) {
        if (Norratia.fatalError()) {
            // Don't record anything after a fatal error.
            return;
        }
        Logger.verbose("Received stopRecording...");
        // Read before the fields are nulled below; it records whether this call actually ended a
        // clip.
        boolean hadClip = this.videoThread != null;

        // Signal threads to stop
        if (this.muxerThread != null) {
            // The MuxerThread gets no flag here; it is joined first, so this call waits until it
            // ends on its own.
            this.muxerThread.running = false;
        }
        if (this.audioThread != null) {
            this.audioThread.running = false;
        }
        if (this.bufferThread != null) {
            this.bufferThread.running = false;
        }

        try {
            if (this.videoThread != null) {
                this.videoThread.join();
                this.videoThread = null;
            }
            if (this.muxerThread != null) {
                this.muxerThread.join();
                this.muxerThread = null;
            }
            if (this.audioThread != null) {
                this.audioThread.join();
                this.audioThread = null;
            }
            if (this.bufferThread != null) {
                this.bufferThread.join();
                this.bufferThread = null;
            }

            // save a hash of the last clip
            Video currentVideo = Norratia.getCurrentVideo();
            if (currentVideo != null && hadClip) {
                // Hashes the clip that was just closed, e.g. with clipCount 3 it hashes clip index
                // 2.
                int splitIndex = currentVideo.clipCount - 1;
                currentVideo.clipHashes.add(FileStorage.fileSha256(currentVideo.getClipPath(splitIndex)));
            }

            // Runs only on a final stop, and only if a clip just ended or the current video is not
            // already the one offered for sharing.
            if (!isSplitClip && currentVideo != null && (hadClip || currentVideo != Norratia.getVideoToShare())) {
                // complete stays false while merging, so the share UI refuses the video until
                // every step below succeeds.
                currentVideo.complete = false;
                Norratia.setLastVideo(currentVideo);

                try {
                    // do hash checks
                    boolean hashesMatch = currentVideo.clipHashes.size() == currentVideo.clipCount;
                    for (int clipIndex = 0; clipIndex < currentVideo.clipCount && hashesMatch; clipIndex++) {
                        if (!currentVideo.clipHashes.get(clipIndex).equals(FileStorage.fileSha256(currentVideo.getClipPath(clipIndex)))) {
                            Logger.warn("Hash check failed when merging clips.");
                            hashesMatch = false;
                        }
                    }
                    if (!hashesMatch) {
                        currentVideo.tampered = true;
                    }

                    // add config data
                    long[] clipLengths = FileStorage.concatenateClips(currentVideo);
                    long totalLength = 0;
                    for (long clipLength : clipLengths) {
                        totalLength += clipLength;
                    }
                    FontLoader.mixVoiceTrack(currentVideo, clipLengths);

                    // write the thumbnail
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.getVideoPath(), 1);
                    if (thumbnail == null) {
                        Logger.verbose("Unable to get thumbnail! Creating a blank thumbnail...");
                        thumbnail = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
                    }
                    File thumbnailFile = new File(currentVideo.getThumbnailPath());
                    // Write errors are ignored, and the thumbnail path is announced even if the
                    // file was not written.
                    try {
                        FileOutputStream out = new FileOutputStream(thumbnailFile);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException ignored) {
                    } catch (IOException ignored) {
                    }
                    Norratia.notifyVideoThumbnailReadyAtFilePath(thumbnailFile.getAbsolutePath());


                    // hash of the merged video
                    currentVideo.videoHash = FileStorage.fileSha256(currentVideo.getVideoPath());

                    // Short recordings are not valid
                    if (totalLength > 1000000) {
                        currentVideo.complete = true;
                    }

                } catch (Throwable e) {
                    Logger.error("There was a problem completing the video!");
                    e.printStackTrace();
                    currentVideo.complete = false;
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        recording = false;

        Logger.verbose("... Done stopping recording.");
    }

    /**
     * Pauses the frame timer first, then the audio and microphone threads, and the MuxerThread
     * last.
     */
    final void pauseRecording() {
        if (Norratia.fatalError()) {
            // Don't record anything after a fatal error.
            return;
        }
        Logger.verbose("Pausing recording...");
        if (this.muxerThread != null) {
            this.muxerThread.frameTimer.pause();
        }
        if (this.audioThread != null) {
            this.audioThread.paused = true;
        }
        if (this.bufferThread != null) {
            this.bufferThread.paused = true;
        }
        if (this.videoThread != null) {
            this.videoThread.paused = true;
        }
    }

    /**
     * Unpauses the MuxerThread before the frame timer, the reverse of where pauseRecording pauses
     * it.
     */
    final void resumeRecording() {
        if (Norratia.fatalError()) {
            // Don't record anything after a fatal error.
            return;
        }
        Logger.verbose("Resuming recording...");
        if (this.videoThread != null) {
            this.videoThread.paused = false;
        }
        if (this.muxerThread != null) {
            this.muxerThread.frameTimer.resume();
        }
        if (this.audioThread != null) {
            this.audioThread.paused = false;
        }
        if (this.bufferThread != null) {
            this.bufferThread.paused = false;
        }
    }

    /**
     * viewOptions 0 opens the share screen and 1 opens the other screen, both through
     * NorratiaActivity with a "mode" extra; any other value, and mode 0 without a complete, idle
     * video, reports that no view appeared.
     */
    final void showUi(int viewOptions) {
        Logger.verbose("received showUI message...");
        // Only mode 1 may still open after a fatal error.
        if (Norratia.fatalError() && viewOptions != 1) {
            Logger.verbose("Not showing UI because of fatal error.");
            Norratia.notifyViewDidNotAppear(true);
            return;
        }
        Video videoToShare = Norratia.getVideoToShare();

        // The share screen needs a completed video and no live recording thread; otherwise the
        // optional warning dialog is shown.
        if ((viewOptions == 0 && (videoToShare == null || videoToShare.complete == false || isRecordingActive()))) {
            Logger.verbose("Not showing share UI because the video isn't complete!");
            Norratia.notifyViewDidNotAppear(true);
            if (NorratiaSettings.getVideoIncompleteWarningOn()) {
                DialogFragment invalidVideoDialog = new NoVideoDialog();
                try {
                    invalidVideoDialog.show(NorratiaSettings.getCurrentActivity().getFragmentManager(), "InvalidVideoDialogFragment");
                } catch (IllegalStateException e) {
                    Logger.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
                    e.printStackTrace();
                }
            }
        } else if ((viewOptions == 0 && Norratia.isEnabled())
                || (viewOptions == 1 && DeviceCodecSupport.getSettings().isUploadEnabled())) {
            Norratia.notifyViewDidAppear();

            // Blocks until drawFrame finishes the uiSync handshake, so a frame has been drawn
            // before the activity starts. While Norratia is disabled, it waits at most 100 ms.
            synchronized (this.uiSync) {
                this.uiSync.value = 1;
                try {
                    if (!Norratia.isEnabled()) {
                        this.uiSync.wait(1000/10);
                    } else {
                        this.uiSync.wait();
                    }
                } catch (InterruptedException e) {
                    Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted during showView.");
                    e.printStackTrace();
                }
            }

            switch (viewOptions) {
                case 0:
                    Activity activity = NorratiaSettings.getCurrentActivity();
                    Intent intent = new Intent(activity, NorratiaActivity.class);
                    intent.putExtra("mode", 0);
                    activity.startActivity(intent);
                    break;
                case 1:
                    activity = NorratiaSettings.getCurrentActivity();
                    intent = new Intent(activity, NorratiaActivity.class);
                    intent.putExtra("mode", 1);
                    activity.startActivity(intent);
                    break;
                default:
                    break;
            }
        } else {
            Norratia.notifyViewDidNotAppear(true);
        }
    }

    /**
     * Does nothing unless the developer key, secret, app name and current activity are all set and
     * non-empty. In that case initialized stays false, so a later call tries again.
     */
    final void initialize() {
        if (!initialized) {
            String key = NorratiaSettings.getDeveloperKey();
            String secret = NorratiaSettings.getDeveloperSecret();
            String title = NorratiaSettings.getApplicationName();
            Activity gameActivity = NorratiaSettings.getCurrentActivity();
            boolean enabled = (key != null && !key.equals("") && secret != null && !secret.equals("") && title != null && !title.equals("") && gameActivity != null) ? true : false;

            if (enabled) {
                try {
                    File norratiaDirectory = new File(FileStorage.getStorageDirectory());
                    // mkdirs results are ignored; stale subfolders of the cache are removed before
                    // any recording starts.
                    norratiaDirectory.mkdirs();
                    File videoCacheDirectory = new File(FileStorage.getCachePath());
                    videoCacheDirectory.mkdirs();
                    FileStorage.deleteOldDirectories(new File(FileStorage.getCachePath()));

                    DeviceCodecSupport.initialize();

                    Logger.info("Fetching device configuration from server...");
                    // Device settings must load before the isRecordingEnabled checks below, which
                    // decide whether any native library is loaded.
                    UploadBuilder.loadDeviceConfig();

                    if (DeviceCodecSupport.getSettings().isRecordingEnabled()) {
                        try {
                            Logger.verbose("Loading libkamcordcore.so...");
                            System.loadLibrary("kamcordcore");
                            // Set only after the load succeeds, so shutDown never makes a native
                            // call into an unloaded library.
                            nativeLoaded = true;
                            Logger.verbose("...done loading libkamcordcore.so.");
                            // Covers a shutDown that arrived while the library was still loading,
                            // when it could not yet make the native call itself.
                            if (shuttingDown) {
                                NorratiaNative.shutDownEglPatch();
                            } else {
                                NorratiaNative.initEglSwapBuffers();
                            }
                        } catch (Throwable e) {
                            Norratia.fatalError("Unable to link libkamcordcore.so. Disabling Norratia.");
                            e.printStackTrace();
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        NorratiaSettings.getCurrentActivity().getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
                    }

                    if (DeviceCodecSupport.getSettings().isRecordingEnabled()) {
                        try {
                            try {
                                String unityPlayerClassName = "com.unity3d.player.UnityPlayer";
                                // The class lookup runs only when the alternate audio path is off;
                                // a missing class ends up in the ClassNotFoundException branch and
                                // leaves no automatic audio source.
                                Class unityPlayer = NorratiaSettings.isUsingFmod() ? null : Class.forName(unityPlayerClassName);
                                if (unityPlayer != null || NorratiaSettings.isUsingFmod()) {
                                    if (NorratiaSettings.getAutomaticAudioRecordingOn()) {
                                        Logger.verbose("Loading libkamcordaudio.so...");
                                        System.loadLibrary("kamcordaudio");
                                        Logger.verbose("...done loading libkamcordaudio.so.");
                                        if (NorratiaNative.initializeFmod() == true) {
                                            fmodAudioSource = new FmodAudioSource(NorratiaSettings.getFmodSampleRate());
                                        } else {
                                            Logger.warn("Could not initialize fmod audio source! Disabling sound.");
                                            fmodAudioSource = null;
                                        }
                                    }
                                }
                            } catch (ClassNotFoundException e) {
                                fmodAudioSource = null;
                            } catch (Exception e) {
                                Logger.error("Loading libkamcordaudio.so failed.");
                                e.printStackTrace();
                                fmodAudioSource = null;
                            } catch (UnsatisfiedLinkError e) {
                                Logger.error("Linker error!");
                                e.printStackTrace();
                                fmodAudioSource = null;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Norratia.fatalError("Unexpected error in worker thread. Source: 1");
                        }
                    }

                    // Audio from the native library is registered only when its initialization
                    // succeeded.
                    if (fmodAudioSource != null) {
                        Norratia.setAudioSource(fmodAudioSource);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        NorratiaSettings.getCurrentActivity().registerComponentCallbacks(ComponentCallbacksHolder.getInstance());
                    }

                    SharedPreferences sharedPrefs = Norratia.getSharedPreferences();
                    // Resets the saved recording flags at each start, so a stale flag from an
                    // earlier run does not resume a recording.
                    sharedPrefs.edit().putBoolean("was_recording", false).putBoolean("was_pause", false).commit();

                    NorratiaSettings.loadFromPreferences();
                    FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), FileStorage.getStorageDirectory(), "proximanova_light", "otf");
                    FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), FileStorage.getStorageDirectory(), "proximanova_regular", "otf");
                    FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), FileStorage.getStorageDirectory(), "proximanova_semibold", "otf");

                    Norratia.initializeDefaultVideoTitle();

                    try {
                        AnalyticsManager.trackEvent(5);
                    } catch (Throwable e) {
                        Logger.error("Error tracking launch event!");
                        e.printStackTrace();
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    Norratia.fatalError("Error while finishing initialization!");
                }
                initialized = true;
            }
        }
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Called with a latch the caller waits on; it is counted down only after the preferences are
     * committed.
     */
    final void saveRecordingState(CountDownLatch countDownLatch) {
        SharedPreferences prefs = Norratia.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        if (isRecordingActive()) {
            editor.putBoolean("was_recording", true);
            // If anything is paused, we want to consider it paused
            boolean muxerIsPaused = videoThread != null && videoThread.paused || muxerThread != null && muxerThread.frameTimer.isPaused() || audioThread != null && audioThread.paused;
            boolean bufferIsPaused = bufferThread != null && bufferThread.paused;
            editor.putBoolean("was_paused", muxerIsPaused || bufferIsPaused);
            // A split stop hashes and closes the current clip without merging, so
            // restoreRecordingState can continue the same video as a new clip.
            stopRecording(true);
        } else {
            editor.putBoolean("was_recording", false);
            editor.putBoolean("was_paused", false);
        }

        editor.commit();
        countDownLatch.countDown();

    }

    /**
     * Restarts as a split clip of the current video and then pauses again if the state was saved
     * while paused.
     */
    final void restoreRecordingState() {
        SharedPreferences prefs = Norratia.getSharedPreferences();

        if (prefs.getBoolean("was_recording", false)) {
            startRecording(true);
            if (prefs.getBoolean("was_paused", false)) {
                pauseRecording();
            }
        }
    }

    private boolean isRecordingActive() {
        return (videoThread != null && videoThread.isAlive()) ||
                (muxerThread != null && muxerThread.isAlive()) ||
                (audioThread != null && audioThread.isAlive()) ||
                (bufferThread != null && bufferThread.isAlive());
    }

    // DRAW FRAME
    public final boolean drawFrame() {
        // Called once per frame: it refreshes dimensions, updates profiling, completes a pending
        // UI handshake, and either copies the frame for recording or just checks the framebuffers.
        // Returns false only after an unexpected error has raised the fatal error.
        try {
            dimensions = GlHelper.getSurfaceSize();
            try {
                if (profiling) {
                    long frameNanos = System.nanoTime();
                    // The first frame after profiling starts has no previous time, so it only
                    // records a timestamp.
                    if (lastFrameNanos != 0) {
                        if (Norratia.isRecording()) {
                            recordedNanos += frameNanos - lastFrameNanos;
                            recordedFrames++;
                        } else {
                            idleNanos += frameNanos - lastFrameNanos;
                            idleFrames++;
                        }
                    }
                    lastFrameNanos = frameNanos;
                    frameCounter++;
                    frameCounter %= 200;

                    if (frameCounter == 199) {
                        double intervalNanos = frameNanos - profileStartNanos;
                        double interval = intervalNanos / 2E08;
                        // Averages are in milliseconds, e.g. 3.2e9 idle ns over 200 frames gives
                        // 16 ms. With zero frames in a bucket the double division yields NaN or
                        // Infinity instead of throwing.
                        double idleTime = idleNanos / (idleFrames * 1E06);
                        double recordTime = recordedNanos / (recordedFrames * 1E06);
                        double penalty = recordTime - idleTime;
                        Logger.verbose("interval: " + interval + " sans-rec: " + idleTime + " with-rec: " + recordTime + " penalty: " + penalty + "\n");
                        profileStartNanos = frameNanos;
                    }
                }
            } catch (Throwable err) {
                err.printStackTrace();
                Norratia.fatalError("Unexpected error in worker thread. Source: 9");
            }

            // The second half of the showUi handshake: value 2 means syncFrame has run since the
            // request.
            synchronized (uiSync) {
                if (uiSync.value == 2) {
                    uiSync.value = 0;
                    uiSync.notify();
                }
            }

            if (recording) {
                // The framebuffers are checked before the copy, so a size change is handled before
                // the frame is queued.
                renderFrame();

                // Copy frame to the queue
                try {
                    getGlRenderer().copyFrame();
                } catch (RecordingException e) {
                    // Framebuffers are missing: re-initialize them and copy again.
                    initFramebuffers(2);
                    getGlRenderer().copyFrame();
                }

                // Reinitialize the next buffer
                needsFrameReset = true;

                // Wakes startRecording if it is waiting for dimensions, and any other waiter on
                // bufferPool.
                synchronized (bufferPool) {
                    bufferPool.notifyAll();
                }
            } else {
                // When framebuffer allocation is delayed, nothing is checked or allocated until
                // recording starts.
                if (!NorratiaSettings.getDelayFramebufferAllocation()) {
                    renderFrame();
                }
            }
            return true;
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 7");
        }
        return false;
    }

    /**
     * Serves at most one pending UI step and one screenshot per call, rotates the recording
     * texture when drawFrame asked for it, and blocks on sampleFilter while it is enabled.
     */
    public final void syncFrame() {
        try {
            // check to see whether the UI is waiting for a frame
            synchronized (uiSync) {
                // Only advances the handshake; drawFrame later wakes the waiter.
                if (uiSync.value == 1) {
                    uiSync.value = 2;
                }
            }

            // check to see if we need to take a screenshot
            synchronized (screenshotSync) {
                if (screenshotSync.index == 1) {
                    screenshotSync.index = 0;
                    // Captured here under the monitor, then captureScreenshot's wait is released.
                    screenshotSync.bitmap = GlHelper.captureBitmap();
                    screenshotSync.notify();
                }
            }

            // get a new buffer for the next frame
            if (needsFrameReset) {
                // Stores the renderer's new texture in bufferPool for the next recorded frame.
                getGlRenderer().finishFrame();
                this.bufferPool.value = getGlRenderer().texture;
                needsFrameReset = false;
            }

            // Forward any queued samples
            synchronized (this.sampleFilter) {
                // Blocks this caller until some other holder of sampleFilter notifies back.
                if (this.sampleFilter.enabled) {
                    this.sampleFilter.notify();
                    this.sampleFilter.wait();
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 10");
        }
    }

    /**
     * A non-zero result from checkDimensions is a set of bit flags passed unchanged to
     * initFramebuffers; errors raise the fatal error instead of propagating.
     */
    private void renderFrame() {
        try {
            // render the frame; a non-zero result asks for framebuffer initialization
            int initFlag = getGlRenderer().checkDimensions(dimensions);
            if (initFlag != 0) {
                initFramebuffers(initFlag);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 11");
        }
    }

    /**
     * Validates the derived GL context against device settings before allocating the framebuffers;
     * any failed check raises the fatal error and returns without allocating.
     */
    private void initFramebuffers(int fboTargets) throws RecordingException {
        Logger.verbose("Initializing framebuffers with reason: " + fboTargets);
        initializingFramebuffers = true;

        if (!NorratiaNative.initDerivedContext()) {
            Norratia.fatalError("Error initializing derived context");
            return;
        }

        // check whether renderer is valid, as well as its version, vendor, and implementation
        Settings filter = DeviceCodecSupport.getSettings();
        if (!filter.isValidCredentials(NorratiaNative.getDerivedContextRendererVersion(), GLES20.glGetString(GLES20.GL_VENDOR), GLES20.glGetString(GLES20.GL_RENDERER))) {
            Norratia.fatalError("The renderer version, vendor, or implementation is not valid for this device.");
            return;
        }

        // initialize the actual framebuffers
        getGlRenderer().initialize(dimensions, fboTargets, 0);

        // Resets the shared frame timer's count whenever the framebuffers are rebuilt.
        frameTimer.count = 0;

        // Only flags with bit 4 set and bit 1 clear stop the recording, e.g. 4 stops it but 5 and
        // 2 do not.
        if ((fboTargets & 1) == 0 && (fboTargets & 4) != 0) {
            Norratia.stopRecording();
        }
    }

    /**
     * Releases the renderer's framebuffers and its native quad drawer, if that handle is non-zero;
     * the glRenderer field itself is not cleared.
     */
    public final void deleteFramebuffers() {
        try {
            if (this.glRenderer != null) {
                Logger.verbose("Deleting framebuffers.");

                FramebufferHelper tempRenderer = this.glRenderer;
                tempRenderer.release();
                // destroy quad drawer
                if (0 != tempRenderer.quadDrawer) {
                    NorratiaNative.destroyQuadDrawer(tempRenderer.quadDrawer);
                }
            } else {
                Logger.error("Attempt to delete framebuffers with no openGL object.");
            }
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 12");
        }
    }

    /**
     * Creates the renderer lazily on first use and returns null only after an unexpected error has
     * raised the fatal error.
     */
    private FramebufferHelper getGlRenderer() {
        try {
            if (glRenderer == null) {
                DeviceCodecSupport.getSettings();
                glRenderer = new FramebufferHelper(3);
            }
            return glRenderer;
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 13");
        }
        return null;
    }

    /**
     * The native source is built from the first rate and channel count only; later calls reuse it
     * and just register it again as the audio source.
     */
    public final void setAudioFormat(int sampleRate, int numChannels) {
        try {
            if (audioFormat == null) {
                audioFormat = new com.norratia.android.NativeAudioSource(sampleRate, numChannels);
            }
            setAudioSource(audioFormat);
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 14");
        }
    }

    /**
     * Static so native code can push samples without an instance; until setAudioFormat has run,
     * samples are logged and dropped.
     */
    public static void writeAudioData(float[] buffer, int length) {
        try {
            if (audioFormat == null) {
                Logger.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
            } else {
                com.norratia.android.NativeAudioSource.writeAudioData(buffer, length);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 15");
        }
    }

    /**
     * Turning profiling on does not reset the earlier totals.
     */
    public final void setProfiling(boolean profile) {
        profiling = profile;
    }
}
