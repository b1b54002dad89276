/*
 * Runs one handler thread that owns a recording session. The public post methods queue message
 * codes, and WorkerHandler turns each code back into a call to startRecording, stopRecording,
 * pause/resume, showUi, initialize or the save/restore pair on this thread. Starting a recording
 * spawns a muxer thread, a frame clock and optional audio and voice encoder threads that share one
 * CountDownLatch. Stopping clears their running flags, joins them and hashes the clip; a full stop
 * also merges the clips and writes a thumbnail. The render thread calls renderFrame before drawing
 * and finishFrame after, and those calls answer the monitor handshakes on viewSync, gpuSync,
 * frameLock and screenshotSync.
 */
package com.norratia.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Message;

import com.norratia.android.ActivityLifecycleTracker;
import com.norratia.android.ComponentCallbacksHolder;
import com.norratia.android.AudioSource;
import com.norratia.android.NorratiaHandlerThread;
import com.norratia.android.AnalyticsManager;
import com.norratia.android.NativeAudioSource;
import com.norratia.android.FmodAudioSource;
import com.norratia.android.ui.dialog.NoVideoDialog;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.UploadService;
import com.norratia.android.CrashReporter;
import com.norratia.android.device.DeviceConfigCache;
import com.norratia.android.device.DeviceSettings;
import com.norratia.android.server.model.Dimensions;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.font.FontLoader;
import app.util.NorratiaUtils;

public final class RecordingWorker extends NorratiaHandlerThread {

	/**
	 * Message codes: each post method sends one, and WorkerHandler maps it to a worker method, so
	 * the values only need to be distinct.
	 */
	public final static int WHAT_START_VIDEO = 1;
	public final static int WHAT_STOP_VIDEO			  = 4;
	public final static int WHAT_PAUSE_VIDEO		  = 2;
	public final static int WHAT_RESUME_VIDEO		  = 3;
	public final static int WHAT_SHOW_SHARE_UI	   = 5;
	public final static int WHAT_SHOW_CAPTURE_UI	   = 6;
	public final static int WHAT_FATAL_ERROR 			= 7;
	public final static int WHAT_INITIALIZE		   	  = 8;
	public final static int WHAT_PAUSE_FOR_BACKGROUND = 9;
	public final static int WHAT_RESUME_FOR_FOREGROUND= 10;
	/**
	 * Passed to every Clock; initFramebuffers resets its contextId to 0 whenever the framebuffers
	 * are rebuilt.
	 */
	private SwapChain frameCounter = new SwapChain();  
	public void postStartRecording(){
		handler.sendMessage(Message.obtain(handler, WHAT_START_VIDEO));
	}

	public void postStopRecording(){
		handler.sendMessage(Message.obtain(handler, WHAT_STOP_VIDEO));
	}
	/**
	 * The barrier travels in msg.obj and WorkerHandler casts it to CountDownLatch, so callers must
	 * pass a latch. saveRecordingState counts it down once, after the preferences are committed,
	 * so the caller can await it.
	 */
	public void postSaveState(Object barrier){
		Message message = Message.obtain(handler, WHAT_PAUSE_FOR_BACKGROUND);
		message.obj = barrier;
		handler.sendMessage(message);
	}
	public void postRestoreState(){
		handler.sendMessage(Message.obtain(handler,WHAT_RESUME_FOR_FOREGROUND));
	}
	public void postPauseRecording(){
		handler.sendMessage(Message.obtain(handler, WHAT_PAUSE_VIDEO));
	}
	
	public void postResumeRecording(){
		handler.sendMessage(Message.obtain(handler, WHAT_RESUME_VIDEO));
	}
	public void postShowShareUi(){
		handler.sendMessage(Message.obtain(handler, WHAT_SHOW_SHARE_UI));
	}
	public void postShowCaptureUi(){
		handler.sendMessage(Message.obtain(handler, WHAT_SHOW_CAPTURE_UI));
	}
	public void postInitialize(){
		handler.sendMessage(Message.obtain(handler, WHAT_INITIALIZE));
	}
	
	/**
	 * A second source replaces the first after a verbose log. The source only takes effect at the
	 * next startRecording, which decides from it whether to spawn an audio encoder.
	 */
	public void setAudioSource(AudioSource audioSource){
		try{
			if (this.audioSource != null) {
				Norratia.Logger.verbose("Attempt to add more than one audio source.  Replacing old one.");
			}
			this.audioSource = audioSource;
		}catch (Throwable e) { e.printStackTrace(); Norratia.fatalError("Unexpected error in worker thread. Source: 5"); }
	}
	
	@Override
	protected final WorkerHandler createHandler() {
		return new WorkerHandler(getLooper(), this);
	}
	
	
	/**
	 * startRecording waits on this until a frame has set screenDimensions, and renderFrame calls
	 * notifyAll on it while recording. finishFrame stores the current texture id in value, and the
	 * same object is handed to each Clock.
	 */
	private IntHolder frameLock = new IntHolder();
	/**
	 * Shared with Clock. When enabled, finishFrame notifies it and then blocks the render thread
	 * until another thread notifies back.
	 */
	private Flag screenshotSync = new Flag();
	/**
	 * Three-step handshake: 0 is idle, showUi sets 1, finishFrame turns 1 into 2, and the next
	 * renderFrame turns 2 into 0 and notifies the waiting showUi.
	 */
	private IntHolder viewSync = new IntHolder();
	/**
	 * index 1 means a screenshot is requested; finishFrame fills bitmap, resets index to 0 and
	 * notifies.
	 */
	private BitmapFrame gpuSync = new BitmapFrame();
	private AudioSource audioSource;
	/**
	 * Blocks until the render thread's next finishFrame captures the bitmap, and returns null if
	 * interrupted. Calling it from the thread that runs finishFrame would block that thread before
	 * it could answer. The bitmap field is cleared so a later request cannot return a stale image.
	 */
	public final Bitmap takeScreenshot() {
		Bitmap result = null;
		synchronized (gpuSync) {
			gpuSync.index = 1; // signal a bitmap is needed;
			try {
				gpuSync.wait();
				result = gpuSync.bitmap;
				gpuSync.bitmap = null;
			} catch (InterruptedException e) {
				Norratia.Logger.verbose("Communication with GPU thread interrupted during screenshot.");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public RecordingWorker() { 
		super("norratia-worker");
		// Uncaught exceptions on this thread go to CrashReporter.
		setUncaughtExceptionHandler(new CrashReporter());
	}	
	
	private MuxerThread videoRecorder;


	private AudioEncoder audioRecorder;


	private VoiceEncoder voiceRecorder;


	private Clock frameEncoder;
	private Dimensions screenDimensions = null;
	private boolean framebufferInitialized = false;
	private volatile boolean initialized = false;

	
	private boolean profilingEnabled = false;
	/**
	 * isReenter is true only from restoreRecordingState: it continues the current video as a new
	 * clip. Otherwise a new session is created and logged in the manifest. Nothing starts if any
	 * child thread from an earlier start is still alive.
	 */
	final void startRecording(boolean isReenter) {
		if (Norratia.fatalError()) return;
		Norratia.Logger.verbose("Received startRecording...");
		// The native default framebuffer is set up once per worker, on the first start.
		if (!framebufferInitialized) {
			NorratiaNative.initDefaultFramebuffer();
			framebufferInitialized = true;
		}
		if ((videoRecorder != null && videoRecorder.isAlive()) || 
				(frameEncoder != null && frameEncoder.isAlive()) || 
				(audioRecorder != null && audioRecorder.isAlive()) ||
				(voiceRecorder != null && voiceRecorder.isAlive())) {
	
			Norratia.Logger.warn("Norratia.startRecording() called, but Norratia is still recording!");
		} else {
			// Must be set before the wait below, because renderFrame only notifies frameLock while
			// recording is true.
			recording = true;
			
			Video newVideo = Norratia.getCurrentVideo();
			if (!isReenter || newVideo == null) {
				newVideo = NorratiaUtils.createSession();
				Norratia.setCurrentVideo(newVideo);
				// Drop manifest entries whose videos were removed, then append the new video.
				String manifest = "";
				try {
					File manifestFile = new File(NorratiaUtils.getSessionDirPath() + "/norratia-manifest.txt");
					if (!manifestFile.exists()) {
						File videoDirectory = new File(NorratiaUtils.getSessionDirPath());
						if (!videoDirectory.exists() && !videoDirectory.mkdirs()) {
							throw new IOException();
						}
						manifestFile.createNewFile();
					}
					// Manifest lines read "<millis> <videoId>". An entry is kept only if its video
					// is uploading or its directory could not be deleted, and lines with fewer
					// than two tokens are dropped. Example: "123 abc" is kept while abc uploads,
					// and is removed once abc's directory deletes.
					BufferedReader reader = new BufferedReader(new FileReader(manifestFile));
					String line;
					while ((line = reader.readLine()) != null) {
						String[] parts = line.split("\\s+");
						if (parts.length >= 2) {
							String videoId = parts[1];
							File videoFile = new File(NorratiaUtils.getSessionDirPath() + "/" + videoId);
							if (UploadService.isUploading(videoId) || !NorratiaUtils.deleteRecursively(videoFile)) {
								manifest = manifest + line + "\n";
							}
						}
					}
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
					Norratia.fatalError("Couldn't get access to the video cache directory.");
				}
				try {
					File manifestFile = new File(NorratiaUtils.getSessionDirPath() + "/norratia-manifest.txt");
					// Overwrites the manifest with the kept entries plus one line holding the
					// current epoch millis and the new video id.
					FileWriter writer = new FileWriter(manifestFile, false);
					writer.write(manifest);
					writer.write(new Date().getTime() + " " + newVideo.id + "\n");
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
					Norratia.fatalError("Couldn't get access to the video cache directory.");
				}
			} else {
				// Bumping clipCount gives the new clip index clipCount-1, which is the path
				// stopRecording hashes when this clip ends.
				newVideo.clipCount = newVideo.clipCount+1;
			}
			
			boolean isSoftwareDelayStart = audioSource != null;
			boolean isVoiceOverlayEnabled = NorratiaSettings.getVoiceOverlayEnabled() && Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false);
			// One count for the frame clock plus one per optional encoder, and all three receive
			// this latch. Example: with an audio source set and voice overlay off, the count is 2.
			CountDownLatch sync = new CountDownLatch(1 + (isSoftwareDelayStart ? 1 : 0) + (isVoiceOverlayEnabled ? 1 : 0));
			// Waits for renderFrame to store a surface size. If interrupted, it goes on with
			// whatever screenDimensions holds.
			if (screenDimensions == null) {
				synchronized (frameLock) {
					try {
						frameLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The muxer starts first because the frame clock and the audio encoder are handed it.
			videoRecorder = new MuxerThread(newVideo, isSoftwareDelayStart);
			videoRecorder.start();
			frameEncoder = new Clock(frameCounter, videoRecorder, screenDimensions, frameLock, screenshotSync, sync);			
			frameEncoder.start();
			if (isSoftwareDelayStart) {
				audioRecorder = new AudioEncoder(videoRecorder, frameEncoder, audioSource, sync);
				audioRecorder.start();
			}
			if (isVoiceOverlayEnabled) {
				voiceRecorder = new VoiceEncoder(newVideo, frameEncoder, new MicAudioSource(65536), sync);
				voiceRecorder.start();
			}
			AnalyticsManager.trackEvent(0);
		}
		Norratia.Logger.verbose("... Done starting recording.");
	}
	/**
	 * isPause is true only from saveRecordingState: the video stays current so a later start can
	 * add a clip. false also finalizes the video.
	 */
	final void stopRecording(boolean isPause) {
		
		if (Norratia.fatalError()) return;
		Norratia.Logger.verbose("Received stopRecording...");
		boolean hadClip = videoRecorder != null;
		// All running flags are cleared before any join, so the threads wind down concurrently
		// instead of one at a time.
		if (frameEncoder != null) {
			frameEncoder.running = false;
		}
		
		if (audioRecorder != null) {
			audioRecorder.running = false;
		}
		
		if (voiceRecorder != null) {
			voiceRecorder.running = false;
		}

		try {
			if (videoRecorder != null) {
				videoRecorder.join();
				videoRecorder = null;
			}
			
			if (frameEncoder != null) {
				frameEncoder.join();
				frameEncoder = null;
			}
			if (audioRecorder != null) {
				audioRecorder.join();
				audioRecorder = null;
			}
			if (voiceRecorder != null) {
				voiceRecorder.join();
				voiceRecorder = null;
			}
			
			Video currentVideo = Norratia.getCurrentVideo();
			// The clip is hashed only after every thread has joined, so the file is complete.
			if (currentVideo != null && hadClip) {
				currentVideo.clipHashes.add(NorratiaUtils.hashFile(currentVideo.getClipPath(currentVideo.clipCount-1)));
			}
			
			// Finalizes on a full stop when a clip was just recorded, or when the current video is
			// not already the one to share.
			if (!isPause && (hadClip || currentVideo != Norratia.getVideoToShare())) {
				Norratia.setLastVideo(currentVideo);
				if (currentVideo != null) {
					// Every clip must still match the hash taken when it was finished.
					boolean hashesMatch = currentVideo.clipHashes.size() == currentVideo.clipCount;
					for (int clip = 0; clip < currentVideo.clipCount && hashesMatch; clip++) {
						if (!currentVideo.clipHashes.get(clip).equals(NorratiaUtils.hashFile(currentVideo.getClipPath(clip)))) {
							Norratia.Logger.warn("Hash check failed when merging clips.");
							hashesMatch = false;
						}
					}
					// A mismatch only marks the video; the merge still runs.
					if (!hashesMatch) {
						currentVideo.tampered = true;
					}
					NorratiaUtils.mergeClips(currentVideo);
					// The video can be shared once the merged file is written.
					currentVideo.complete = currentVideo.getOutputFile().exists();
					
					// Takes the thumbnail from the merged video. If none can be made, a blank
					// 512x384 bitmap is saved instead.
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(currentVideo.getVideoPath(), 1);
					if (bitmap == null) {
						Norratia.Logger.verbose("Unable to get thumbnail! Creating a blank thumbnail...");
						bitmap = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
					}
					File thumbnailFile = new File(currentVideo.getThumbnailPath());
					FileOutputStream outputStream;
					// Write failures are swallowed, and listeners are still told the thumbnail
					// path.
					try {
						outputStream = new FileOutputStream(thumbnailFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						outputStream.flush();
						outputStream.close();
			        } catch (FileNotFoundException e) {
			        } catch (IOException e) {
			        }
					
					Norratia.notifyVideoThumbnailReadyAtFilePath(thumbnailFile.getAbsolutePath());
					// This hash covers the merged output, unlike the per-clip hashes above.
					currentVideo.videoHash = NorratiaUtils.hashFile(currentVideo.getVideoPath());

				}
				
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Cleared even after an interrupted join, so renderFrame stops advancing framebuffers.
		recording = false;
	
		Norratia.Logger.verbose("... Done stopping recording.");
	}

	/**
	 * Only sets flags; the child threads stay alive, so isRecordingActive stays true while paused.
	 * The frame clock is paused before the muxer.
	 */
	final void pauseRecording() {
		if (Norratia.fatalError()) return;
		Norratia.Logger.verbose("Pausing recording...");


		if (frameEncoder != null) {
			
			frameEncoder.frameClock.pause(); // pause frame encoder
		}
		if (audioRecorder != null) {
	
			audioRecorder.throttled = true; // pause audio encoder
		}
		
		if (voiceRecorder != null) {
	
			voiceRecorder.throttleToVideo = true; // pause voice encoder
		}
		if (videoRecorder != null) {
	
			videoRecorder.paused = true; // pause muxer
		}
		
	}
	/**
	 * Reverses pauseRecording, un-pausing the muxer before the frame clock, the opposite order.
	 */
	final void resumeRecording() {
		if (Norratia.fatalError()) return;
		Norratia.Logger.verbose("Resuming recording...");
		if (videoRecorder != null) {

			videoRecorder.paused = false; // resume muxer
		}
		
		if (frameEncoder != null) {
			
			frameEncoder.frameClock.resume(); // resume frame encoder
		
		}
		if (audioRecorder != null) {

			audioRecorder.throttled = false; // resume audio encoder
		}
		
		if (voiceRecorder != null) {

			voiceRecorder.throttleToVideo = false; // resume voice encoder
		}
	}

	/**
	 * menuType 0 is the share UI and 1 is the capture UI, as WorkerHandler sends them. Capture may
	 * still open after a fatal error; share may not.
	 */
	final void showUi(int menuType) {
		Norratia.Logger.verbose("received showUI message...");
		if (Norratia.fatalError() && menuType != 1) {
			Norratia.Logger.verbose("Not showing UI because of fatal error.");
			Norratia.notifyViewDidNotAppear(true);
			return;
		}
		Video video = Norratia.getVideoToShare();
		// Share needs a complete video and no live child thread.
		if (menuType == 0 && (video == null || !video.complete || isRecordingActive())) {
			Norratia.Logger.verbose("Not showing share UI because the video isn't complete!");
			Norratia.notifyViewDidNotAppear(true);
			if (NorratiaSettings.getVideoIncompleteWarningOn()) {
				DialogFragment dialog = new NoVideoDialog();
			    try {
			    	dialog.show(NorratiaSettings.getCurrentActivity().getFragmentManager(), "InvalidVideoDialogFragment");
				} catch (IllegalStateException ilse) {
					Norratia.Logger.error("Can't show invalid video dialog fragment, is onSavedInstanceState being handled correctly?");
					ilse.printStackTrace();
				}
			}
			return;
		}
		// Share needs the SDK enabled; capture needs the device force-show setting.
		if ((menuType == 0 && Norratia.isEnabled()) ||
			(menuType == 1 && 
					DeviceSettings.getInstance().isForceShowViewEnabled())) { 
				Norratia.notifyViewDidAppear();
				// Sets 1 and waits until finishFrame marks a frame and the next renderFrame
				// notifies, so the activity starts after at least one more frame. When disabled,
				// the wait is capped at 100 ms.
				synchronized (viewSync) {
					viewSync.value = 1; // request a rendered frame.
					try {
						// When Norratia is disabled, wait only briefly for the GPU thread.
						if (Norratia.isEnabled()) {
							viewSync.wait();
						} else {
							viewSync.wait(100);
						}
					} catch (InterruptedException e) {
						Norratia.Logger.verbose("Norratia-worker-thread communication with GPU thread interrupted during showView.");
						e.printStackTrace();
					}
				}
				Activity activity;
				Intent intent;
				// Both cases start the same activity and differ only in the "mode" extra.
				switch (menuType) {
				case 0:
					activity = NorratiaSettings.getCurrentActivity();
					intent = new Intent(activity, NorratiaActivity.class);
					intent.putExtra("mode", 0);
					activity.startActivity(intent);
					
					break;
				case 1:
					activity = NorratiaSettings.getCurrentActivity();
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
	 * Runs its body once, and only when key, secret and application name are non-empty and an
	 * activity exists; otherwise it does nothing and can be posted again. initialized becomes true
	 * even when the body threw and reported a fatal error.
	 */
	final void initialize() {
		
		if (!initialized && !NorratiaSettings.getDeveloperKey().equals("") && !NorratiaSettings.getDeveloperSecret().equals("") 
				&& !NorratiaSettings.getApplicationName().equals("") && NorratiaSettings.getCurrentActivity() != null) {
			try {
				File cache = new File(NorratiaUtils.getNorratiaDir());
				cache.mkdirs();
				cache = new File(NorratiaUtils.getSessionDirPath()); 
				cache.mkdirs();
				NorratiaUtils.cleanOldDirs(new File(NorratiaUtils.getSessionDirPath()));
				DeviceSettings.load();
				Norratia.Logger.info("Fetching device configuration from server...");
				DeviceConfigCache.loadConfigAsync();
							
				// The native core library loads only when the device allows audio loading, and a
				// load failure is fatal.
				if (DeviceSettings.getInstance().isAudioLoadingEnabled()) {
					try {
	                	Norratia.Logger.verbose("Loading libkamcordcore.so...");
	                	System.loadLibrary("kamcordcore");
	                	Norratia.Logger.verbose("...done loading libkamcordcore.so.");
					    NorratiaNative.initEglSwapBuffers();
					} catch (Throwable e) {
						Norratia.fatalError("Unable to link libkamcordcore.so. Disabling Norratia.");
						e.printStackTrace();
						
					}
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					NorratiaSettings.getCurrentActivity().getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
				
				// The FMOD audio source is chosen only when the class named by unityClassName is
				// on the classpath and automatic audio is on. Its library failing to load just
				// clears it, which is not fatal.
				if (DeviceSettings.getInstance().isAudioLoadingEnabled()) {
					try {
						try {
							final String unityClassName = "com.unity3d.player.UnityPlayer"; 
	                		Class<?> unityClass = Class.forName(unityClassName);
	                		if (unityClass != null && NorratiaSettings.getAutomaticAudioRecordingOn()) {
	                			fmodAudioSource = new FmodAudioSource();
	                		}
	                	} catch (java.lang.ClassNotFoundException cnfe) {
	                		fmodAudioSource = null;
	                	}
						if (fmodAudioSource != null) {
							try {
								Norratia.Logger.verbose("Loading libkamcordaudio.so...");
								System.loadLibrary("kamcordaudio");
								Norratia.Logger.verbose("...done loading libkamcordaudio.so.");
							} catch (Exception e){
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
				// fmodAudioSource is static, so it is set as the source only when this path
				// produced one.
				if (fmodAudioSource != null) {
					Norratia.setAudioSource(fmodAudioSource);
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) NorratiaSettings.getCurrentActivity().registerComponentCallbacks(ComponentCallbacksHolder.getInstance());
				// Clears the saved background state, so a restore after fresh initialization does
				// not restart recording.
				Norratia.getSharedPreferences().edit().putBoolean("was_recording", false).putBoolean("was_paused", false).commit();
				FontLoader.copyRawFont(NorratiaSettings.getCurrentActivity(), NorratiaUtils.getNorratiaDir(), "proximanova_light", "otf");
				Norratia.initializeDefaultVideoTitle();
				NorratiaSettings.loadFromPreferences();
				
				
				// An analytics failure is logged and does not abort initialization.
				try {
					AnalyticsManager.trackEvent(5);
				} catch(Throwable e) {
					Norratia.Logger.error("Error tracking launch event!");
					e.printStackTrace();
					
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Norratia.fatalError("Error while finishing initialization!");
			}
			initialized = true;
		}
	}
	
	public final boolean isInitialized() {
		return initialized;
	}
	/**
	 * Records whether recording was active and whether any child reported a paused flag, then
	 * stops with isPause true so the video stays current for restoreRecordingState.
	 */
	final void saveRecordingState(CountDownLatch sync) {
		
		SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
		if (isRecordingActive()) {
			editor.putBoolean("was_recording", true);
			boolean isPaused = false;
			if (videoRecorder != null && videoRecorder.paused)
				isPaused = true;
			else if (frameEncoder != null && frameEncoder.frameClock.isPaused())
				isPaused = true;
			else if (audioRecorder != null && audioRecorder.throttled)
				isPaused = true;
			else if (voiceRecorder != null && voiceRecorder.throttleToVideo)
				isPaused = true;
			editor.putBoolean("was_paused", isPaused);
			stopRecording(true);
			
		} else {
			editor.putBoolean("was_recording", false);
			editor.putBoolean("was_paused", false);

		}
		editor.commit();
		// Counted down after the commit, so a caller awaiting it sees the saved flags.
		sync.countDown();
	}
	
	/**
	 * Restarts as a reentry that continues the current video, then pauses again if it had been
	 * paused.
	 */
	final void restoreRecordingState() {
		SharedPreferences prefs = Norratia.getSharedPreferences();
		
		if (prefs.getBoolean("was_recording", false)) {
			startRecording(true);
			if (prefs.getBoolean("was_paused", false)) 
				pauseRecording();
		}
	}
	
	/**
	 * True while any child thread is alive, including while paused.
	 */
	private boolean isRecordingActive() {
		return (videoRecorder != null && videoRecorder.isAlive()) || 
			(frameEncoder != null && frameEncoder.isAlive()) || 
			(audioRecorder != null && audioRecorder.isAlive()) ||
			(voiceRecorder != null && voiceRecorder.isAlive());

	}
	private final static int MILLION = 1000 * 1000;
	
	private final static int PROFILING_FRAME_COUNT = 200;
	private int frameCount = 0;
	private int recordedFrameCount = 0;
	private long recordedNanos = 0;
	private int idleFrameCount = 0;
	private long idleNanos = 0;
	private long lastFrameNanos = 0;
	/**
	 * Called by the render thread before each frame and refreshes screenDimensions every time. It
	 * returns false only after an unexpected throwable has been reported as fatal.
	 */
	public final boolean renderFrame() {
		try {
			screenDimensions = GlHelper.getSurfaceSize();
			try {
				if (profilingEnabled) {

					// The interval since the previous frame goes into the recording or idle
					// bucket. These sums are never reset, so the reported averages are cumulative.
					long now = System.nanoTime();
					if (lastFrameNanos != 0) {
						if (Norratia.isRecording()) {
							recordedNanos += now - lastFrameNanos;
							recordedFrameCount++;
						} else {
							idleNanos += now - lastFrameNanos;
							idleFrameCount++;
						}
					}
					lastFrameNanos = now;
					frameCount++;
					// frameCount cycles 0..199, so a report is logged on every 200th frame, with
					// the first after 199.
					frameCount %= PROFILING_FRAME_COUNT;
					if (frameCount == PROFILING_FRAME_COUNT - 1) {
						// Nanoseconds over 200 frames divided by 200×10^6 gives average
						// milliseconds per frame; e.g. 3.4e9 ns / 2e8 = 17 ms.
						double totalElapsed = ((double) now - (double) lastReportTime) / (200.0 * MILLION);
						double idleMillis = ((double) idleNanos) / (idleFrameCount * (double) MILLION);
						double recordedMillis = ((double) recordedNanos) / (recordedFrameCount * (double) MILLION);
						double penaltyMillis = recordedMillis - idleMillis;
						
						Norratia.Logger.verbose("interval: " + totalElapsed + " sans-rec: " + idleMillis + " with-rec: " + recordedMillis + " penalty: " + penaltyMillis + "\n");
						
						lastReportTime = now;
					}
				}
			} catch (Throwable e) { e.printStackTrace(); Norratia.fatalError("Unexpected error in worker thread. Source: 9"); }
			

			synchronized (viewSync) {
				if (viewSync.value == 2) { // signaling a frame was rendered.
					viewSync.value = 0; // signal you received the signal.
					viewSync.notify();
				}
			}
			// While recording: make sure the framebuffers fit, then advance the ring. If advancing
			// throws, the buffers are rebuilt with reason 2 and advanced once more.
			// framebufferPending makes finishFrame draw, and notifyAll wakes any thread waiting on
			// frameLock, including startRecording waiting for sizes.
			if (recording) {
				ensureFramebuffers();
				try {
					getFramebufferManager().advance();
				} catch (RuntimeException e) {
					initFramebuffers(2);
					getFramebufferManager().advance();
				}
				framebufferPending = true;
				synchronized(frameLock) {
					frameLock.notifyAll();
				}
			} else {
				// When idle, the buffers are still allocated early unless allocation is set to be
				// delayed.
				if (!NorratiaSettings.getDelayFramebufferAllocation()) {
					ensureFramebuffers();
				}
			}
			
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 7");
		}
		return false;
		
	}
	private volatile boolean recording;
	private volatile boolean framebufferPending;
	private long lastReportTime = 0;
	

	/**
	 * Called by the render thread after each frame: it advances the UI handshake, answers a
	 * screenshot request, then draws the pending framebuffer.
	 */
	public void finishFrame() {
		
		try {
			synchronized (viewSync) {
				if (viewSync.value == 1) // is a frame requested from the UI thread? if so
					viewSync.value = 2;	 // mark it as rendered for the next renderFrame to notify
				
			}
			synchronized (gpuSync) {
				if (gpuSync.index == 1) { // hand the requested screenshot to the waiting thread.
					gpuSync.index = 0;
					gpuSync.bitmap = GlHelper.captureBitmap();
					gpuSync.notify();
				}
			} 
			
			// Publishes the drawn texture id in frameLock.value and clears the pending flag, so
			// each advance is drawn once.
			if (framebufferPending) {
				getFramebufferManager().draw();
				frameLock.value = getFramebufferManager().current.textureId;
				framebufferPending = false;
			}
			// When enabled, wakes the waiter, then blocks the render thread until that waiter
			// notifies back.
			synchronized (screenshotSync) {
				if (screenshotSync.enabled) {
					screenshotSync.notify();
					screenshotSync.wait();
				}
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 10");
		}
	}


	private TextureRing framebufferManager;
	
	/**
	 * A non-zero reason from checkState means the ring must be rebuilt for the current screen
	 * size.
	 */
	private void ensureFramebuffers() {
		try {
			int reason = getFramebufferManager().checkState(screenDimensions);
			if (reason != 0) {
				initFramebuffers(reason);
			} 
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 11");
		}
		
	}
	
	public static volatile boolean framebuffersInitialized = false;
	/**
	 * reason is a bit set. Recording is stopped only when bit 1 is clear and bit 4 is set: reason
	 * 4 stops it, reason 5 does not. The static flag records that a setup happened.
	 */
	private void initFramebuffers(int reason) throws RecordingException {
		Norratia.Logger.verbose("Initializing framebuffers with reason: "+reason);
		framebuffersInitialized = true;
		NorratiaNative.initDerivedContext();
		
		getFramebufferManager().setup(screenDimensions, reason);
	
		frameCounter.contextId = 0;
		if ((reason & 1) == 0) {
			if ((reason & 4) != 0) {
				Norratia.stopRecording();
			}
		}
	}
	
	/**
	 * Logs an error instead of creating a ring when none exists yet.
	 */
	public void deleteFramebuffers() {
		try {
			if (framebufferManager != null) {
				Norratia.Logger.verbose("Deleting framebuffers.");
				framebufferManager.destroy();
			} else {
				Norratia.Logger.error("Attempt to delete framebuffers with no openGL object.");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 12");
			
		}
	}
	
	/**
	 * Creates the three-slot ring lazily. On a failure it reports a fatal error and returns null.
	 */
	private TextureRing getFramebufferManager() {
		try {
			if (framebufferManager == null) {
				DeviceSettings.getInstance();
				framebufferManager = new TextureRing(3);
			}
			return framebufferManager;
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 13");
		}
		return null;
	}
	/**
	 * Static, so it is shared by all workers. The first call fixes the sample rate and channel
	 * count, and later calls reuse it whatever they pass.
	 */
	private static NativeAudioSource audioConfig;
	private static FmodAudioSource fmodAudioSource;
	public void initAudioConfig(int numChannels, int sampleRate) {
		try {
			if (audioConfig == null)
				audioConfig = new NativeAudioSource(sampleRate, numChannels);
			setAudioSource(audioConfig);
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 14");
		}
	}
	/**
	 * Refuses data until initAudioConfig has created the configuration.
	 */
	public static void writeAudioData(float[] audioData, int bufferSize) {	
		try {
			if (audioConfig == null) {
				Norratia.Logger.error("WriteAudioData called with no sample-rate and number-of-channels specified.");
				return;
			}
			NativeAudioSource.writeAudioData(audioData, bufferSize);
		} catch (Throwable e) {
			e.printStackTrace();
			Norratia.fatalError("Unexpected error in worker thread. Source: 15");
		}
	}
	public void setProfilingEnabled(boolean enabled) { profilingEnabled = enabled; }

}
