/*
 * Runs the recording side of the capture pipeline on its own handler thread. The public request
 * methods only post numbered messages to the handler built by createHandler, while package-private
 * methods such as startRecording, stopRecording and showUI do the work. startRecording sets up a
 * session directory and its manifest, then starts a video encoder, a muxer and, when they apply,
 * an audio encoder and a microphone writer. The GPU thread calls processFrame and syncGpuFrame to
 * copy each frame and pass the texture on through the shared lock objects. stopRecording joins
 * those threads, checks clip hashes, merges the clips and writes a thumbnail.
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
import android.provider.MediaStore;

import app.util.NorratiaUtils;

import com.norratia.android.ActivityLifecycleTracker;
import com.norratia.android.AudioSource;
import com.norratia.android.ComponentCallbacksHolder;
import com.norratia.android.CrashReporter;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.UploadService;
import com.norratia.android.WorkerHandler;
import com.norratia.android.NorratiaHandlerThread;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.renderer.UploadBuilder;
import com.norratia.android.server.background.SingleMessageSender;
import com.norratia.android.server.model.data.TestConfigInfo;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.dialog.NoVideoDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import com.norratia.android.font.FontLoader;

/**
 * Runs as the thread named norratia-worker with a CrashReporter as its uncaught-exception handler.
 * State here is shared with the GPU thread, so each hand-off object below is only read or changed
 * inside a synchronized block on that object.
 */
public final class RecordingWorkerThread extends NorratiaHandlerThread
{
    //Locks
    ///Waited on until the dimensions are known; also carries the captured texture to the muxer thread.
    private IntHolder lock = new IntHolder();
    ///Hand-off between the GPU thread and the muxer thread.
    private Flag audioLock = new Flag();
    ///An object used for locking when the showView is called.
    private IntHolder gpuSyncLock = new IntHolder();
    ///An object used for locking the user thread while capturing a screenshot.
    private BitmapFrame screenshotLock = new BitmapFrame();

    //Sources of audio.
    private AudioSource audioSource;
    /**
     * Static, so it outlives any one worker instance. It is set in initializeNorratia only when
     * the audio library loads and initializeFmod reports success, and it is null otherwise.
     */
    private static FmodAudioSource fmodAudioSource;

    //Threads
	private MuxerThread videoEncoderThread;
	/**
	 * Receives the dimensions, lock, audioLock and the latch. Pausing it goes through its
	 * frameTimer rather than through a paused flag.
	 */
	private MuxerThread2 muxerThread;
	/**
	 * Created only when an audio source was set before startRecording.
	 */
	private AudioEncoderThread audioEncoderThread;
	/**
	 * Holds a BufferWriterThread that writes microphone audio from a MicAudioSource. It exists
	 * only while voice overlay and voice recording are both on.
	 */
	private BufferWriterThread eventThread;

	/**
	 * Flips once, on the first processFrame that gets past the frame copy, so that initCompleted
	 * in the test config counts once per instance.
	 */
	private boolean firstInitDone = false;

	/**
	 * Volatile so that callers of isInitialized and shutdown on other threads see the write made
	 * here. It is set at the end of initializeNorratia, even when initialization failed.
	 */
	private volatile boolean initialized = false;
	/**
	 * True only after the core native library loaded. shutdown checks it so that no native call is
	 * made without the library.
	 */
	private volatile boolean nativeLoaded = false;
    /**
     * Holds the app's framebuffer id, 0 until one of the setters runs. initFramebuffers passes it
     * to FramebufferHelper.initialize.
     */
    private int renderingFramebuffer = 0;
	
	/**
	 * Shared with the muxer thread, and reset to 0 each time the framebuffers are re-initialized.
	 */
	private FrameCounter frameCounter = new FrameCounter();
	/**
	 * Stays null until the first processFrame reads the surface size. startRecording blocks on
	 * lock while it is null, because the muxer needs it at construction.
	 */
	private Dimensions dimensions = null;
	
    //Status variables
    private volatile boolean recording;
    /**
     * Set by processFrame after a frame copy and cleared by syncGpuFrame once it has finished that
     * frame and published the texture id.
     */
    private volatile boolean needsGpuSetup;

    //OpenGL necessary objects/state information
	private FramebufferHelper framebufferHelper;
	/**
	 * Makes sure initSpoofedFramebuffer runs at most once per instance.
	 */
	private boolean nativeInitialized = false;
	/**
	 * Read by initializeNorratia to pick between removing and installing the EGL patch.
	 */
	private boolean compatibilityMode = false;

    public final void shutdown()
    {
    	// Removes the patch only when initialization has run and the native library is loaded. It
    	// then sets compatibilityMode, so any initialization that has not yet run removes the
    	// patch instead of installing it.
    	if (initialized && nativeLoaded)
    		NorratiaNative.shutDownEglPatch();

    	compatibilityMode = true;
    }

    /**
     * Sets compatibility mode: initialization then removes the EGL patch instead of installing it.
     */
    public final void setCompatibilityMode()
    {
    	compatibilityMode = true;
    }
	
    /**
     * Sends a message to the handler to start recording.
     */
    public final void requestStart()
    {
    	handler.sendMessage(Message.obtain(handler, 1));
    }
    
    /**
     * Sends a message to the worker thread after the norratia activity has displayed.
     */
    public final void notifyViewDidAppear()
    {
    	handler.sendMessage(Message.obtain(handler, 4));
    }

    /**
     * Has the worker thread receive the screenshot data.
     * @param bytes the data attached to the message
     */
    public final void receiveScreenshot(Object bytes)
    {
    	Message message;
    	(message = Message.obtain(handler, 9)).obj = bytes;
		handler.sendMessage(message);
    }
    
    /**
     * Sends a message to the worker thread to reset the watermark.
     */
    public final void resetWatermark()
    {
    	handler.sendMessage(Message.obtain(handler, 10));
    }

    /**
     * Sends a message to the worker thread to pause recording.
     */
    public final void requestPause()
    {
    	handler.sendMessage(Message.obtain(handler, 2));
    }
    
    /**
     * Sends a message to the worker thread to resume recording.
     */
    public final void requestResume()
    {
    	handler.sendMessage(Message.obtain(handler, 3));
    }
    
    /**
     * Sends message 5 to the worker thread.
     */
    public final void sendSurfaceDestroyed()
    {
    	handler.sendMessage(Message.obtain(handler, 5));
    }
    
    /**
     * Sends message 6 to the worker thread.
     */
    public final void sendSurfacePause()
    {
    	handler.sendMessage(Message.obtain(handler, 6));
    }
    
    /**
     * Sends a message to the worker thread, telling it to start recording audio.
     */
    public final void startAudioRecording()
    {
    	handler.sendMessage(Message.obtain(handler, 8));
    }
    
    /**
     * Sets the audio source, replacing an existing one.
     * @param audioSource The audio source to use.
     */
    public final void setAudioSource(AudioSource audioSource)
    {
    	try
    	{
            // A second source is logged but not refused. The newest source is the one
            // startRecording sees when it checks for audio.
            if (this.audioSource != null)
                Logger.verbose("Attempt to add more than one audio source.  Replacing old one.");
            
            this.audioSource = audioSource;
    	}
    	catch (Throwable e)
    	{
    		e.printStackTrace();
    		Norratia.fatalError("Unexpected error in worker thread. Source: 5");
    	}
    }
    
    /// Sets up and starts recording.
    final void startRecording(boolean append)
    {
    	// Like every state-changing worker method here, it does nothing once a fatal error has
    	// been raised.
    	if (Norratia.fatalError())
			return;
    	
    	Logger.verbose("Received startRecording...");
    	
    	if (!nativeInitialized)
    	{
    		// Prepares the native spoofed framebuffer on the first start only. Later starts and
    		// appended clips skip it.
    		NorratiaNative.initSpoofedFramebuffer();
    		nativeInitialized = true;
    	}
        
    	//If it's set up or if it's recording, don't set up.
        if ((videoEncoderThread != null && videoEncoderThread.isAlive()) ||
            (muxerThread != null && muxerThread.isAlive()) ||
            (audioEncoderThread != null && audioEncoderThread.isAlive()) ||
            (eventThread != null && eventThread.isAlive()))
        {
        	Logger.warn("Norratia.startRecording() called, but Norratia is still recording!");
        }
        else
        {
            // Must be set before the wait for dimensions below. processFrame only notifies lock
            // while recording is true, so setting it later could leave this thread waiting.
            this.recording = true;
            
    		//Create a new video object!
        	Video video = Norratia.getCurrentVideo();
        	// An append call that has a current video starts its next clip, for example clipCount
        	// 2 becomes 3. Otherwise a new session video is created, and the manifest is rebuilt.
        	if (append && video != null)
        		video.clipCount++;
        	else
        	{
	        	Norratia.setCurrentVideo(video = NorratiaUtils.createSession());
	        	
	        	//Create manifest.
	        	String manifestData = "";
	        	try {
	                File manifest = new File(NorratiaUtils.getSessionDirPath() + "/norratia-manifest.txt");
	                if (!manifest.exists()) {
	                    File videoPath = new File(NorratiaUtils.getSessionDirPath()); 
	                    if (!videoPath.exists()) {
	                        // A failed mkdirs throws an IOException, which the catch below turns
	                        // into a fatal error.
	                        boolean success = videoPath.mkdirs();
	                        if (!success) {
	                            throw new IOException();
	                        }
	                    }
	                    manifest.createNewFile();
	                }

	                // Remove all entries that aren't being uploaded anymore.
	                BufferedReader manifestReader = new BufferedReader(new FileReader(manifest));
	                String entry;
	                while ((entry = manifestReader.readLine()) != null) {
	                    // Each line holds at least two whitespace-separated fields, with the video
	                    // id second. For example "12345 abc" gives the directory abc. Lines with
	                    // fewer fields are dropped from the rewritten manifest.
	                    String[] entryFields = entry.split("\\s+");
	                    if (entryFields.length < 2) {
	                        continue;
	                    }

	                    String videoId = entryFields[1];
	                    File videoDir = new File(NorratiaUtils.getSessionDirPath() + "/" + videoId);
	                    // Directories still being uploaded are kept in the manifest but not
	                    // deleted. Entries whose deletion failed are also kept for a later try.
	                    if (!UploadService.isUploading(videoId)) {
	                        // The directory of a video that is not uploading is deleted. The entry
	                        // stays only if that deletion fails.
	                        if (!NorratiaUtils.deleteRecursively(videoDir)) {
	                            // deleteRecursive failed. re-save the entry in the manifest in case we try again later.
	                            manifestData = manifestData + entry + "\n";
	                        }
	                    } else {
	                        manifestData = manifestData + entry + "\n";
	                    }
	                }
	                manifestReader.close();
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                Norratia.fatalError("Couldn't get access to the video cache directory.");
	            }

	            try {
	            	File norratiaMnfst = new File(NorratiaUtils.getSessionDirPath() + "/norratia-manifest.txt");
	            	// Opens with append false, so the file is replaced by the kept entries plus
	            	// one new line: the current time in milliseconds, then the new video id.
	            	FileWriter manifestWriter = new FileWriter(norratiaMnfst, false);
	                manifestWriter.write(manifestData);
	                manifestWriter.write(new Date().getTime() + " " + video.id + "\n");
	                manifestWriter.close();
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                Norratia.fatalError("Couldn't get access to the video cache directory.");
	            }
        	}
            
            boolean hasAudio = audioSource != null;
            boolean voiceOverlay = NorratiaSettings.getVoiceOverlayEnabled() && NorratiaSettings.getVoiceRecordingOn();
            
            // Sizes the latch to the threads that receive it: the muxer always, plus the audio
            // encoder and the voice writer when they are created. With both of those, the count is
            // 3.
            int participants = 1 + (hasAudio ? 1 : 0) + (voiceOverlay ? 1 : 0);
            
            final CountDownLatch bothReady = new CountDownLatch(participants);
            
            //The dimensions have to be known before the encoder threads are created.
            if (dimensions == null)
            {
	            synchronized (lock)
	            {
	                try
	                {
	                	// Woken by the notifyAll in processFrame after a frame copy. By that point
	                	// processFrame has already read the surface size into dimensions.
	                	lock.wait();
	                }
	                catch (InterruptedException e)
	                {
	                    e.printStackTrace();
	                }
	            }
            }
            
            // The video encoder is created and started first because the muxer and the audio
            // encoder take a reference to it.
            videoEncoderThread = new MuxerThread(video, hasAudio);
            videoEncoderThread.start();
            
            muxerThread = new MuxerThread2(frameCounter, videoEncoderThread, dimensions, lock, audioLock, bothReady);
            muxerThread.start();
            if (hasAudio)
            {
            	audioEncoderThread = new AudioEncoderThread(videoEncoderThread, muxerThread, audioSource, bothReady);
            	audioEncoderThread.start();
            }
            if (voiceOverlay)
            {
            	// Creates the microphone source with a capacity of 65536, which the voice writer
            	// thread fills from the microphone.
            	MicAudioSource buffer = new MicAudioSource(65536);
            	eventThread = new BufferWriterThread(video, muxerThread, buffer, bothReady);
            	eventThread.start();
            }

    		// Logs analytics event code 0 when recording starts, including when the start appends
    		// a clip.
    		AnalyticsManager.trackEvent(0);
        }
        Logger.verbose("... Done starting recording.");
    }

    /// Stops recording and, unless saving, completes the video.
    final void stopRecording(boolean saving)
    {
    	if (Norratia.fatalError())
    		return;
    	
    	Logger.verbose("Received stopRecording...");
    	
    	// Captured before the encoder field is nulled below. It tells whether this call actually
    	// ended a clip, which the hashing and merge steps depend on.
    	boolean hadClip = videoEncoderThread != null;
    	//Signal all threads to stop before joining any of them.
    	if (muxerThread != null)
    		muxerThread.running = false;
    	if (audioEncoderThread != null)
    		audioEncoderThread.running = false;
    	if (eventThread != null)
    		eventThread.running = false;
    	
    	try
    	{
	    	if (videoEncoderThread != null)
	    	{
	            // The paused flag is cleared before the join, so the encoder is not left paused
	            // while this thread waits for it.
	            videoEncoderThread.paused = false;
	        	videoEncoderThread.join();
	        	videoEncoderThread = null;
	        }        
	    	
	        //Then wait for the remaining threads to stop.
	    	if (muxerThread != null)
	    	{
	        	// Each thread is joined and then its field is nulled, so isAnyRecordingThreadAlive
	        	// and a later startRecording see no live threads.
	        	muxerThread.join();
	        	muxerThread = null;
	        }
	        if (audioEncoderThread != null)
	        {
	        	audioEncoderThread.join();
	        	audioEncoderThread = null;
	        }
	        if (eventThread != null)
	        {
	        	eventThread.join();
	        	eventThread = null;
	        }
	        
    		Video video = Norratia.getCurrentVideo();
	        if (video != null && hadClip) {
	            // Clips are indexed from 0, so the clip just finished is clipCount - 1. For
	            // example, with clipCount 3 the file for clip 2 is hashed and its hash appended.
	            int clipNumber = video.clipCount - 1;
	            String clipHash = NorratiaUtils.hashFile(video.getClipPath(clipNumber));
	            video.clipHashes.add(clipHash);
	        }

            // A saving stop, as used by saveRecordingState, leaves the clips unmerged so they can
            // be restored later. Merging also needs a video, and either a clip that just ended or
            // a video different from the one already offered for sharing.
            if (!saving && video != null && (hadClip || video != Norratia.getVideoToShare()))
            {
                // Starts as incomplete and becomes complete only after the merge and the size
                // check below succeed.
                video.complete = false;
                
                Norratia.setLastVideo(video);
                try
                {
                	//hash check of clips
                	boolean hashIsMatch = video.clipHashes.size() == video.clipCount;
                    for (int i = 0; i < video.clipCount && hashIsMatch; ++i) {
                        String localHash = NorratiaUtils.hashFile(video.getClipPath(i));
                        String remoteHash = video.clipHashes.get(i);
                        if (!remoteHash.equals(localHash)) {
                            Logger.warn("Hash check failed when merging clips.");
                            hashIsMatch = false;
                        }
                    }
                    if (!hashIsMatch) {
                        video.tampered = true;
                    }

                    // mergeClips returns one value per clip, and their sum sets the duration. For
                    // example, 5000000 and 2500000 give 7.5 seconds.
                    long[] clipsize = NorratiaUtils.mergeClips(video);
                    long collectiveClipSize = 0;
                    for (long i : clipsize) { collectiveClipSize += i; }
                    // The clip durations are in microseconds; the video keeps its length in seconds.
                    video.duration = collectiveClipSize / 1E06;
                    // Mixes the voice track using the per-clip values from mergeClips.
                    FontLoader.mixVoiceTrack(video, clipsize);

                    
                	//Create a thumbnail for video.
                	Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(video.getVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                	//If it's null, create one!
                	if (thumbnail == null)
                	{
                		Logger.verbose("Unable to get thumbnail! Creating a blank thumbnail...");
                		// A blank 512 by 384 ARGB bitmap is used instead, so a thumbnail file is
                		// still written and its path still reported.
                		thumbnail = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
                	}
                	
                	File thumbnailFile = new File(video.getThumbnailPath());
                    try
                    {
                    	FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
            			// Writes the thumbnail as a JPEG at quality 100.
            			thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            			fileOutputStream.flush(); 
            			fileOutputStream.close();
                	}
            		catch(FileNotFoundException ex)
            		{
            			
            		}
            		catch(IOException ex)
            		{
            			
            		}

                    Norratia.notifyVideoThumbnailReadyAtFilePath(thumbnailFile.getAbsolutePath());

                    // Hashes the merged video file, and is only reached when the merge succeeded.
                    video.videoHash = NorratiaUtils.hashFile(video.getVideoPath());
                    if (collectiveClipSize > 1000000) {//1MB minimum size
                        video.complete = true;
                    
                        // In test mode, each completed recording raises the saved counter and
                        // triggers the one-time message send.
                        if (DeviceCodecSupport.getInstance().isTestMode()) {
                            TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
                            testConfig.recordingCompleted = testConfig.recordingCompleted + 1;
                            NorratiaUtils.saveTestConfig(testConfig);
                            
                            SingleMessageSender.sendMessageOnce();
                        }                            
                    }
                }
                catch (Throwable t) {
                    Logger.error("There was a problem completing the video!");
                    t.printStackTrace();
                    // Any failure while merging, hashing or writing the thumbnail leaves the video
                    // incomplete, so the failure notice below is sent.
                    video.complete = false;
                }

                // Tells the share screen whether the finished video can be shared.
                if (video.complete)
                    LocalVideoNotifier.localVideoReady(video);
                else
                    LocalVideoNotifier.localVideoFailed(video);
            }
        }
        catch (InterruptedException e)
        {
        	e.printStackTrace();
        }
        
        // Cleared even after an interrupted join, so processFrame stops copying frames.
        recording = false;
        Logger.verbose("... Done stopping recording.");
    }

    /**
     * Pauses recording in the video encoder, muxer, audio encoder and voice threads.
     */
    final void pauseRecording()
    {
    	if (Norratia.fatalError())
    		return;
    	
        Logger.verbose("Pausing recording...");
        // The muxer pauses through its frame timer, while the other three threads use their paused
        // flags. saveRecordingState reads these same four states to decide was_paused.
        if (muxerThread != null)
        	muxerThread.frameTimer.pause();
        if (audioEncoderThread != null)
        	audioEncoderThread.paused = true;
        if (eventThread != null)
        	eventThread.paused = true;
        if (videoEncoderThread != null)
        	videoEncoderThread.paused = true;
    }
    
    /**
     * Resumes recording in all those threads.
     */
    final void resumeRecording()
    {
    	if (Norratia.fatalError())
    		return;

        Logger.verbose("Resuming recording...");
        // Reverses the pause order: the video encoder is released first and the audio and voice
        // threads last.
        if (videoEncoderThread != null)
            videoEncoderThread.paused = false;
    	if (muxerThread != null)
        	muxerThread.frameTimer.resume();
    	if (audioEncoderThread != null)
            audioEncoderThread.paused = false;
        if (eventThread != null)
            eventThread.paused = false;
    }

    /**
     * Shows the user interface.
     * @param mode 0 = Norratia share screen, 1 = the activity's other mode
     */
    final void showUI(int mode)
    {
    	Logger.verbose("received showUI message...");
    	// Mode 1 may still open after a fatal error; only mode 0 is refused here.
    	if (Norratia.fatalError() && mode != 1)
    	{
    		Logger.verbose("Not showing UI because of fatal error.");
            Norratia.notifyViewDidNotAppear(true);
    	}
    	else
    	{
    		Video video = Norratia.getVideoToShare();
    		// The share screen needs a complete video and no recording thread still alive. Any of
    		// these conditions reports that the view did not appear.
    		if (mode == 0 && (video == null || !video.complete || isAnyRecordingThreadAlive()))
    		{
                Logger.verbose("Not showing share UI because the video isn't complete!");
                Norratia.notifyViewDidNotAppear(true);
                
                if (NorratiaSettings.getVideoIncompleteWarningOn())
                {
	                DialogFragment dialogFragment = new NoVideoDialog();
	        		try
	        	    {
	        	     	// show can throw IllegalStateException after the activity state has been
	        	     	// saved. It is logged rather than allowed to end the worker.
	        	     	dialogFragment.show(NorratiaSettings.getCurrentActivity().getFragmentManager(), "InvalidVideoDialogFragment");
	        	    }
	        	    catch (IllegalStateException e)
	        	    {
	        	     	Logger.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
	        	     	e.printStackTrace();
	        	    }
                }
    		}
    		else if ((mode == 0 && Norratia.isEnabled()) || (mode == 1 && DeviceCodecSupport.getInstance().isUiAvailable()))
    		{
    		    Norratia.notifyViewDidAppear();
			
	    		//Wait for the GPU thread; only briefly when Norratia is disabled.
	    		synchronized (gpuSyncLock)
	        	{
	    			// Value 1 asks the GPU thread to sync. syncGpuFrame moves it to 2, and the
	    			// next processFrame resets it to 0 and notifies, so this thread waits for one
	    			// GPU frame cycle.
	    			gpuSyncLock.value = 1;
	    			
	            	try
	            	{
	            		// When disabled, the wait is capped at 100 ms, because frames may not be
	            		// arriving. Otherwise it waits without a limit.
	            		if (!Norratia.isEnabled())
	                    	gpuSyncLock.wait(100);
	                    else
	                    	gpuSyncLock.wait();
	            	}
	            	catch (InterruptedException e)
	            	{
	                	Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted during showView.");
	                	e.printStackTrace();
	            	}
	        	}
	    		
				// Both cases start NorratiaActivity from the current activity and pass only the
				// mode as the extra.
				switch (mode)
				{
				case 0:
				    //Instantiate the intent
					Activity activity = NorratiaSettings.getCurrentActivity();
				    Intent i = new Intent(activity, NorratiaActivity.class);
				    i.putExtra("mode", 0);
				    activity.startActivity(i);
					break;
				case 1:
				    //Instantiate the intent
					activity = NorratiaSettings.getCurrentActivity();
				    i = new Intent(activity, NorratiaActivity.class);
				    i.putExtra("mode", 1);
				    activity.startActivity(i);
					break;
				}
    		}
    		else
    		{
    			Norratia.notifyViewDidNotAppear(true);
    		}
    	}
    }
    
    /**
     * Initializes Norratia.
     * Set up the path where locally saved videos will be stored!
     */
    final void initializeNorratia()
    {
        // Runs its body at most once. A call without the required settings leaves initialized
        // false and returns, so a later call can try again.
        if (!initialized)
    	{

    		//Check if the "mandatory" data is legit
            String developerToken = NorratiaSettings.getDeveloperKey();
            String developerSecret = NorratiaSettings.getDeveloperSecret();
            String appName = NorratiaSettings.getApplicationName();
            Activity currentActivity = NorratiaSettings.getCurrentActivity();
            // Key, secret and application name must each be non-null and non-empty, and an
            // activity must be current.
            boolean properData = developerToken != null && !developerToken.equals("") && developerSecret != null && !developerSecret.equals("") && appName != null && !appName.equals("") && currentActivity != null;

            if (properData) {
                boolean linkSuccess = true;
                String linkError = null;
                boolean testMode = false;
                try
                {
                    (new File(NorratiaUtils.getSessionDirPath())).mkdirs();
                    NorratiaUtils.cleanOldDirs(new File(NorratiaUtils.getSessionDirPath()));
                    DeviceCodecSupport.initialize();

                    // Refresh the Device Config File
                    Logger.info("Fetching device configuration from server...");
                    // Runs before the isSupported check below, so that check reflects the device
                    // config just fetched.
                    UploadBuilder.loadDeviceConfig();

                    if (DeviceCodecSupport.getInstance().isSupported())
                    {
                        if (DeviceCodecSupport.getInstance().isTestMode())
                        {
                            TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
                            // Counts initialization attempts in the test config and records which
                            // EGL mode was used.
                            testConfig.initStarted = testConfig.initStarted + 1;
                            testConfig.compatibilityMode = compatibilityMode;
                            NorratiaUtils.saveTestConfig(testConfig);
                            testMode = true;
                        }

                        try
                        {
                            Logger.verbose("Loading libkamcordcore.so...");
                            System.loadLibrary("kamcordcore");
                            nativeLoaded = true;
                            Logger.verbose("...done loading libkamcordcore.so.");
                            
                            // Compatibility mode removes the native EGL patch, while the normal
                            // path hooks the buffer swap.
                            if (compatibilityMode)
                            {
                            	NorratiaNative.shutDownEglPatch();
                            }
                            else
                            {
                            	NorratiaNative.initEglSwapBuffers();
                            }
                        }
                        catch (Throwable e)
                        {
                            // A load or link failure is recorded for the test config and raises a
                            // fatal error, but the remaining setup still runs.
                            linkSuccess = false;
                            linkError = stackTraceToString(e);
                            Norratia.fatalError("Unable to link libkamcordcore.so. Disabling Norratia.");
                            e.printStackTrace();
                        }
                    }

                    // Activity lifecycle callbacks only exist from API level 14, hence the version
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    	NorratiaSettings.getCurrentActivity().getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

                    if (DeviceCodecSupport.getInstance().isSupported())
                    {
                    	try
                        {
                            try
                            {
                                //Checking to see if using unity or fmod
                                boolean usingUnity = false;
                                try
                                {
                                    // Only checks whether the engine's player class is present. A
                                    // missing class throws an exception, which is caught and
                                    // leaves usingUnity false.
                                    Class.forName("com.unity3d.player.UnityPlayer");
                                    usingUnity = true;
                                }
                                catch (Exception e) { }//Class didn't exist
                                
                                //If we've told it to use fmod or it found the unity class
                                if ((usingUnity || NorratiaSettings.isUsingFmod()) && NorratiaSettings.getAutomaticAudioRecordingOn())
                                {
	                                Logger.verbose("Loading libkamcordaudio.so...");
	                                System.loadLibrary("kamcordaudio");
	                                Logger.verbose("...done loading libkamcordaudio.so.");
	                            
	                                if (NorratiaNative.initializeFmod())
	                                    fmodAudioSource = new FmodAudioSource(NorratiaSettings.getFmodSampleRate(), 2);
	                                else
	                                {
	                                    Logger.warn("Could not initialize fmod audio source! Disabling sound for now.");
	                                    fmodAudioSource = null;
	                                }
                                }
                            }
                            catch (Exception e)
                            {
                            	Logger.error("Loading libkamcordaudio.so failed.");
                                e.printStackTrace();
                                fmodAudioSource = null;
                            }
                            catch (UnsatisfiedLinkError e)
                            {
                                Logger.error("Linker error!");
                                e.printStackTrace();
                                fmodAudioSource = null;
                            }
                        }
                        catch (Throwable t)
                        {
                        	t.printStackTrace();
                    		Norratia.fatalError("Unexpected error in worker thread. Source: 1");
                        }
                    }

                    // Registers the static source globally only when fmod came up, and leaves any
                    // existing source untouched otherwise.
                    if (fmodAudioSource != null)
                    	Norratia.setAudioSource(fmodAudioSource);

                    //Register for memory notifications (api level 14+).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    	NorratiaSettings.getCurrentActivity().registerComponentCallbacks(ComponentCallbacksHolder.getInstance());

                    // Reset the state saved by a previous session.
                	Norratia.getSharedPreferences().edit().putBoolean("was_recording", false).putBoolean("was_paused", false).commit();
                	
                    NorratiaSettings.loadFromPreferences();

                    //Set up the font
                    FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), NorratiaUtils.getNorratiaDir(), "proximanova_light", "otf");
                    FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), NorratiaUtils.getNorratiaDir(), "proximanova_regular", "otf");
                    FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), NorratiaUtils.getNorratiaDir(), "proximanova_semibold", "otf");

                    Norratia.initializeDefaultVideoTitle();
                    
                    try
                    {
	                    // Analytics failures are logged only and do not disable anything.
	                    AnalyticsManager.sendUploadSucceeded();
	                    AnalyticsManager.trackEvent(5);
                    }
                    catch (Throwable t)
                    {
                    	Logger.error("Error tracking launch event!");
                    	t.printStackTrace();
                    }
                }
                catch (Throwable e)
                {
                    // Any other failure in the block counts as a link failure for the test config
                    // and raises a fatal error.
                    linkSuccess = false;
                    linkError = stackTraceToString(e);
                    e.printStackTrace();
                    Norratia.fatalError("Error while finishing initialization!");
                }

                // Set even after a failure, so this method never retries. Failures surface through
                // Norratia.fatalError.
                initialized = true;

                // Saves the captured stack trace to the test config only when test mode was
                // detected and a failure occurred.
                if (testMode && !linkSuccess) {
                    TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
                    testConfig.stackTrace = linkError;
                    NorratiaUtils.saveTestConfig(testConfig);
                }
            }
    	}
    }

    public static String stackTraceToString(Throwable t)
    {
        // Prints the throwable's full trace into a string buffer, so it can be stored in the test
        // config.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        return writer.toString();
    }

    public final boolean isInitialized()
    {
    	return this.initialized;
    }

    /**
     * Saves whether it has been recording and if it was paused or not in the preferences, stopping a running recording.
     */
    final void saveRecordingState(CountDownLatch stopsReady)
    {
    	SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
    	
    	if (isAnyRecordingThreadAlive())
    	{
    		editor.putBoolean("was_recording", true);
    		
    		// was_paused is true if any live component reports paused, whether through a flag or,
    		// for the muxer, its frame timer.
    		editor.putBoolean("was_paused", (videoEncoderThread != null && videoEncoderThread.paused) ||
    										(muxerThread != null && muxerThread.frameTimer.isPaused()) ||
    										(audioEncoderThread != null && audioEncoderThread.paused) ||
    										(eventThread != null && eventThread.paused));

        	// Passes saving as true, so the clips are kept for restoreRecordingState instead of
        	// being merged.
        	stopRecording(true);
    	}
    	else
    	{
    		editor.putBoolean("was_recording", false);
    		editor.putBoolean("was_paused", false);
    	}
    	
    	// The preferences are committed before the latch is released, so the waiting caller only
    	// continues once the state is written. The latch is counted down on both branches.
    	editor.commit();
        stopsReady.countDown();
    }
    
    /**
     * If the app was recording, it will restart recording.  If it was paused, it will pause again.
     */
    final void restoreRecordingState()
    {
    	SharedPreferences prefs = Norratia.getSharedPreferences();
    	if (prefs.getBoolean("was_recording", false))
    	{
    		// Appends a new clip to the current video. For example, was_recording and was_paused
    		// both true restart recording and then pause it at once.
    		startRecording(true);
    		if (prefs.getBoolean("was_paused", false))
    			pauseRecording();
    	}
    }
    
    private boolean isAnyRecordingThreadAlive()
    {
    	// Checks the same four threads as the guard in startRecording.
    	return (videoEncoderThread != null && videoEncoderThread.isAlive()) ||
    		   (muxerThread != null && muxerThread.isAlive()) ||
    		   (audioEncoderThread != null && audioEncoderThread.isAlive()) ||
    		   (eventThread != null && eventThread.isAlive());
    }
    
    /// Processes a frame from the GPU by copying it for recording.
    public final boolean processFrame()
    {
    	try
    	{
	    	// Reads the surface size on every frame, so later framebuffer checks compare against
	    	// the current size.
	    	dimensions = GlHelper.getSurfaceSize();
	    	
        	try
        	{
				if (timingEnabled)
				{
					long now = System.nanoTime();
			        // The first frame only sets the baseline time. After that, each frame interval
			        // is added to either the recording total or the idle total.
			        if (lastFrameNanos != 0)
			        {
			            if (Norratia.isRecording())
			            {
			                timeWhenRecording += now-lastFrameNanos;
			                timePointsWhenRecording++;
			            }
			            else
			            {
			                timeWhenIdle += now-lastFrameNanos;
			                timePointsWhenIdle++;
			            }
			        }
			        lastFrameNanos = now;
			        frameTimingCount++;
			        // The counter cycles through 0 to 199, so a report is logged once every 200
			        // frames. For example, 3,300,000,000 ns over 200 frames gives 16.5 ms.
			        frameTimingCount = frameTimingCount % ALLOCATION_TRACKING_SAMPLES_PER_THROTTLE;
					if (frameTimingCount == 199)
					{
						double averageFrameMs = (now-lastReportNanos)/(ALLOCATION_TRACKING_SAMPLES_PER_THROTTLE * 1E06);
	
						// The totals are never reset, so these averages cover all frames since
						// timing began. With no idle samples, the double division gives NaN or
						// Infinity instead of throwing.
						double averageIdleMs = timeWhenIdle/(timePointsWhenIdle * 1E06);
						double averageActiveMs = timeWhenRecording/(timePointsWhenRecording * 1E06);
						double expectedRecordingFrameRateImpactMs = averageActiveMs - averageIdleMs;
						Logger.verbose("interval: " + averageFrameMs + " sans-rec: " + averageIdleMs + " with-rec: " + averageActiveMs + " penalty: " + expectedRecordingFrameRateImpactMs + "\n");
	
			            lastReportNanos = now;
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				Norratia.fatalError("Unexpected error in worker thread. Source: 9");
			}
			
			synchronized (gpuSyncLock)
	        {
	            // Completes the showUI handshake: a 2 set by syncGpuFrame is reset to 0 and the
	            // waiting worker is woken.
	            if (gpuSyncLock.value == 2)
	            {
	                gpuSyncLock.value = 0;
	                gpuSyncLock.notify();
	            }
	        }
	
	    	if (this.recording)
	    	{
	    		// The framebuffers must match the current dimensions before a frame can be copied.
	    		ensureFramebuffers();
	    		
	    		try {
	                // A RecordingException triggers one re-initialization with reason 2 and a
	                // second copy. A second failure reaches the outer catch as a fatal error.
	                this.getFramebufferHelper().copyFrame();
	    		} catch (RecordingException e) {
                    // A RecordingException leads to one re-initialization and a second copy
                    // attempt. A second failure reaches the outer catch as a fatal error.
                    initFramebuffers(2);
                    this.getFramebufferHelper().copyFrame();
	    		}
	            // Tells the next syncGpuFrame to finish this frame and publish its texture.
	            this.needsGpuSetup = true;
	            
	            synchronized (lock)
	            {
	                // Wakes startRecording, which may be waiting for dimensions, along with any
	                // other thread waiting on lock.
	                lock.notifyAll();
	            }
	    	}
	    	else {
                // When not recording, framebuffers are allocated early unless the delay setting
                // postpones them until recording starts.
                if (!NorratiaSettings.getDelayFramebufferAllocation()) {
                    ensureFramebuffers();
                }
            }

            if (!firstInitDone) {
                firstInitDone = true;

                if (DeviceCodecSupport.getInstance().isTestMode()) {
                    // Raises initCompleted once per instance in test mode.
                    TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
                    testConfig.initCompleted = testConfig.initCompleted + 1;
                    NorratiaUtils.saveTestConfig(testConfig);
                }
            }
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 7");
			// Returns false only when an error escaped the steps above and was reported as fatal.
			return false;
		}
        return true;
    }
    
    /**
     * Frame-timing state, used only while timingEnabled is set.
     */
    private int frameTimingCount = 0;
    private int timePointsWhenRecording = 0;
    private long timeWhenRecording = 0;
    private int timePointsWhenIdle = 0;
    private long timeWhenIdle = 0;
    private long lastFrameNanos = 0;
    /**
     * Off by default; setTimingEnabled turns on the per-frame measurements in processFrame.
     */
    private boolean timingEnabled = false;
    
    /**
     * The number of frames between timing reports, and the modulus of frameTimingCount.
     */
    private static final int ALLOCATION_TRACKING_SAMPLES_PER_THROTTLE = 200;
    private long lastReportNanos = 0;


    /// Called on the GPU thread.
    public final void syncGpuFrame()
    {
    	try
    	{
			synchronized (gpuSyncLock)
	        {
				// Moves a pending showUI request from 1 to 2. The value stays 2 until the next
				// processFrame resets it and notifies.
				if (gpuSyncLock.value == 1)
		        {
		    		gpuSyncLock.value = 2;
		        }
	        }
			
			synchronized(screenshotLock)
            {
                // getScreenshot sets index to 1 and waits. Here the GPU thread captures the
                // bitmap, resets the index and wakes it, all under the same monitor.
                if (screenshotLock.index == 1)
                {
                    screenshotLock.index = 0;
	                screenshotLock.bitmap = GlHelper.captureBitmap();
                    screenshotLock.notify();
                }
            }
			
	    	if (needsGpuSetup)
	        {
				// Finishes the frame copied by processFrame and stores its texture id in lock, the
				// object MuxerThread2 received.
				this.getFramebufferHelper().finishFrame();
				lock.value = this.getFramebufferHelper().texture;
	    		needsGpuSetup = false;
	        }
			
			synchronized (audioLock) {
	            // When enabled, the muxer side is woken and the GPU thread then waits. wait
	            // releases the monitor, so rendering blocks until the other side notifies back.
	            if (audioLock.enabled)
	            {
					audioLock.notify();
	                audioLock.wait();
	            }
			}
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		// Errors here become fatal instead of being thrown back into the GPU thread's render
    		// call.
    		Norratia.fatalError("Unexpected error in worker thread. Source: 10");
    	}
    }
    
    public RecordingWorkerThread()
    {
		super("norratia-worker");
		
		// Exceptions that escape this thread go to CrashReporter.
		this.setUncaughtExceptionHandler(new CrashReporter());
    }

    /**
     * Gives you the screenshot bitmap.
     * @return The screenshot bitmap.
     */
    public final Bitmap getScreenshot()
    {
    	Bitmap screenshot = null;
    	synchronized (screenshotLock)
	    {
	        // Index 1 asks the next syncGpuFrame to capture. The caller blocks until it does, and
	        // gets null if interrupted.
	        screenshotLock.index = 1;
	        
        	try
        	{
	            screenshotLock.wait();
	            screenshot = screenshotLock.bitmap;
                // The shared slot is cleared after reading, so a bitmap is not handed out twice.
                screenshotLock.bitmap = null;
        	}
        	catch (InterruptedException e)
        	{
            	Logger.verbose("Communication with GPU thread interrupted during screenshot.");
            	e.printStackTrace();
        	}
	    }
        return screenshot;
    }

    public final void setRenderingFramebuffer(int renderingFramebuffer)
    {
        // The framebuffer id is given to both the native side and the helper. The stored copy is
        // reused by initFramebuffers.
        NorratiaNative.setAppRenderingFramebuffer(renderingFramebuffer);
        this.getFramebufferHelper().setAppFramebuffer(renderingFramebuffer);
        this.renderingFramebuffer = renderingFramebuffer;
    }

    /**
     * Sets the current framebuffer as the rendering framebuffer.
     */
    public final void setCurrentFramebufferAsRenderingFramebuffer() {
        // The native call adopts whatever framebuffer is currently bound and returns its id, which
        // is then stored the same way as in setRenderingFramebuffer.
        int renderingFramebuffer = NorratiaNative.setCurrentFramebufferAsAppRenderingFramebuffer();
        this.getFramebufferHelper().setAppFramebuffer(renderingFramebuffer);
        this.renderingFramebuffer = renderingFramebuffer;
    }

    private void ensureFramebuffers() {
        try {
            // A reason of 0 means the framebuffers fit the current dimensions. Any other value is
            // passed on, and initFramebuffers tests bits 1 and 4 of it.
            int reason = this.getFramebufferHelper().checkDimensions(dimensions);
            if (reason != 0) {
                initFramebuffers(reason);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Norratia.fatalError("Unexpected error in worker thread. Source: 11");
        }
    }

    private void initFramebuffers(int reason) throws RecordingException {
        Logger.verbose("Initializing framebuffers with reason: " + reason);
        // Sets the static recordingPaused flag before any re-initialization step.
        recordingPaused = true;
        // The derived context must initialize, and its renderer version, vendor and renderer
        // strings must pass the device check. Either failure raises a fatal error and returns
        // before the frame counter is reset.
        if (!NorratiaNative.initDerivedContext()) {
            Norratia.fatalError("Error initializing derived context");
            return;
        } else if (!DeviceCodecSupport.getInstance().isRendererSupported(NorratiaNative.getDerivedContextRendererVersion(), GLES20.glGetString(GLES20.GL_VENDOR), GLES20.glGetString(GLES20.GL_RENDERER))) {
            Norratia.fatalError("The renderer version, vendor, or implementation is not valid for this device.");
            return;
        } else {
            this.getFramebufferHelper().initialize(dimensions, reason, renderingFramebuffer);
        }
    
        // The muxer's frame count restarts, because it shares this counter object.
        this.frameCounter.count = 0;
    
        // Recording stops when bit 4 is set and bit 1 is clear. For example, reason 4 stops it,
        // while reasons 5 and 2 do not.
        if ((reason & 1) == 0 && (reason & 4) != 0) {
            Norratia.stopRecording();
        }
    }

    /**
     * Deletes the framebuffers and the quad drawer.
     */
    final public void deleteFramebuffers()
    {
    	try
    	{
	    	if (this.framebufferHelper != null)
	        {
	            Logger.verbose("Deleting framebuffers.");
	            this.framebufferHelper.release();
				// A quad drawer handle of 0 means none was created, so only a non-zero handle is
				// destroyed.
				if (framebufferHelper.quadDrawer != 0)
				{
					NorratiaNative.destroyQuadDrawer(framebufferHelper.quadDrawer);
				}
	        }
	        else
	            Logger.error("Attempt to delete framebuffers with no openGL object.");
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		Norratia.fatalError("Unexpected error in worker thread. Source: 12");
    	}
    }

    private FramebufferHelper getFramebufferHelper() {
        try
    	{
            // Created lazily with argument 3 on first use. On failure it reports a fatal error and
            // returns null.
            if (this.framebufferHelper == null)
            {
                DeviceCodecSupport.getInstance();
                this.framebufferHelper = new FramebufferHelper(3);
            }
            return this.framebufferHelper;
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		Norratia.fatalError("Unexpected error in worker thread. Source: 13");
    		return null;
    	}
    }

    /**
     * Sets the audios settings.
     * @param sampleRate The sample rate (44100, 22050, etc).
     * @param channelCount The number of channels.
     */
    public static void setAudioSettings(int sampleRate, int channelCount)
    {
    	try
    	{
    		// Passes the sample rate and channel count straight to the native layer. A failure
    		// raises a fatal error instead of being thrown to the caller.
    		NorratiaNative.setAudioSettings(sampleRate, channelCount);
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		Norratia.fatalError("Unexpected error in worker thread. Source: 14");
    	}
    }
    
    /**
     * Passes audio data to the native code.
     * @param shorts The samples.
     * @param count The number of samples.
     */
    public static void writeAudioData(float[] shorts, int count)
    {
    	try
    	{
    		// Passes count together with the array, so the native layer receives the number of
    		// samples in the call.
    		NorratiaNative.writeAudioData(shorts, count);
    	}
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		Norratia.fatalError("Unexpected error in worker thread. Source: 15");
    	}
    }
    
    public final void setTimingEnabled(boolean enabled) {
        this.timingEnabled = enabled;
    }

    /**
     * Public, static and volatile; initFramebuffers sets it to true.
     */
    public static volatile boolean recordingPaused = false;

    @Override
    protected final WorkerHandler createHandler()
    {
        // Builds the handler on this thread's looper, with a reference back to this worker.
        return new RecordingHandler(getLooper(), this);
    }
}
