/*
 * A static facade over one lazily created instance that holds the recorder's configuration,
 * credentials and UI defaults, plus one background RecordingWorker started on first use. Clients
 * supply the activity and the key, secret and app name in either order, and whichever call arrives
 * last completes initialization: it loads the native library, sets up storage directories and
 * audio, and applies the chosen quality. Recording, pause and view calls check isEnabled, then
 * move the shared RecordingState under one lock and forward a request to the worker. beginDraw and
 * endDraw bracket each rendered frame. Notifier methods fan events out to registered listeners,
 * including a Unity bridge that is registered at class load when the Unity player class can be
 * found.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.norratia.android.core.NorratiaNative;
import com.norratia.android.core.RecordingWorker;
import com.norratia.android.core.VideoRecord;
import com.norratia.android.core.VideoRecorder;
import com.norratia.android.whitelist.WhitelistManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;

public class Norratia
{
	public final static String version_ = "1.4.6";
	
	/**
	 * Quality codes passed to initKeyAndSecret and setVideoQuality; applyQuality maps 1 (TRAILER)
	 * to 5,000,000 bit/s and every other value, STANDARD included, to 2,500,000.
	 */
	public static final int STANDARD = 0;
	public static final int TRAILER = 1;
	/**
	 * Returned unchanged by isAntiSocial.
	 */
	public static final boolean ANTI_SOCIAL = true;
	
	/**
	 * Created on first getInstance call; the constructor is private, so that is the only way to
	 * get an instance.
	 */
	private static Norratia instance = null;
	
	/**
	 * Created and started by the first getRecorder call and never reassigned afterwards.
	 */
	private static RecordingWorker recorder = null;

	// constants
	public final static String norratiaBaseUrl = "https://www.norratia.com/";
	
	// status variables
	private static Object lock;
	/**
	 * Shared recording state, changed under lock by the public calls: IDLE to RECORDING on start,
	 * RECORDING to PAUSED and back, RECORDING or PAUSED to IDLE on stop, IDLE to VIEW_UP when a
	 * view is shown. It returns to IDLE through resetState or fatalError.
	 */
	private static RecordingState state;
	
	/**
	 * Once set, by a failed native library load or by fatalError, isEnabled returns false; nothing
	 * here clears it again.
	 */
	private static volatile boolean fatalErrorOccurred = false;
	/**
	 * Cleared when the native library fails to load, so setCurrentThreadAffinity stops calling
	 * into native code.
	 */
	private static volatile boolean affinityEnabled = true;
	private static UnityListener unityMessenger;
	private static boolean voiceOverlayOn;
	/**
	 * The in-memory voice overlay choice; the Set flag records that a choice was made, so
	 * finishInit can replay it into preferences once a context exists.
	 */
	private static boolean voiceOverlayActivatedFlag;
	private static boolean voiceOverlayActivatedSet;
	private static boolean videoIncompleteWarning;
	
	/**
	 * wasRecording and recordingFrameCount let endDraw restart its frame count each time recording
	 * begins and log only every 200th frame.
	 */
	private static boolean wasRecording;
	private static int recordingFrameCount;
	
	/**
	 * The same throttling pair for beginDraw. drawInProgress enforces that begin and end calls
	 * alternate.
	 */
	private static boolean wasInBeginDraw;
	private static int beginDrawCount;
	private static boolean drawInProgress;
	private static boolean logDrawCall;
	
	private static long lastAffinityTime;
	/**
	 * Ten seconds in nanoseconds (10 × 1,000,000,000), the minimum gap between affinity calls in
	 * beginDraw, which compares it with System.nanoTime differences.
	 */
	public static final long affinityInterval = 10 * 1000000000L;
	/**
	 * Read and written without the isEnabled check, unlike most other settings.
	 */
	private boolean delayAllocation = false;	
	
	private static String preferencesName;
	
	// state of instance
	private HashSet<NorratiaListener> listeners;
	private AuthCenter authCenter;
	/**
	 * getVideoForMetadata writes developer metadata into currentVideo when one is set and falls
	 * back to lastVideo otherwise.
	 */
	private VideoRecord currentVideo;
	private VideoRecord lastVideo;
	private boolean initialized;
	private int videoBitRate;
	private float videoFrameRate;
	private int videoFrameInterval;	
	private String defaultVideoTitle;
	private String defaultYoutubeDescription;
	private String defaultYoutubeKeywords;
	private String defaultFacebookDescription;
	private String defaultTweet;
	private String defaultTwitterDescription;
	private String defaultEmailBody;
	private String defaultEmailSubject;
	/**
	 * Four share target codes in display order; setShareTargets only accepts arrays that satisfy
	 * its validation.
	 */
	private int[] shareTargets;
	private boolean foregroundUploadService;
	
	private String developerKey;
	private String developerSecret;
	private Activity activity;
	private String applicationName;
	/**
	 * Saved by setCredentials and turned into a bit rate by applyQuality only when finishInit
	 * completes.
	 */
	private int videoQuality;
	private Context context;
	/**
	 * Cached on first use by getResourceIdByName.
	 */
	private String packageName;
	
	// logging
	private static int loggingLevel;
	
	static {
		unityMessenger = null;
		// Runs once at class load, before any static method, so the device details are logged even
		// if initialization never finishes.
		Logger.info("Device = " + getDevice());
		Logger.info("Board = " + getBoard());
		Logger.info("Model = " + Build.MODEL);
		Logger.info("Android SDK = " + Build.VERSION.SDK_INT);
		
		// initialize statics
		state = RecordingState.IDLE;
		// The one monitor that guards every state transition below.
		lock = new Object();
				
		// check for Unity
		try{
			// Looks the Unity player class and its three-string send method up by reflection, so
			// the class works without Unity on the classpath.
			String className = "com.unity3d.player.UnityPlayer";
			Class<?> c = Class.forName(className);
			String methodName = "UnitySendMessage";
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = {String.class, String.class, String.class};
			Method send = c.getMethod(methodName, paramTypes);
			unityMessenger = new UnityListener(c, send);
			// addListener goes through getInstance, so when Unity is present the singleton is
			// created during class initialization.
			registerUnity();
		} catch(ClassNotFoundException e){
			// Without Unity the messenger stays null and usingUnity returns false.
			unityMessenger = null;
		} catch(NoSuchMethodException e){
			unityMessenger = null;
		}		
		
		voiceOverlayOn = false;
		voiceOverlayActivatedFlag = false;
		voiceOverlayActivatedSet = false;
		videoIncompleteWarning = true;
		drawInProgress = false;
		logDrawCall = false;
		lastAffinityTime = 0L;
		preferencesName = "norratiaPreferences";
		// VERBOSE is the lowest Log priority, so every message is printed until setLoggingLevel or
		// setLoggingEnabled changes this.
		loggingLevel = Log.VERBOSE;
	}
	
	private Norratia()
	{
		listeners = new HashSet<NorratiaListener>();
		authCenter = null;
		currentVideo = null;
		lastVideo = null;
		initialized = false;
		// 2,500,000 bit/s is the same rate applyQuality picks for STANDARD.
		videoBitRate = 2500000;
		videoFrameRate = 30.0f;
		videoFrameInterval = 1;
		defaultVideoTitle = "";
		defaultYoutubeDescription = "";
		defaultYoutubeKeywords = "";
		defaultFacebookDescription = "";
		defaultTweet = "";
		defaultTwitterDescription = "";
		defaultEmailBody = "";
		defaultEmailSubject = "";
		// Four distinct codes, which passes the same rules setShareTargets enforces.
		int[] shareTargets = {
				1,
				0,
				2,
				3
		};
		this.shareTargets = shareTargets;
		foregroundUploadService = true;
		developerKey = "";
		developerSecret = "";
		activity = null;
		applicationName = "";
		videoQuality = 0;
		context = null;
	}
	
	////////////////////////////
	// white/black-listing
	////////////////////////////
	public static Bitmap getScreenshot(){
		// Calling getInstance first makes sure the singleton exists before the worker is used; the
		// same call before getRecorder recurs throughout. This method does not check isEnabled.
		Norratia.getInstance();
		return getRecorder().captureScreenshot();
	}
	public static void whitelistAllBoards(){
		// Every whitelist and blacklist mutator returns without effect once initialization has
		// completed, because isWhitelistLocked reports the initialized flag.
		if(isWhitelistLocked()) return;
		String msg = "whitelistAllBoards() is deprecated. "
				+ "Use whitelistAll() instead.";
		Logger.info(msg);
		WhitelistManager.whitelistAll();
	}
	
	public static void blacklistAllBoards(){
		if(isWhitelistLocked()) return;
		String msg = "blacklistAllBoards() is deprecated. "
				+ " Use blacklistAll() instead.";
		Logger.info(msg);
		
		WhitelistManager.blacklistAll();
	}
	
	/// whitelist every device
	public static void whitelistAll(){
		if(isWhitelistLocked()) return;
		WhitelistManager.whitelistAll();
	}
	/// blacklist every device
	public static void blacklistAll(){
		if(isWhitelistLocked()) return;
		WhitelistManager.blacklistAll();
	}
	
	
	/// whitelist a specific board
	public static void whitelistBoard(String board){
		if(isWhitelistLocked()) return;
		Logger.info("Whitelisting " + board);
		WhitelistManager.whitelistBoard(board);
	}
	
	/// blacklist a specific board
	public static void blacklistBoard(String board){
		if(isWhitelistLocked()) return;
		Logger.info("Blacklisting " + board);
		WhitelistManager.blacklistBoard(board);
	}
	
	/// whitelist a device by its device string
	public static void whitelistDevice(String device){
		if(isWhitelistLocked()) return;
		Logger.info("Whitelisting " + device);
		WhitelistManager.whitelistDevice(device);
	}
	
	/// blacklist a device by its device string
	public static void blacklistDevice(String device){
		if(isWhitelistLocked()) return;
		Logger.info("Blacklisting " + device);
		WhitelistManager.blacklistDevice(device);
	}
	
	/// whitelist a board on a specific sdk
	public static void whitelistBoard(String board, int sdk)
	{
		if(isWhitelistLocked()) return;
		Logger.info("Whitelisting " + board + " for sdk version " + sdk);
		WhitelistManager.whitelistBoard(board, sdk);
	}
	/// blacklist a board on a specific sdk
	public static void blacklistBoard(String board, int sdk){
		if(isWhitelistLocked()) return;
		Logger.info("Blacklisting " + board + " for sdk version " + sdk);
		WhitelistManager.blacklistBoard(board, sdk);
	}
	
	/// whitelist a device on a specific sdk
	public static void whitelistDevice(String device, int sdk){
		if(isWhitelistLocked()) return;
		Logger.info("Whitelisting " + device + " for sdk version " + sdk);
		WhitelistManager.whitelistDevice(device, sdk);
	}
	
	/// blacklist a device on a specific sdk
	public static void blacklistDevice(String device, int sdk){
		if(isWhitelistLocked()) return;
		Logger.info("Blacklisting " + device + " for sdk version " + sdk);
		WhitelistManager.blacklistDevice(device, sdk);
		
	}
	
	public static String getBoard()
	{
		// Locale.ENGLISH keeps the lower-casing the same on any device locale, such as one with
		// Turkish dotted and dotless i rules.
		return Build.BOARD.toLowerCase(Locale.ENGLISH);
	}
	public static String getDevice()
	{
		return Build.DEVICE;
	}
	
	public static String getDisabledReason()
	{
		return WhitelistManager.getInstance().getDisabledReason();
	}
	
	public static boolean isWhitelisted(String board){
		Logger.warn("isWhitelisted(String) is deprecated.  Use isWhitelisted() with no arguments instead.");
		// The board argument is ignored; the answer always comes from the whitelist manager's own
		// state.
		return WhitelistManager.isWhitelisted();
	}
	
	public static boolean isWhitelisted(){
		return WhitelistManager.isWhitelisted();
	}
	
	public static void doneChangingWhitelist(){
		// Only logs; nothing is changed.
		Logger.warn("doneChangingWhitelist() is deprecated.");
		Logger.warn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
	}
	////////////////////////////
	// get/init
	////////////////////////////
	private static Norratia getInstance()
	{
		// Every static entry point goes through here, so the first call of any kind creates the
		// instance with its constructor defaults.
		if (Norratia.instance == null)
		{
			Norratia.instance = new Norratia();
		}
		return Norratia.instance;
	}
	
	private static RecordingWorker getRecorder()
	{
		// The first call builds the worker and starts its thread; each later call returns the same
		// running worker.
		if (Norratia.recorder == null)
		{
			Norratia.recorder = new RecordingWorker();
			Norratia.recorder.start();
		}
		return Norratia.recorder;
	}
	
	public static void initActivity(Activity activity)
	{
		Logger.info("initActivity called.");
		// A null activity is stored as given, and finishInit then cannot complete until a non-null
		// activity is passed.
		if(activity == null){
			Logger.info("With null as argument.");
		}
		Norratia norratia = Norratia.getInstance();
		norratia.activity = activity;
		// Initialization completes here when the credentials already arrived; otherwise a later
		// initKeyAndSecret completes it.
		norratia.finishInit();
	}
	
	public static void initKeyAndSecret(String key, String secret, String appName)
	{
		Logger.info("Version = " + version());
		Logger.info("initKeyAndSecret called.");
		Logger.info("key = " + key);
		Logger.info("appName = " + appName);
		// This overload passes STANDARD, so the default 2,500,000 bit/s rate applies.
		Norratia.getInstance().setCredentials(key, secret, appName, Norratia.STANDARD);
	}
	
	public static void initKeyAndSecret(String key, String secret, String appName, int videoQuality)
	{
		Logger.info("Version = " + version());
		Logger.info("initKeyAndSecret called with quality.");
		Logger.info("key = " + key);
		Logger.info("appName = " + appName);
		Logger.info("quality = " + videoQuality);
		Norratia.getInstance().setCredentials(key, secret, appName, videoQuality);
	}
	
	////////////////////////////
	// generic public interface
	////////////////////////////
	public static void startRecording()
	{
		if(isEnabled()){
			synchronized(lock){
				// Only IDLE may start; the request goes to the worker and the state changes inside
				// the same lock, so two concurrent calls cannot both send a start.
				if (state.equals(RecordingState.IDLE))
				{					
					Logger.info("startRecording sent.");
					Norratia.getInstance();
					Norratia.getRecorder().requestStart();
					state = RecordingState.RECORDING;
				}
				else
				{
					Logger.info("startRecording called with state:" + state);
				}
			}
		}
		else
		{
			Logger.info("startRecording called with Norratia disabled.");
		}
	}
	
	public static void stopRecording()
	{
		if(isEnabled()){
				synchronized(lock){
					// Stopping works from RECORDING or PAUSED; the worker gets requestPause and
					// the state returns to IDLE.
					if (state.equals(RecordingState.RECORDING) || state.equals(RecordingState.PAUSED))
					{
						Logger.info("stopRecording called.");
						Norratia.getInstance();
						Norratia.getRecorder().requestPause();
						state = RecordingState.IDLE;
					}
					else
					{
						Logger.info("stopRecording called with state:" + state);
					}
				}
		}
		else
		{
			Logger.info("stopRecording called with Norratia disabled.");
		}
	}
	
	public static void bail()
	{
		// Sends pause, release and reset to the worker in that order, without checking isEnabled
		// and without touching the recording state.
		Norratia.getInstance();
		Norratia.getRecorder().requestPause();
		Norratia.getInstance();
		Norratia.getRecorder().requestRelease();
		Norratia.getInstance();
		Norratia.getRecorder().requestReset();
	}
	
	public static void pauseRecording()
	{
		if(isEnabled()){
			synchronized(lock){
				// Only RECORDING may pause; the worker is sent requestStopRecording and the state
				// becomes PAUSED.
				if (state.equals(RecordingState.RECORDING))
				{
					Norratia.getInstance();
					Norratia.getRecorder().requestStopRecording();
					state = RecordingState.PAUSED;
				}
				else
				{
					Logger.info("pauseRecording called with state:" + state);
				}
			}
		}
	}
	
	public static void resumeRecording()
	{
		if(isEnabled()){
			synchronized(lock){
				// Only PAUSED may resume; the worker is sent requestShowView and the state goes
				// back to RECORDING.
				if (state.equals(RecordingState.PAUSED))
				{
					Norratia.getInstance();
					Norratia.getRecorder().requestShowView();
					state = RecordingState.RECORDING;
				}
				else
				{
					Logger.info("resumeRecording called with state:" + state);
				}
			}
		}
	}
	private static void resetState()
	{
		synchronized(lock){
			state = RecordingState.IDLE;
		}
	}
	
	public static boolean isEnabled()
	{
		// An unfinished initialization only produces a warning; the result depends on the fatal
		// flag and the whitelist manager alone.
		if (!Norratia.getInstance().initialized)
		{
			Logger.warn("Initialization not finished.  Must init activity, developer key, and developer secret.");			
		}
		// check for fatal errors before returning true
		if (Norratia.fatalErrorOccurred)
		{
			return false;
		}
		return WhitelistManager.getInstance().isEnabled();
	}
	
	public static void showView()
	{
		if(isEnabled()){
			synchronized(lock){
				// From IDLE the worker is sent requestDeleteFramebuffers and the state becomes
				// VIEW_UP. From any other state listeners are told the view did not appear, with
				// the state left unchanged.
				if (state.equals(RecordingState.IDLE))
				{
					Norratia.getInstance();
					Norratia.getRecorder().requestDeleteFramebuffers();
					state = RecordingState.VIEW_UP;
				}
				else
				{
					Logger.info("showView called with state:" + state);
					Norratia.notifyViewDidNotAppear(false);
				}
			}
		}
		else
		{
			// When disabled, listeners are notified and the state is reset to IDLE.
			Norratia.notifyViewDidNotAppear(true);
		}
	}
	
	public static void showWatchView(){
		// Gated on the whitelist manager's watch permission instead of isEnabled, so it can run
		// when recording is disabled.
		if(!WhitelistManager.getInstance().isWatchAllowed()){
			notifyViewDidNotAppear(true);
			return;
		}
		
		synchronized(lock){
			if (state.equals(RecordingState.IDLE))
			{
				Norratia.getInstance();
				// The worker is sent requestFinish here, rather than the framebuffer request that
				// showView sends.
				Norratia.getRecorder().requestFinish();
				state = RecordingState.VIEW_UP;
			} else {
				Logger.info("showWatchView called with state:" + state);
				Norratia.notifyViewDidNotAppear(false);
			}
		}	
	}
	
	public static boolean isRecording()
	{
		if (isEnabled())
		{
			synchronized(lock){
				return state.equals(RecordingState.RECORDING);
			}
		}
		return false;
	}
	
	public static boolean isPaused()
	{
		if (isEnabled())
		{		
			synchronized(lock){
				return state.equals(RecordingState.PAUSED);
			}
		}
		return false;
	}
	
	public static void setVoiceOverlayEnabled(boolean enabled)
	{
		if(isEnabled()){
			voiceOverlayOn = enabled;
		}
	}
	
	public static boolean voiceOverlayEnabled()
	{
		// All three must hold: the class is enabled, the whitelist allows voice, and the overlay
		// was switched on.
		if (isEnabled() && WhitelistManager.getInstance().isVoiceAllowed() && voiceOverlayOn)
		{
			return true;
		}
		return false;		
	}
	
	public static void setVoiceOverlayActivated(boolean isOn) {
		// the choice is also kept in the shared preferences
		if (isEnabled()) {
			voiceOverlayActivatedFlag = isOn;
			voiceOverlayActivatedSet = true;
			// Preferences are null until a context is set; in that case only the in-memory flag
			// changes, and finishInit writes it later.
			SharedPreferences pref = getSharedPreferences();
			if (pref != null) {
				pref.edit().putBoolean("voice_overlay_enabled", isOn).commit();
			}
		}
	}
	
	public static boolean voiceOverlayActivated()
	{
		SharedPreferences pref = getSharedPreferences();
		// A stored preference takes precedence over the in-memory flag; the flag only answers when
		// there is no context or the key was never written.
		if (pref != null && pref.contains("voice_overlay_enabled")) {
			return pref.getBoolean("voice_overlay_enabled", false);
		}
		
		return voiceOverlayActivatedFlag;
	}
	
	public static void setVideoIncompleteWarningEnabled(boolean enabled)
	{
		if(isEnabled()){
			videoIncompleteWarning = enabled;
		}
	}

	public static boolean videoIncompleteWarningEnabled()
	{
		if (isEnabled() && videoIncompleteWarning)
		{
			return true;
		}
		return false;		
	}

	
	public static void deleteFramebuffers()
	{
		if(isEnabled()){
			Norratia.getInstance();
			// Calls the worker directly rather than queueing a request.
			Norratia.getRecorder().deleteFramebuffers();
		}
	}
	
	public static void endDraw()
	{
		if(!isEnabled()){
			return;
		}
		// An endDraw without a matching beginDraw returns here and does not report a completed
		// frame.
		if(!drawInProgress){
			return;
		}
		
		drawInProgress = false;
		logDrawCall = false;
		
		// The count restarts at 0 on the first recorded frame, so the messages appear on recorded
		// frames 0, 200, 400 and so on; when recording stops, wasRecording goes false and the next
		// recording starts over.
		if(isRecording()){
			if(!wasRecording){
				recordingFrameCount = 0;
			} 
			if(recordingFrameCount % 200 == 0){
				Logger.info("Recording, and endDraw getting called...");
				logDrawCall = true;
			}
			++recordingFrameCount;
			wasRecording = true;
		} else{
			wasRecording = false;
		}
		
		
		Norratia.getInstance();
		// Reported for every frame bracketed by beginDraw, whether or not recording is on.
		Norratia.getRecorder().notifyFrameComplete();
		
		if(logDrawCall){
			logDrawCall = false;
			Logger.info("...done with endDraw.");
		}
	}
	
	public static void beginDraw(){
		if(!isEnabled()){
			return;
		}
		
		// A second beginDraw before endDraw is logged and skipped, so processFrame runs at most
		// once per frame.
		if(drawInProgress){
			Logger.error("beginDraw call with no complementary endDraw");
			return;
		}
		drawInProgress = true;
		logDrawCall = false;		
		
		if(isRecording()){
			if(!wasInBeginDraw){
				beginDrawCount = 0;
			} 
			if(beginDrawCount % 200 == 0){
				Logger.info("beginDraw called...");
				logDrawCall = true;
			}
			++beginDrawCount;
			wasInBeginDraw = true;
		} else{
			wasInBeginDraw = false;
		}
		
		long timeNow = System.nanoTime();
		long diff = timeNow - lastAffinityTime;
		
		// Applies setCurrentThreadAffinity(0) to the drawing thread at most once per
		// affinityInterval; because lastAffinityTime starts at 0, the first frame normally applies
		// it.
		if(diff > affinityInterval){
			setCurrentThreadAffinity(0);
			lastAffinityTime = timeNow;
		}
		
		Norratia.getInstance();
		// Runs on every bracketed frame, recording or not.
		Norratia.getRecorder().processFrame();
		
		if(logDrawCall){
			logDrawCall = false;
			
			// logDrawCall is set only when the count was a multiple of 200 before the increment,
			// so the count is now 200k+1 and this test always passes: for example 0 becomes 1, and
			// 200 becomes 201, whose remainder by 100 is 1.
			if(beginDrawCount % 100 == 1){
				Logger.info("...done with beginDraw.");
			}	
		}
	}

	public static void setCurrentThreadAffinity(int cpuMask)
	{
		if(affinityEnabled){
			NorratiaNative.setCurrentThreadAffinity(cpuMask);
		}
	}
	
	public static boolean removeListener(NorratiaListener listener)
	{
		if(isEnabled()){
			// Removal requires isEnabled, while addListener accepts listeners at any time.
			return Norratia.getInstance().listeners.remove(listener);
		}
		
		return false;
	}
	
	public static AuthCenter getAuthCenter()
	{
		if (WhitelistManager.getInstance().isWatchAllowed())
		{
			Norratia k = Norratia.getInstance();
			// Built once with whichever activity is stored at the first call and reused after
			// that; it returns null whenever watching is not allowed.
			if (k.authCenter == null)
				k.authCenter = new AuthCenter(k.activity);
			
			return k.authCenter;
		}
		else
		{
			return null;
		}
	}
	
	////////////////////////////
	// Customization
	////////////////////////////
	public static void setDefaultVideoTitle(String defaultVideoTitle)
	{
		if(isEnabled()){
			Norratia norratia = Norratia.getInstance();
			// Null or empty titles are rejected. The app-label fallback is used only when no title
			// exists yet.
			if (defaultVideoTitle != null && defaultVideoTitle.length() > 0)
			{
				norratia.defaultVideoTitle = defaultVideoTitle;
			}
			else
			{
				Logger.warn("The default video title must be non-empty.");
				// if we were passed an invalid argument, but there is no default title set,
				// create the best title we can with what we have.
				if(norratia.defaultVideoTitle == null ||
						norratia.defaultVideoTitle.length() == 0)
				{
					norratia.setDefaultTitleFromAppName();
				}
			}
		}
	}
	
	public static void setDefaultYoutubeDescription(String defaultYoutubeDescription)
	{
		if(isEnabled()){
			// These setters, unlike the title, store null or empty values as given.
			Norratia.getInstance().defaultYoutubeDescription = defaultYoutubeDescription;
		}
	}
	
	public static void setDefaultYoutubeKeywords(String defaultYoutubeKeywords)
	{
		if(isEnabled()){
			Norratia.getInstance().defaultYoutubeKeywords = defaultYoutubeKeywords;
		}
	}
	
	public static void setDefaultFacebookDescription(String defaultFacebookDescription)
	{
		if(isEnabled()){
			Norratia.getInstance().defaultFacebookDescription = defaultFacebookDescription;
		}
	}
	
	public static void setDefaultTweet(String defaultTweet)
	{
		if(isEnabled()){
			Norratia.getInstance().defaultTweet = defaultTweet;
		}
	}
	
	public static void setDefaultTwitterDescription(String defaultTwtitterDescription)
	{
		if(isEnabled()){
			Norratia.getInstance().defaultTwitterDescription = defaultTwtitterDescription;
		}
	}
	
	public static void setDefaultEmailBody(String defaultEmailBody)
	{
		if(isEnabled()){
			Norratia.getInstance().defaultEmailBody = defaultEmailBody;
		}
	}
	
	public static void setDefaultEmailSubject(String defaultEmailSubject)
	{
		if(isEnabled()){
			Norratia.getInstance().defaultEmailSubject = defaultEmailSubject;
		}
	}
	
	// array must contain exactly four entries, each one of -1, 0, 1, 2, 3 or 5;
	// entries other than -1 must be unique
	public static void setShareTargets(int[] targets)
	{
		if(isEnabled()){
			Norratia norratia = Norratia.getInstance();
			// The length test comes before the loop, and the loop stops as soon as valid is false,
			// so arrays of any other length are never indexed past their end.
			boolean valid = targets.length == 4;
			for(int i = 0; i < 4 && valid; ++i){		
				valid = valid && (targets[i] == -1 ||
						targets[i] == 0 ||
						targets[i] == 1 ||
						targets[i] == 2 ||
						targets[i] == 3 || 
						targets[i] == 5);
				
				// A -1 entry skips the uniqueness scan, so -1 may repeat: {1, 0, -1, -1} passes,
				// while {1, 1, 2, 3} fails when i=0 and j=1.
				for(int j = i + 1; j < 4 && valid && targets[i] != -1; ++j){
					valid = valid && targets[i] != targets[j];
				}
			}
			if(valid){
				// Storing a copy means later changes to the caller's array do not affect the
				// stored targets.
				norratia.shareTargets = Arrays.copyOf(targets, targets.length);
			} else{
				Logger.warn("Invalid arguments to setShareTargets()!");
				Logger.warn("You must specify exactly four unique share targets!");
			}
		}
	}
	
	public static int[] getShareTargets()
	{
		if(isEnabled()){
			return Norratia.getInstance().shareTargets;
		}
		
		// A disabled class reports an empty array instead of the stored targets.
		return new int[0];
	}
	
	public static void setDelayAllocation(boolean delayAllocation)
	{
		Norratia.getInstance().delayAllocation = delayAllocation;
	}
	
	public static boolean getDelayAllocation()
	{
		return Norratia.getInstance().delayAllocation;
	}
	
	public static SharedPreferences getSharedPreferences() {
		// The context is set by finishInit or setApplicationContextFrom; until then callers get
		// null and must check for it.
		if (Norratia.getInstance().context != null) {
			return Norratia.getInstance().context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		}
		
		return null;
	}
	
	static int getActivityOrientation() {
		try {
			Activity activity = Norratia.getInstance().activity;
			int request = activity.getRequestedOrientation();
			// An explicit fixed orientation request is returned as is; any other request is
			// resolved from the current rotation and the screen size.
			if(request != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					&& request != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					&& request != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					&& request != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
				final int rotation = Norratia.getInstance().activity.getWindowManager().getDefaultDisplay().getRotation();
				DisplayMetrics metrics = new DisplayMetrics();
				Norratia.getInstance().activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				final int width = metrics.widthPixels;
				final int height = metrics.heightPixels;
				
				// the device's natural orientation is portrait
				boolean native_portrait = 
						(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
						(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height;
				if(!native_portrait){
					// On a natural-landscape device, rotation 90 maps to REVERSE_PORTRAIT and 270
					// to PORTRAIT. On a natural-portrait phone, rotation 90 with a 1280×720 screen
					// passes the test above and maps to LANDSCAPE.
					switch(rotation){
					case Surface.ROTATION_0:  
						return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					case Surface.ROTATION_90: 
						return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					case Surface.ROTATION_180: 
						return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					case Surface.ROTATION_270: 
						return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					default: 
						return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					}
				} else{
					switch(rotation){
					case Surface.ROTATION_0: 
						return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					case Surface.ROTATION_90: 
						return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					case Surface.ROTATION_180: 
						return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					case Surface.ROTATION_270: 
						return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					default:  
						return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;  
					}
				}
			} else{
				return request;
			}
		} catch(Throwable e){
			// Any failure, including a null activity, falls back to landscape.
			Logger.info("Problem while determining activity orientation. Returning SCREEN_ORIENTATION_LANDSCAPE.");
			e.printStackTrace();
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}
	
	////////////////////////////
	// UGC
	////////////////////////////
	public static void setLevelAndScore(String level, double score)
	{
		if(isEnabled()){
			Logger.warn("setLevelAndScore() is deprecated. Use setDeveloperMetadata() instead.");
			// The deprecated level and score go into metadata slots 0 and 1, the same slots
			// setLevel and setScore use.
			setDeveloperMetadata(0, "Level", level);
			setDeveloperMetadataWithNumericValue(1, "Score", Double.toString(score), score);
		}
	}
	
	// Deposits UGC metadata into the live video, if there is one - otherwise
	// checks for the last video. If neither are found, returns null.
	private static VideoRecord getVideoForMetadata()
	{
		VideoRecord video = null;
		
		if(Norratia.getInstance().currentVideo != null) {
			video = Norratia.getInstance().currentVideo;
		}else if(Norratia.getInstance().lastVideo != null) {
			video = Norratia.getInstance().lastVideo;
		}
		
		return video;
	}
	
	public static String version()
	{
		return version_;
	}
	
	public static void setLevel(String level)
	{
		if(isEnabled()){
			Logger.warn("setLevel() is deprecated. Use setDeveloperMetadata() instead.");
			setDeveloperMetadata(0, "Level", level);
		}
	}

	public static void setScore(double score)
	{
		if(isEnabled()){
			Logger.warn("setScore() is deprecated. Use setDeveloperMetadata() instead.");
			setDeveloperMetadataWithNumericValue(1, "Score", Double.toString(score), score);
		}
	}
	
	public static void setVideoMetadata(String metadata)
	{
		// Only logs the deprecation; the metadata argument is discarded.
		if(isEnabled()){
			Logger.warn("setVideoMetadata() is deprecated. Use setDeveloperMetadata() instead.");
		}
	}
	
	public static void setDeveloperMetadata(int index, String title, String description)
	{
		if(isEnabled()){
			// Grab correct video for metadata, if it exists
			VideoRecord video = getVideoForMetadata();
			
			// nowhere to put the metadata
			if (video == null)
			{
				return;
			}
			
			try {
				video.addMetric(index, title, description);
			} catch (JSONException e) {
				Logger.error("Couldn't set developer metadata!");
				e.printStackTrace();
			}
		}
	}
	
	public static void setDeveloperMetadataWithNumericValue(int index, String title, String description, double value)
	{
		if(isEnabled()){
			VideoRecord video = getVideoForMetadata();
			
			if (video == null)
			{
				return;
			}
			
			try {
				// The double, float and int overloads all box their value as a Double before
				// handing it to addMetric.
				video.addMetric(index, title, description, Double.valueOf(value));
			} catch (JSONException e) {
				Logger.error("Couldn't set developer metadata!");
				e.printStackTrace();
			}
		}
	}

	public static void setDeveloperMetadataWithNumericValue(int index, String title, String description, float value)
	{
		if(isEnabled()){
			VideoRecord video = getVideoForMetadata();
			
			if (video == null)
			{
				return;
			}
			
			try {
				video.addMetric(index, title, description, Double.valueOf(value));
			} catch (JSONException e) {
				Logger.error("Couldn't set developer metadata!");
				e.printStackTrace();
			}
		}
	}

	public static void setDeveloperMetadataWithNumericValue(int index, String title, String description, int value)
	{
		if(isEnabled()){
			VideoRecord video = getVideoForMetadata();
			
			if (video == null)
			{
				return;
			}
			
			try {
				video.addMetric(index, title, description, Double.valueOf(value));
			} catch (JSONException e) {
				Logger.error("Couldn't set developer metadata!");
				e.printStackTrace();
			}
		}
	}
	
	public static void setVideoQuality(int quality)
	{
		if(isEnabled()){
			// Takes effect immediately; the quality stored through setCredentials is applied only
			// once, by finishInit.
			Norratia.getInstance().applyQuality(quality);
		}
	}
	
	public static void setForegroundUploadService(boolean yesNo)
	{
		if(isEnabled()){
			Norratia.getInstance().foregroundUploadService = yesNo;
		}
	}
	
	public static boolean getForegroundUploadService()
	{
		if (isEnabled() && Norratia.getInstance().foregroundUploadService)
		{
			return true;
		}
		return false;
	}
	
	////////////////////////////
	// accessors
	////////////////////////////
	public static String getDeveloperKey()
	{
		// Key, secret and activity are returned without checking isEnabled. The other getters
		// below return 0, 0.0f or an empty string when the class is disabled.
		return Norratia.getInstance().developerKey;
	}
	
	public static String getDeveloperSecret()
	{
		return Norratia.getInstance().developerSecret;
	}
	
	public static Activity getActivity()
	{
		return Norratia.getInstance().activity;
	}
	
	public static String getApplicationName()
	{
		if (isEnabled())
		{
			return Norratia.getInstance().applicationName;
		}
		return "";
	}
	
	public static int getVideoBitRate()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().videoBitRate;
		else
			return 0;
	}
	
	public static float getVideoFrameRate()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().videoFrameRate;
		else
			return 0.0f;
	}
	
	public static int getVideoFrameInterval()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().videoFrameInterval;
		else
			return 0;
	}
	
	public static String getDefaultVideoTitle()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultVideoTitle;
		else
			return "";
	}
	
	public static String getDefaultYoutubeDescription()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultYoutubeDescription;
		else
			return "";
	}
	
	public static String getDefaultYoutubeKeywords()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultYoutubeKeywords;
		else
			return "";
	}
	
	public static String getDefaultFacebookDescription()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultFacebookDescription;
		else
			return "";
	}
	
	public static String getDefaultTweet()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultTweet;
		else
			return "";
	}
	
	public static String getDefaultTwitterDescription()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultTwitterDescription;
		else
			return "";
	}
	
	public static String getDefaultEmailBody()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultEmailBody;
		else
			return "";
	}
	
	public static String getDefaultEmailSubject()
	{
		if (Norratia.isEnabled())
			return Norratia.getInstance().defaultEmailSubject;
		else
			return "";
	}
	
	////////////////////////////
	// listeners and notifiers
	////////////////////////////
	public static void addListener(NorratiaListener listener)
	{
		// Not gated on isEnabled. The Unity bridge uses this before initialization, and a HashSet
		// ignores a listener that is already registered.
		Norratia.getInstance().listeners.add(listener);
	}
	
	public static void setAudioSource(AudioSource audioSource)
	{
		if(isEnabled()){
			Norratia.getInstance();
			Norratia.getRecorder().setAudioSource(audioSource);
		}
	}
	
	public static void setAudioSettings(int sampleRate, int bitRate)
	{
		if(isEnabled()){
			Norratia.getInstance();
			Norratia.getRecorder().initAudioFormat(sampleRate, bitRate);
		}
	}
	
	public static void writeAudioData(float audioData[], int length)
	{
		if(isEnabled()){
			Norratia.getInstance();
			// The static audio write follows a getRecorder call, so the worker thread already
			// exists when data arrives.
			Norratia.getRecorder();
			RecordingWorker.writeAudioData(audioData, length);
		}
	}
	
	public static void notifyViewDidAppear()
	{
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				// Each notifier calls the listeners on the caller's thread and notifies no one
				// while the class is disabled.
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaViewDidAppear();
				}
			}
		}
	}
	
	public static void notifyViewDidDisappear()
	{
		// The state returns to IDLE before the enabled check, so a disabled class still leaves
		// VIEW_UP.
		resetState();
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaViewDidDisappear();
				}
			}
		}
	}
	
	public static void notifyViewDidNotAppear(boolean reset)
	{
		if (reset){
			resetState();
		}
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaViewDidNotAppear();
				}
			}
		}
	}
	
	public static void notifyVideoWillBeginUploading(String videoId, String videoUrl)
	{
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaVideoWillBeginUploading(videoId, videoUrl);
				}
			}
		}
	}
	
	public static void notifyVideoUploadProgressed(String videoId, float videoProgress)
	{
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaVideoUploadProgressed(videoId, videoProgress);
				}
			}
		}
	}
	
	public static void notifyVideoFinishedUploading(String videoId, boolean success)
	{
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaVideoFinishedUploading(videoId, success);
				}
			}
		}
	}
	
	public static void notifyVideoSharedTo(String videoId, String targetOrDestination, boolean success)
	{
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaVideoSharedTo(videoId, targetOrDestination, success);
					// Every listener gets the generic callback, plus a service-specific one when
					// the name exactly matches "Facebook", "Twitter" or "YouTube".
					if (targetOrDestination.equals("Facebook"))
						it.NorratiaVideoSharedToFacebook(videoId, success);
					if (targetOrDestination.equals("Twitter"))
						it.NorratiaVideoSharedToTwitter(videoId, success);
					if (targetOrDestination.equals("YouTube"))
						it.NorratiaVideoSharedToYoutube(videoId, success);
				}
			}
			// A successful share to Facebook or Twitter also logs an event with that service's own
			// code.
			if(success){
				if(targetOrDestination.equals("Facebook"))
				{
					NorratiaEvents.logEvent(6);
				}
				if(targetOrDestination.equals("Twitter"))
				{
					NorratiaEvents.logEvent(7);
				}
			}
		}
	}
	
	public static void notifyVideoThumbnailReadyAtFilePath(String path)
	{
		if(isEnabled()){
			Norratia instance = Norratia.getInstance();
			if (isEnabled())
			{
				for (NorratiaListener it : instance.listeners)
				{
					it.NorratiaVideoThumbnailReadyAtFilePath(path);
				}
			}
		}
	}
	
	////////////////////////////
	// android
	////////////////////////////
	public static boolean isAntiSocial(){
		Norratia.getInstance();
		return ANTI_SOCIAL;
	}
	////////////////////////////
	// Helpers
	////////////////////////////
	private void setDefaultTitleFromAppName()
	{
		try
		{
			// Uses the application label resource with " Gameplay" appended. A missing label or a
			// null activity throws, and the fixed title is used instead.
			int appNameId = activity.getApplicationInfo().labelRes;
			defaultVideoTitle = activity.getString(appNameId) + " Gameplay";
		}
		catch (Throwable e)
		{
			defaultVideoTitle = "An Awesome Gameplay";
		}
	}
	
	private void applyQuality(int quality){
		// Only 1 selects the higher rate; any other value, unknown codes included, gets 2,500,000
		// bit/s.
		if(quality == 1){
			videoBitRate = 5000000;
		} else{
			videoBitRate = 2500000;
		}
	}
	
	public static boolean usingUnity()
	{
		if (unityMessenger != null)
		{
			return true;
		}
		return false;
	}
	
	// static unity-related methods
	private static void registerUnity()
	{
		if (unityMessenger != null)
		{			
			addListener(unityMessenger);
		}
	}
	private void finishInit()
	{
		if(!initialized){
			// All four inputs must be present. Until then each init call just stores its part and
			// returns here.
			boolean canInit = !developerKey.equals("") &&
					!developerSecret.equals("") &&
					!applicationName.equals("") &&
					activity != null;
			if(canInit){
				// The flag is set before the work below, so a failure later on is never retried;
				// fatalError disables the class instead.
				initialized = true;
				// The native library is loaded only for devices the whitelist enables. A load
				// failure turns off affinity calls and sets the fatal flag, but the rest of setup
				// still runs.
				if (WhitelistManager.getInstance().isEnabled())
				{
					try
					{
						Logger.info("Loading libkamcordcore.so...");
						System.loadLibrary("kamcordcore");
						Logger.info("...done loading libkamcordcore.so.");
					}
					catch (Throwable t)
					{
						affinityEnabled = false;
						Logger.error("Unable to link libkamcordcore.so. Disabling Norratia.");
						Norratia.fatalErrorOccurred = true;
						t.printStackTrace();
					}
				}
				
				try {
					// This overwrites any context given earlier through setApplicationContextFrom.
					context = activity.getApplicationContext();
					getRecorder().setActivity(activity);
					getRecorder();
					RecordingWorker.initAudio();
					applyQuality(videoQuality);
					
					if (Build.VERSION.SDK_INT >= 14)
					{
						activity.registerComponentCallbacks(LowMemoryWatcher.getInstance());
					}
		
					// create norratia directory on sd card
					String externalPath = Environment.getExternalStorageDirectory().getPath();
					externalPath += "/Norratia";
					String norratiaPath = externalPath;
					File norratiaDir = new File(externalPath);
					norratiaDir.mkdir();
					externalPath += "/" + this.developerKey;
					File dir = new File(externalPath);
					VideoRecorder.cleanStaleDirs(dir);
					dir.mkdir();
					
					VideoRecorder.setRootDirectory(externalPath);
					
					AuthCenter.loadFont(this.activity, norratiaPath, "proximanova_light", "otf");
					// Runs unconditionally, so a title set before initialization completes is
					// replaced by the app-label title.
					setDefaultTitleFromAppName();
					
					// Replays a voice overlay choice made before a context existed, so it reaches
					// shared preferences now.
					if(voiceOverlayActivatedSet) {
						setVoiceOverlayActivated(voiceOverlayActivatedFlag);
					}
					
					try
					{
						// A failure to log the launch event is contained here and does not abort
						// initialization.
						NorratiaEvents.logEvent(5);
					}
					catch (Throwable t)
					{
						Logger.error("Error tracking launch event!");
						t.printStackTrace();
					}
				} catch(Throwable e){
					e.printStackTrace();
					fatalError("Error while finishing initialization!");
				}
			}
		}
	}
	
	private static boolean isWhitelistLocked(){
		boolean initializing = getInstance().initialized;
		if(initializing){
			Logger.warn("Calling whitelisting or blacklisting functions after initialization is deprecated!");
			Logger.warn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
		}
		return initializing;
	}
	private void setCredentials(String key, String secret, String appName, int videoQuality)
	{
		this.developerKey = key;
		this.developerSecret = secret;
		this.applicationName = appName;
		this.videoQuality = videoQuality;
		// Whichever of this call and initActivity comes last completes initialization.
		this.finishInit();
	}
	
	public static void fatalError(String message)
	{
		Logger.error(message);
		Logger.error("Shutting down.");
		// Each call logs and forces IDLE, but listeners are told only on the first fatal error,
		// and isEnabled then reports false.
		Norratia.state = RecordingState.IDLE;
		if (!fatalErrorOccurred)
		{
			fatalErrorOccurred = true;
			for (NorratiaListener it : Norratia.getInstance().listeners)
			{
				it.NorratiaIsEnabledChanged(Norratia.isEnabled());
			}
		}
	}
	
	public static boolean fatalError()
	{
		return fatalErrorOccurred;
	}
	
	static VideoRecord getLastVideo(){
		return getInstance().lastVideo;
	}
	
	public static void setCurrentVideo(VideoRecord video)
	{
		Norratia.getInstance().currentVideo = video;
	}
	
	public static void setLastVideo(VideoRecord video)
	{
		Norratia.getInstance().lastVideo = video;
	}
	
	public static void setPerformanceTestEnabled(boolean isEnabled)
	{
		Norratia.getInstance();
		Norratia.getRecorder().setTimingEnabled(isEnabled);
	}
	
	public static void setApplicationContextFrom(Context c)
	{
		// The first context supplied wins; later calls are ignored.
		if(Norratia.getInstance().context == null){
			Norratia.getInstance().context = c.getApplicationContext();
		}
	}
	
	public static Context getApplicationContext(){
		return getInstance().context;
	}
	
	public static int getResourceIdByName(String defType, String name)
	{
		int id;
		Norratia norratia = Norratia.getInstance();
		// Needs a context set first. The package name is looked up once and cached.
		if(norratia.packageName == null){
			norratia.packageName = norratia.context.getPackageName();
		}
		
		Resources res = norratia.context.getResources();
		
		id = res.getIdentifier(name, defType, norratia.packageName);
		
		// getIdentifier returns 0 for an unknown name; the lookup that uses that id then throws
		// Resources.NotFoundException, which the helpers below catch.
		if(id == 0){
			Logger.warn("No resource with name " + name + " found, there's probably a Resources.NotFoundException coming...");
		}
		
		return id;
	}

	
	public static String getString(String name){
		String ret = Norratia.getInstance().getStringResource(name);
		return ret;
	}
	
	private String getStringResource(String name){
		String ret = "";
		try{
			// A missing string is logged and yields an empty string; a missing color or dimension
			// likewise yields 0.
			ret = context.getString(getResourceIdByName("string", name));
		} catch(Resources.NotFoundException e){
			Logger.error("No string with name " + name + "found!");
			e.printStackTrace();
		}
		return ret;
	}
	
	static int getColor2(String name){
		int ret = Norratia.getInstance().getColorResource(name);
		return ret; 
	}
	
	private int getColorResource(String name){
		int color = 0;
		try{
			color = context.getResources().getColor(getResourceIdByName("color", name));
		} catch (Resources.NotFoundException e){
			Logger.error("No color with name "	+ name + " found!");
			e.printStackTrace();
		}
		return color;
	}
	
	static int getDimen(String name){
		int ret = Norratia.getInstance().getDimenResource(name);
		return ret;
	}
	
	private int getDimenResource(String name){
		int dim = 0;
		try{
			dim = context.getResources().getDimensionPixelSize(getResourceIdByName("dimen", name));
		} catch (Resources.NotFoundException e){
			Logger.error("No dimen with name " + name + " found!");
			e.printStackTrace();
		}
		return dim;
	}
	
	// logging
	public static void setLoggingLevel(int level){
		// Takes an android.util.Log priority; only messages at that priority or higher are
		// printed.
		loggingLevel = level;
	}
	
	public static void setLoggingEnabled(boolean loggingEnabled){
		if(loggingEnabled){
			loggingLevel = Log.VERBOSE;
		} else{
			// above every log priority, so nothing is printed
			loggingLevel = 8;
		}
	}
	
	public final static class Logger{
		private static String tag = "Norratia";
		
		/**
		 * info logs at VERBOSE and debug at INFO. Every message gets the "Norratia: " prefix, and
		 * the untagged methods use the class tag.
		 */
		public static int info(String msg){
			return log(Log.VERBOSE, tag, msg);
		}
		
		public static int debug(String msg){
			return log(Log.INFO, tag, msg);
		}
		
		public static int warn(String msg){
			
			return log(Log.WARN, tag, msg);
		}
		
		public static int error(String msg){
			return log(Log.ERROR, tag, msg);
		}
		
		public static int infoTagged(String tag, String msg){
			return log(Log.VERBOSE, tag, msg);
		}
		
		public static int warnTagged(String tag, String msg){
			return log(Log.WARN, tag, msg);
		}
		
		
		public static int errorTagged(String tag, String msg){
			return log(Log.ERROR, tag, msg);
		}
		
		private static int log(int priority, String tag, String msg){
			// With the level at WARN, warn and error print and return the byte count from
			// Log.println, while info and debug return 0 without printing.
			if(loggingLevel <= priority){
				return Log.println(priority, tag, "Norratia: " + msg);
			} else{
				return 0;
			}
		}
	}
}
