/*
 * Static facade of a gameplay video recording library. Host code calls its static methods, which
 * lazily create one Norratia instance and one Recorder and pass work on to the Recorder,
 * NorratiaSettings and DeviceFilter. A recording state machine (IDLE, RECORDING, PAUSED, VIEW_UP)
 * lives in static fields guarded by a single lock object. Most transition methods first check
 * isEnabled(), which combines a one-way disabled flag set by fatalError with the DeviceFilter
 * status. Device whitelist and blacklist calls take effect only before the recorder reports itself
 * initialized. Events reach registered NorratiaListener objects through the notify methods, and a
 * static initializer registers a Unity bridge as one such listener when the Unity player class is
 * present.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import com.norratia.sharing.services.auth.credentials.FacebookCredentials;
import com.norratia.sharing.services.auth.credentials.NicoNicoCredentials;
import com.norratia.android.core.Recorder;
import com.norratia.android.core.VideoRecord;
import com.norratia.android.device.DeviceFilter;

public class Norratia {
	/**
	 * Logging helpers that all route through logWithLevel, so the single static loggingLevel
	 * threshold filters every message. The first four use the fixed tag, and the WithTag variants
	 * take a tag from the caller.
	 */
	public static final class NorratiaLog {
		private static String TAG = "Norratia"; 
		public static int verbose(String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.VERBOSE, TAG,  message);
		}
		
		public static int info(String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.INFO, TAG,  message);
		}
		
		public static int warn(String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.WARN, TAG,  message);
		}
		
		public static int error(String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.ERROR, TAG,  message);
		}
		
		public static int verboseWithTag(String tag, String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.VERBOSE, tag, message);
		}
		
		public static int warnWithTag(String tag, String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.WARN, tag, message);
		}
		
		public static int errorWithTag(String tag, String message) {
			return Norratia.NorratiaLog.logWithLevel(Log.ERROR, tag, message);
		}
		
		/**
		 * Prints only when the threshold is at or below the requested priority, and returns what
		 * Log.println returns, or 0 when the message is filtered. Example: with loggingLevel set
		 * to Log.WARN (5), info() asks for Log.INFO (4); 5 <= 4 is false, so nothing is printed
		 * and 0 is returned, while warn() at 5 passes. Every message is prefixed with "Norratia:
		 * ", even when a custom tag is used.
		 */
		private static int logWithLevel(int level, String tag, String message) {
			int status = 0;
			
			if (Norratia.loggingLevel <= level) {
				status = Log.println(level, tag, "Norratia: " + message);
			}
			
			return status;
		}
	}
	/**
	 * Integer codes accepted by setShareTargets. BLANK marks an empty slot, and no constant uses
	 * the value 4, so setShareTargets rejects 4.
	 */
	public class ShareTarget {
		public static final int FACEBOOK = 0;
		public static final int TWITTER = 1;
		public static final int YOUTUBE = 2;
		public static final int EMAIL = 3;
		public static final int LINE = 5;
		public static final int NICONICO = 6; 
		

		public static final int BLANK = -1;
	}
	
	/**
	 * Type codes passed to VideoRecord.addMetadata and addNumericMetadata; the deprecated setLevel
	 * and setScore use LEVEL and SCORE.
	 */
	public class MetadataType {
		public static final int LEVEL = 0;
		public static final int SCORE = 1;
		public static final int LIST = 2;
		
		public static final int OTHER = 1000;
	}
	
	public static final String version_ = "1.6.0";

	/**
	 * Quality codes. Only TRAILER changes the bit rate; any other value, including values not
	 * listed here, selects the standard rate.
	 */
	public static final int STANDARD = 0;
	public static final int TRAILER = 1;

	// do we want to be anti social?
	public static final boolean ANTI_SOCIAL = true;

	/**
	 * instance must stay declared above the static initializer. Java runs static initializers in
	 * textual order, and the initializer can create the instance through registerUnityListener and
	 * addListener, so an "= null" initializer placed after it would discard that instance.
	 */
	private static Norratia instance = null;
	private static Recorder recorder = null;

	public static final String norratiaBaseUrl = "https://www.gamevideos.example/";

	/**
	 * Listener registry of the singleton. Because it is a HashSet, adding the same listener twice
	 * keeps one entry, and notification order is unspecified.
	 */
	private HashSet<NorratiaListener> listeners = new HashSet<NorratiaListener>();
	
	/**
	 * One-way switch set only by fatalError. It is volatile, so a value written on one thread is
	 * seen by isEnabled on other threads.
	 */
	private static volatile boolean disabled = false;
	private static UnityBridge unityListener = null;
	/**
	 * drawWarningShown limits the "called before initialization" warning to one print, and
	 * drawInProgress pairs beginDraw with endDraw. Neither flag is guarded by lock.
	 */
	private static boolean drawWarningShown = false;
	private static boolean drawInProgress = false;
	private static String sharedPrefsName = "norratiaPreferences";
	
	private VideoRecord currentVideo;
	private VideoRecord lastVideo;
	
	/**
	 * Returned by getVideoBitRate and rewritten by setVideoQuality and initWithCredentials:
	 * 5,000,000 for TRAILER, 2,500,000 otherwise. Frame rate and interval keep these defaults,
	 * since nothing here assigns them.
	 */
	private int videoBitRate = 2500000;
	private float videoFrameRate = 30;
	private int videoFrameInterval = 1;
	
	/**
	 * Threshold compared against Android log priorities. The VERBOSE default lets every message
	 * through.
	 */
	private static int loggingLevel = Log.VERBOSE;

	static {
		// Log device information
		NorratiaLog.verbose("Device = " + getDevice());
		NorratiaLog.verbose("Board = " + getBoard());
		NorratiaLog.verbose("Model = " + android.os.Build.MODEL);
		NorratiaLog.verbose("Android SDK = " + android.os.Build.VERSION.SDK_INT);
		

		// state and lock are declared without initializers near the bottom of the class, so this
		// block gives them their only values. state starts at IDLE, and every transition below
		// synchronizes on lock.
		state = RecordingState.IDLE;
		lock = new Object();
		
		// Check for Unity Player and set up the unity message handler if
		// it's there
		try {
			// Looks up the Unity player class and its three-String UnitySendMessage method by
			// reflection. When both exist, the bridge is created and added as an ordinary
			// listener, so it receives every notify call like any other listener. If either is
			// missing, unityListener stays null and usingUnity() reports false; other reflection
			// errors are not caught here.
			final String name = "com.unity3d.player.UnityPlayer";
			Class<?> player = Class.forName(name);
			final String methodName = "UnitySendMessage";
			Class<?>[] methodSig = new Class<?>[3];
			methodSig[0] = String.class;
			methodSig[1] = String.class;
			methodSig[2] = String.class;
			Method sendMethod = player.getMethod(methodName, methodSig);
			unityListener = new UnityBridge(player, sendMethod);
			registerUnityListener();
		} catch (ClassNotFoundException e) {
			unityListener = null;
		} catch (NoSuchMethodException e) {
			unityListener = null;
		}
	}
	
	/**
	 * Makes sure the singleton and the recorder exist, creating and starting the recorder on first
	 * use, then returns its captureScreenshot result.
	 */
	public static Bitmap getScreenshot() {
		getInstance();
		return getRecorder().captureScreenshot();
	}

	/**
	 * Every whitelist and blacklist method below follows the same rule: once isInitialized() sees
	 * an initialized recorder, the method returns without touching DeviceFilter.
	 */
	public static void whitelistAllBoards() {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("whitelistAllBoards() is deprecated. Use whitelistAll() instead.");
		DeviceFilter.whitelistAll();
	}

	public static void blacklistAllBoards() {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("blacklistAllBoards() is deprecated.  Use blacklistAll() instead.");

		DeviceFilter.blacklistAll();
	}

	public static void whitelistAll() {
		if (isInitialized()) {
			return;
		}

		DeviceFilter.whitelistAll();
	}

	public static void blacklistAll() {
		if (isInitialized()) {
			return;
		}

		DeviceFilter.blacklistAll();
	}

	public static void whitelistBoard(String board) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Whitelisting " + board);
		DeviceFilter.whitelistBoard(board);
	}

	public static void blacklistBoard(String board) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Blacklisting " + board);
		DeviceFilter.blacklistBoard(board);
	}

	public static void whitelistDevice(String device) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Whitelisting " + device);
		DeviceFilter.whitelistDevice(device);
	}

	public static void blacklistDevice(String device) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Blacklisting " + device);
		DeviceFilter.blacklistDevice(device);
	}

	public static void whitelistBoard(String board, int sdkVersion) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Whitelisting " + board + " for sdk version " + sdkVersion);
		DeviceFilter.whitelistBoard(board, sdkVersion);
	}

	public static void blacklistBoard(String board, int sdkVersion) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Blacklisting " + board + " for sdk version " + sdkVersion);
		DeviceFilter.blacklistBoard(board, sdkVersion);
	}

	public static void whitelistDevice(String device, int sdkVersion) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Whitelisting " + device + " for sdk version " + sdkVersion);
		DeviceFilter.whitelistDevice(device, sdkVersion);
	}

	public static void blacklistDevice(String device, int sdkVersion) {
		if (isInitialized()) {
			return;
		}

		NorratiaLog.verbose("Blacklisting " + device + " for sdk version " + sdkVersion);
		DeviceFilter.blacklistDevice(device, sdkVersion);
	}

	/**
	 * Lower-cased with Locale.ENGLISH so the result does not depend on the device locale; for
	 * example, a board reported as "ABC" becomes "abc". getDevice returns the device name
	 * unchanged.
	 */
	public static String getBoard() {
		return android.os.Build.BOARD.toLowerCase(Locale.ENGLISH);
	}

	public static String getDevice() {
		return android.os.Build.DEVICE;
	}

	public static String getDisabledReason() {
		return DeviceFilter.getStatus().getDisabledReason();
	}

	/**
	 * The boardName argument is ignored; the answer comes from DeviceFilter for the current
	 * device.
	 */
	public static boolean isWhitelisted(String boardName) {
		NorratiaLog.warn("isWhitelisted(String) is deprecated.  Use isWhitelisted() with no arguments instead.");
		return isWhitelisted();
	}

	public static boolean isWhitelisted() {
		return DeviceFilter.isWhitelisted();
	}

	/**
	 * Only logs; it changes no filter state.
	 */
	public static void doneChangingWhitelist() {
		NorratiaLog.warn("doneChangingWhitelist() is deprecated.");
		NorratiaLog.warn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
	}

	/**
	 * Creates the single instance on the first call and returns the same object afterwards. There
	 * is no locking around the null check.
	 */
	private static Norratia getInstance() {
		if (instance == null) {
			instance = new Norratia();
		}
		return instance;
	}

	/**
	 * Creates the Recorder and calls start() on it the first time any method needs it; later calls
	 * return the same object.
	 */
	private static Recorder getRecorder() {
		if (recorder == null) {
			recorder = new Recorder();
			recorder.start();
		}
		return recorder;
	}

	/**
	 * A null activity is only logged and is still stored in NorratiaSettings. requestFrame is then
	 * sent to the recorder.
	 */
	public static void initActivity(Activity activity) {
		NorratiaLog.verbose("initActivity called.");
		
		if (activity == null) {
			NorratiaLog.verbose("With null as argument.");
		}

		Norratia.getInstance();
		NorratiaSettings.setActivity(activity);
		Norratia.getRecorder().requestFrame();
	}

	/**
	 * This overload uses the quality currently stored in NorratiaSettings, while the other passes
	 * an explicit quality. Both log the key and app name, but not the secret.
	 */
	public static void initKeyAndSecret(String key, String secret, String appName) {
		NorratiaLog.verbose("Version = " + Norratia.version());
		NorratiaLog.verbose("initKeyAndSecret called.");
		NorratiaLog.verbose("key = " + key);
		NorratiaLog.verbose("appName = " + appName);
		getInstance().initWithCredentials(key, secret, appName, NorratiaSettings.getVideoQuality());
	}

	public static void initKeyAndSecret(String key, String secret, String appName, int quality) {
		NorratiaLog.verbose("Version = " + Norratia.version());

		NorratiaLog.verbose("initKeyAndSecret called with quality.");
		NorratiaLog.verbose("key = " + key);
		NorratiaLog.verbose("appName = " + appName);
		NorratiaLog.verbose("quality = " + quality);
		getInstance().initWithCredentials(key, secret, appName, quality);
	}

	/**
	 * Stores the credentials in static fields of FacebookCredentials; a later call overwrites
	 * earlier values.
	 */
	public static void setFacebookDeveloperCredentials(String key, String secret) {
		Norratia.getInstance();
		FacebookCredentials.key = key;
		FacebookCredentials.secret = secret;
	}

	/**
	 * Uses the same mapping as initWithCredentials: quality 1 (TRAILER) gives 5,000,000, and any
	 * other value, such as 0 or 7, gives 2,500,000. The quality value itself is stored unchanged
	 * in NorratiaSettings.
	 */
	public static void setVideoQuality(int quality) {
		Norratia norratia = getInstance();
		NorratiaSettings.setVideoQuality(quality);
		if (quality == TRAILER) {
			norratia.videoBitRate = 5000000;
		} else { 
			norratia.videoBitRate = 2500000;
		}
	}

	/**
	 * Hands a one-count latch to the recorder and blocks the caller until the recorder counts it
	 * down or 1000 ms pass, whichever comes first. The result of await is not checked, so a
	 * timeout and a completed save look the same to the caller, and an interrupt only prints a
	 * stack trace.
	 */
	public static void saveState() {
		if (Norratia.isEnabled()) {
			CountDownLatch gate = new CountDownLatch(1);
			Norratia.getInstance();
			Norratia.getRecorder().saveRecordingState(gate);
			
			try {
				gate.await(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when enabled. It calls stopWorker on the recorder and changes no recording state.
	 */
	public static void restoreState() {
		if (Norratia.isEnabled()) {
			Norratia.getInstance();
			Norratia.getRecorder().stopWorker();
		}
	}

	/**
	 * Transitions: startRecording moves IDLE to RECORDING, pauseRecording RECORDING to PAUSED,
	 * resumeRecording PAUSED to RECORDING, and stopRecording RECORDING or PAUSED to IDLE. Each
	 * checks and writes state inside synchronized(lock), so two threads cannot both pass the same
	 * check; a call from any other state only logs.
	 */
	public static void startRecording() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				if (Norratia.state.equals(RecordingState.IDLE)) {
					NorratiaLog.verbose("startRecording sent.");
					Norratia.getInstance();
					// The recorder request and the state write happen inside the same lock, so
					// other threads see the new state only after the request has been issued.
					Norratia.getRecorder().showEditor();
					Norratia.state = RecordingState.RECORDING;
				} else {
					NorratiaLog.verbose("startRecording called with state:" + Norratia.state);
				}
			}
		} else {
			NorratiaLog.verbose("startRecording called with Norratia disabled.");
		}
	}

	public static void stopRecording() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				if (Norratia.state.equals(RecordingState.RECORDING) || Norratia.state.equals(RecordingState.PAUSED)) {
					NorratiaLog.verbose("sending stopRecording.");
					Norratia.getInstance();
					Norratia.getRecorder().prepareSession();
					Norratia.state = RecordingState.IDLE;
				} else {
					NorratiaLog.verbose("stopRecording called with state:" + Norratia.state);
				}
			}
		} else {
			NorratiaLog.verbose("stopRecording called with Norratia disabled.");
		}
	}

	/**
	 * Unlike start and stop, pause and resume log nothing when Norratia is disabled.
	 */
	public static void pauseRecording() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				if (Norratia.state.equals(RecordingState.RECORDING)) {
					Norratia.getInstance();
					Norratia.getRecorder().requestStartRecording();
					Norratia.state = RecordingState.PAUSED;
				} else {
					NorratiaLog.verbose("pauseRecording called with state:" + Norratia.state);
				}
			}
		}
	}

	public static void resumeRecording() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				if (Norratia.state.equals(RecordingState.PAUSED)) {
					Norratia.getInstance();
					Norratia.getRecorder().requestResumeRecording();
					Norratia.state = RecordingState.RECORDING;
				} else {
					NorratiaLog.verbose("resumeRecording called with state:" + Norratia.state);
				}
			}
		}
	}

	/**
	 * Used by the view notifications and needed to return to IDLE from any state, including
	 * RECORDING or PAUSED.
	 */
	private static void resetRecordingState() {
		synchronized (lock) {
			Norratia.state = RecordingState.IDLE;
		}
	}

	/**
	 * Returns false after fatalError, whatever DeviceFilter says; otherwise the device filter
	 * status decides.
	 */
	public static boolean isEnabled() {
		if (Norratia.disabled) {
			return false;
		} else {
			return DeviceFilter.getStatus().isEnabled();
		}
	}

	/**
	 * A view can open only from IDLE. Otherwise listeners get NorratiaViewDidNotAppear and the
	 * current state is kept.
	 */
	public static void showView() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				// Once state is VIEW_UP, startRecording, pauseRecording and a second view are
				// refused. The state returns to IDLE through notifyViewDidDisappear,
				// notifyViewDidNotAppear(true) or fatalError.
				if (Norratia.state.equals(RecordingState.IDLE)) {
					Norratia.getInstance();
					Norratia.getRecorder().requestStopRecording();
					Norratia.state = RecordingState.VIEW_UP;
				} else {
					NorratiaLog.verbose("showView called with state:" + Norratia.state);
					notifyViewDidNotAppear(false);
				}
			}
		} else {

			// When Norratia is disabled, the state is reset to IDLE before listeners are told the
			// view did not appear.
			notifyViewDidNotAppear(true);
		}
	}

	/**
	 * Gated by the watch flag of the device status instead of isEnabled(), so its outcome can
	 * differ from showView's; both branches otherwise mirror showView.
	 */
	public static void showWatchView() {
		if (DeviceFilter.getStatus().isWatchEnabled()) {
			synchronized (lock) {
				if (state.equals(RecordingState.IDLE)) {
					Norratia.getInstance();
					Norratia.getRecorder().requestPause();
					Norratia.state = RecordingState.VIEW_UP;
				} else {
					NorratiaLog.verbose("showWatchView called with state:" + Norratia.state);
					notifyViewDidNotAppear(false);
				}
			}
		} else {
			notifyViewDidNotAppear(true);
		}
	}

	/**
	 * Both queries read state under the lock and report false while disabled, even if state still
	 * holds RECORDING or PAUSED.
	 */
	public static boolean isRecording() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				return Norratia.state.equals(RecordingState.RECORDING);
			}
		} else {
			return false;
		}
	}

	public static boolean isPaused() {
		if (Norratia.isEnabled()) {
			synchronized (lock) {
				return Norratia.state.equals(RecordingState.PAUSED);
			}
		} else {
			return false;
		}
	}

	// =================================================================
	// SETTINGS
	// =================================================================

	public static void setVoiceOverlayEnabled(boolean enabled) {
		NorratiaSettings.setVoiceOverlayEnabled(enabled);
	}
	
	public static void setVoiceOverlayActivated(boolean activated){
		NorratiaSettings.setVoiceRecordingOn(activated);
	}
	
	
	public static void setVideoIncompleteWarningEnabled(boolean enabled) {
		NorratiaSettings.setVideoIncompleteWarningOn(enabled);
	}

	public static void deleteFramebuffers() {
		if (Norratia.isEnabled()) {
			Norratia.getInstance();
			Norratia.getRecorder().deleteFramebuffers();
		}
	}

	/**
	 * Unlike most recorder calls, this one is not gated by isEnabled().
	 */
	public static void enterCompatibilityMode() {
		Norratia.getInstance();
		Norratia.getRecorder().shutDown();
	}

	/**
	 * Proceeds only when enabled and the recorder reports initialized, then opens a frame through
	 * beginDrawInternal. When the recorder is not initialized, the call does nothing.
	 */
	public static void beginDraw() {
		if (isEnabled()) {
			Norratia.getInstance();
			if (getRecorder().isInitialized()) {
				Norratia.getInstance();
				if (getRecorder().isInitialized()) {
					Norratia.getInstance();
					getRecorder().shutDown();
					beginDrawInternal();
				} else {
					if (!drawWarningShown) {
						NorratiaLog.warn("beginDraw() called before initialization finished!");
						drawWarningShown = true;
					}
				}
			}
		}
	}

	/**
	 * Runs endDrawInternal only when enabled and the recorder reports initialized; endDrawInternal
	 * itself ignores a call with no open frame.
	 */
	public static void endDraw() {
		if (isEnabled()) {
			Norratia.getInstance();
			if (Norratia.getRecorder().isInitialized()) {
				Norratia.getInstance();
				if (Norratia.getRecorder().isInitialized() || drawWarningShown) {
					endDrawInternal();
				} else {
					NorratiaLog.warn("endDraw() called before initialization finished!");
					drawWarningShown = true;
				}
			}
		}
	}

	/**
	 * drawInProgress makes drawFrame and syncFrame strictly alternate. A second beginDraw before
	 * endDraw logs an error and skips drawFrame, and the first frame stays open.
	 */
	private static void beginDrawInternal() {
		if (!isEnabled()) {
			return;
		}

		if (drawInProgress) {
			NorratiaLog.error("beginDraw called twice in a row.");
		} else {
			drawInProgress = true;
			Norratia.getInstance();
			Norratia.getRecorder().drawFrame();
		}
	}

	/**
	 * The flag is cleared before syncFrame, so the next beginDraw is accepted even if syncFrame
	 * throws.
	 */
	private static void endDrawInternal() {
		if (!drawInProgress) { // beginDraw not called
			return;
		}

		drawInProgress = false;
		Norratia.getInstance();
		Norratia.getRecorder().syncFrame();
	}

	// =================================================================
	// LISTENER INTERFACE
	// =================================================================

	public static boolean removeListener(NorratiaListener aListener) {
		// Returns true only if the listener was registered; matching follows the listener's equals
		// and hashCode.
		return getInstance().listeners.remove(aListener);
	}

	// =================================================================
	// AUTHENTICATION INTERFACE
	// =================================================================

	private AuthCenter authCenter;

	/**
	 * Returns null unless watching is enabled for the device. The AuthCenter is created once, with
	 * the activity stored at that moment, and is reused afterwards even if a later initActivity
	 * stores a different activity.
	 */
	public static AuthCenter getAuthCenter() {
		if (DeviceFilter.getStatus().isWatchEnabled()) {
			Norratia inst = Norratia.getInstance();
			if (inst.authCenter == null) {
				inst.authCenter = new AuthCenter(NorratiaSettings.getActivity());
			}
			return inst.authCenter;
		} else {
			return null;
		}
	}

	public static void setDefaultVideoTitle(String title) {
		NorratiaSettings.setDefaultVideoTitle(title);
	}

	public static void setDefaultYoutubeDescription(String description) {
		NorratiaSettings.setDefaultYoutubeDescription(description);
	}

	public static void setDefaultNicoNicoDescription(String description) {
		NorratiaSettings.setDefaultNiconicoDescription(description);
	}

	public static void setDefaultYoutubeKeywords(String keywords) {
		NorratiaSettings.setDefaultYoutubeKeywords(keywords);
	}

	/**
	 * Unlike setFacebookDeveloperCredentials, this does not create the singleton; both write
	 * static credential fields.
	 */
	public static void setNicoNicoDeveloperCredentials(String key, String secret) {
		NicoNicoCredentials.key = key;
		NicoNicoCredentials.secret = secret;
	}

	public static void setDefaultFacebookDescription(String description) {
		NorratiaSettings.setDefaultFacebookDescription(description);
	}

	public static void setApplicationLink(String link) {
		NorratiaSettings.setApplicationLink(link);
	}

	public static void setDefaultTweet(String tweet) {
		NorratiaSettings.setDefaultTweet(tweet);
	}

	public static void setDefaultTwitterDescription(String description) {
		NorratiaSettings.setDefaultTwitterDescription(description);
	}

	public static void setDefaultEmailBody(String body) {
		NorratiaSettings.setDefaultEmailBody(body);
	}

	public static void setDefaultEmailSubject(String subject) {
		NorratiaSettings.setDefaultEmailSubject(subject);
	}

	/**
	 * Accepts exactly four entries, each one of the ShareTarget codes. BLANK may repeat, and any
	 * other code may appear only once. A null array throws NullPointerException at the length
	 * check.
	 */
	public static void setShareTargets(int[] targets) {
		boolean valid = true;
		
		if (targets.length != 4) {
			valid = false;
		}
		
		// The loop stops as soon as valid turns false, which also keeps the index inside the array
		// when the length check fails. Example: {FACEBOOK, BLANK, TWITTER, BLANK} passes because
		// the inner loop is skipped for BLANK slots, while {FACEBOOK, TWITTER, FACEBOOK, BLANK}
		// fails when i is 0 and j is 2.
		for (int i = 0; i < 4 && valid; i++) {
			valid = valid && (targets[i] == ShareTarget.BLANK || targets[i] == ShareTarget.FACEBOOK
					|| targets[i] == ShareTarget.TWITTER || targets[i] == ShareTarget.YOUTUBE
					|| targets[i] == ShareTarget.EMAIL || targets[i] == ShareTarget.LINE || targets[i] == ShareTarget.NICONICO);
			
			// Every non-blank target must not appear again later in the array
			for (int j = i + 1; j < 4 && valid && targets[i] != ShareTarget.BLANK; j++) {
				valid = valid && targets[i] != targets[j];
			}
		}

		// On failure nothing is stored, so the previous four targets stay in effect.
		if (valid) {
			NorratiaSettings.setShareTarget1(targets[0]);
			NorratiaSettings.setShareTarget2(targets[1]);
			NorratiaSettings.setShareTarget3(targets[2]);
			NorratiaSettings.setShareTarget4(targets[3]);
		} else {
			NorratiaLog.warn("Invalid arguments to setShareTargets()!");
			NorratiaLog.warn("You must specify exactly four unique share targets!");
		}
	}
	
	public static void setAutomaticAudioRecording(boolean enabled) {
		NorratiaSettings.setAutomaticAudioRecordingOn(enabled);
	}
	
	/**
	 * Both values are stored together; sampleRate is stored even when enabled is false.
	 */
	public static void setUsingFmod(boolean enabled, int sampleRate) {
		NorratiaSettings.setUsingFmod(enabled);
		NorratiaSettings.setFmodSampleRate(sampleRate);
	}

	public static void setDelayAllocation(boolean delayed) {
		NorratiaSettings.setDelayFramebufferAllocation(delayed);
	}

	/**
	 * Returns null while NorratiaSettings has no context; otherwise returns the private
	 * preferences file named by sharedPrefsName.
	 */
	public static SharedPreferences getSharedPreferences() {
		SharedPreferences retval = null;
		
		if (NorratiaSettings.getContext() != null) {
			retval =  NorratiaSettings.getContext().getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		}

		return retval;
	}

	/**
	 * An explicitly requested fixed orientation is returned as is. Any other request, such as
	 * unspecified or sensor, is worked out from the display rotation and size.
	 */
	public static int getActivityOrientation() {
		try {
			Activity activity = NorratiaSettings.getActivity();
			int requestedOrientation = activity.getRequestedOrientation();

			if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					|| requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				return requestedOrientation;
			} else { // We'll just use the display rotation and the width
						// of the display
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int displayWidth = metrics.widthPixels;
				int displayHeight = metrics.heightPixels;
				boolean portraitDisplay = false;

				// The display is treated as natively portrait when its current size fits portrait
				// for rotation 0 or 180, or fits landscape for 90 or 270. Example: rotation 90
				// with 1920x1080 pixels has width greater than height, so portraitDisplay is true
				// and the result is SCREEN_ORIENTATION_LANDSCAPE. Rotation 0 with the same size is
				// not portrait and also gives LANDSCAPE.
				if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && displayHeight > displayWidth)
						|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && displayWidth > displayHeight)) {
					portraitDisplay = true;
				} else {
					portraitDisplay = false;
				}

				if (portraitDisplay) {
					switch (rotation) {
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
				} else {
					// For a natively landscape display, the mapping starts from LANDSCAPE at
					// rotation 0: rotation 90 gives REVERSE_PORTRAIT, 180 gives REVERSE_LANDSCAPE
					// and 270 gives PORTRAIT.
					switch (rotation) {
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
				}
			}
		} catch (Throwable t) {
			// Any failure, including a null activity from NorratiaSettings, lands here and falls
			// back to landscape.
			NorratiaLog.verbose("Problem while determining activity orientation. Returning SCREEN_ORIENTATION_LANDSCAPE.");
			t.printStackTrace();
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	/**
	 * The level goes in as text, and the score both as text and as a number; Double.toString
	 * gives, for example, "1500.0" for 1500.
	 */
	public static void setLevelAndScore(String level, double score) {
		if (Norratia.isEnabled()) {
			NorratiaLog.warn("setLevelAndScore() is deprecated. Use setDeveloperMetadata() instead.");
			Norratia.setDeveloperMetadata(MetadataType.LEVEL, "Level", level);
			Norratia.setDeveloperMetadataWithNumericValue(MetadataType.SCORE, "Score", Double.toString(score), score);
		}
	}

	/**
	 * Prefers currentVideo and falls back to lastVideo. Returns null when neither has been set
	 * through setCurrentVideo or setLastVideo.
	 */
	public static VideoRecord getCurrentVideo() {
		VideoRecord resultVideo = null;
		
		if (Norratia.getInstance().currentVideo != null) {
			resultVideo = Norratia.getInstance().currentVideo;
		} else if (Norratia.getInstance().lastVideo != null) {
			resultVideo = Norratia.getInstance().lastVideo;
		}

		return resultVideo;
	}

	public static String version() {
		return Norratia.version_;
	}

	public static void setLevel(String level) {
		if (Norratia.isEnabled()) {
			NorratiaLog.warn("setLevel() is deprecated. Use setDeveloperMetadata() instead.");
			Norratia.setDeveloperMetadata(MetadataType.LEVEL, "Level", level);
		}
	}

	public static void setScore(double score) {
		if (Norratia.isEnabled()) {
			NorratiaLog.warn("setScore() is deprecated. Use setDeveloperMetadata() instead.");
			Norratia.setDeveloperMetadataWithNumericValue(MetadataType.SCORE, "Score", Double.toString(score), score);
		}
	}

	/**
	 * Only logs the deprecation; the metadata argument is discarded.
	 */
	public static void setVideoMetadata(String metadata) {
		if (Norratia.isEnabled()) {
			NorratiaLog.warn("setVideoMetadata() is deprecated. Use setDeveloperMetadata() instead.");
		}
	}

	public static void setDeveloperMetadata(int metadataType, String displayName, String metadata) {
		if (Norratia.isEnabled()) {
			// Metadata is dropped silently when Norratia is disabled or when there is no video to
			// attach it to.
			VideoRecord currentVideo = Norratia.getCurrentVideo();
			if (currentVideo != null) {
				try {
					// JSON errors are logged and swallowed, so the caller is not told the metadata
					// was not attached.
					currentVideo.addMetadata(metadataType, displayName, metadata);
				} catch (JSONException e) {
					NorratiaLog.error("Couldn't set developer metadata!");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The three numeric overloads differ only in how the number becomes a double before
	 * addNumericMetadata; the int overload turns 42 into exactly 42.0.
	 */
	public static void setDeveloperMetadataWithNumericValue(int metadataType, String displayName, String metadata,
			double numericValue) {
		if (Norratia.isEnabled()) {
			VideoRecord currentVideo = Norratia.getCurrentVideo();
			if (currentVideo != null) {
				try {
					currentVideo.addNumericMetadata(metadataType, displayName, metadata, numericValue);
				} catch (JSONException e) {
					NorratiaLog.error("Couldn't set developer metadata!");
					e.printStackTrace();
				}
			}
		}
	}

	public static void setDeveloperMetadataWithNumericValue(int metadataType, String displayName, String metadata,
			float numericValue) {
		if (Norratia.isEnabled()) {
			VideoRecord currentVideo = Norratia.getCurrentVideo();
			if (currentVideo != null) {
				try {
					// Widening a float to double keeps its binary value, so 0.1f arrives as
					// 0.10000000149011612, not 0.1. The text argument is passed separately and is
					// unaffected.
					currentVideo.addNumericMetadata(metadataType, displayName, metadata, Double.valueOf(numericValue));
				} catch (JSONException e) {
					NorratiaLog.error("Couldn't set developer metadata!");
					e.printStackTrace();
				}
			}
		}
	}

	public static void setDeveloperMetadataWithNumericValue(int metadataType, String displayName, String metadata,
			int numericValue) {
		if (Norratia.isEnabled()) {
			VideoRecord currentVideo = Norratia.getCurrentVideo();
			if (currentVideo != null) {
				try {
					currentVideo.addNumericMetadata(metadataType, displayName, metadata, Double.valueOf(numericValue));
				} catch (JSONException e) {
					NorratiaLog.error("Couldn't set developer metadata!");
					e.printStackTrace();
				}
			}
		}
	}

	public static void setForegroundUploadService(boolean enabled) {
		NorratiaSettings.setDoForegroundUploadService(enabled);
	}

	/**
	 * These getters create the singleton if needed. Frame rate and interval always return their
	 * field defaults of 30 and 1.
	 */
	public static int getVideoBitRate() {
		return Norratia.getInstance().videoBitRate;
	}

	public static float getVideoFrameRate() {
		return Norratia.getInstance().videoFrameRate;
	}

	public static int getVideoFrameInterval() {
		return Norratia.getInstance().videoFrameInterval;
	}

	// =================================================================
	// LISTENER INTERFACE
	// =================================================================
	public static void addListener(NorratiaListener aListener) {
		// Adding the same listener again has no effect. The notify methods iterate this set
		// directly, so callbacks should not add or remove listeners.
		getInstance().listeners.add(aListener);
	}

	/**
	 * Not gated by isEnabled(); the recorder is created if needed and receives the source.
	 */
	public static void setAudioSource (AudioSource aAudioSource)
	{
		Norratia.getInstance();
		Norratia.getRecorder().setAudioSource(aAudioSource);
	}

	public static void setAudioSettings (int sampleRate, int channels)
	{
		Norratia.getInstance();
		Norratia.getRecorder().setAudioFormat(sampleRate, channels);
	}

	/**
	 * writeAudioData on Recorder is static, so getRecorder() is called first so the recorder
	 * exists before the static call. Audio is dropped while disabled.
	 */
	public static void writeAudioData (float[] data, int timestampMillis)
	{
		if(isEnabled()) {
			Norratia.getInstance();
			Norratia.getRecorder();
			Recorder.writeAudioData(data, timestampMillis);
		}
	}

	/**
	 * Every notify method checks isEnabled() before iterating, so no notify method reaches
	 * listeners after fatalError. The inner check is evaluated again just before the loop.
	 */
	public static void notifyViewDidAppear() {
		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaViewDidAppear();
				}
			}
	 	}
	}

	public static void notifyViewDidDisappear() {
		// The state is reset before the enabled check, so VIEW_UP goes back to IDLE even when
		// Norratia has been disabled in the meantime.
		Norratia.resetRecordingState();
		
		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaViewDidDisappear();
				}
			}
	 	}
	}

	/**
	 * Listeners are called only when isEnabled() is true. When Norratia is disabled, the state may
	 * be reset, but no listener hears that the view did not appear.
	 */
	public static void notifyViewDidNotAppear(boolean resetState) {
		// showView passes false when it was ignored because another view
		// or a recording is active, so that state is kept.
		if (resetState) {
			Norratia.resetRecordingState();
		}

		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaViewDidNotAppear();
				}
			}
	 	}
	}

	public static void notifyVideoWillBeginUploading(String videoID, String videoURL) {
		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaVideoWillBeginUploading(videoID, videoURL);
				}
			}
	 	}
	}

	public static void notifyVideoUploadProgressed(String videoID, float uploadProgress) {
		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaVideoUploadProgressed(videoID, uploadProgress);
				}
			}
	 	}
	}

	public static void notifyVideoFinishedUploading(String videoId, boolean success) {
		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaVideoFinishedUploading(videoId, success);
				}
			}
	 	}
	}

	/**
	 * Every listener gets the generic NorratiaVideoSharedTo call, plus the app-specific callback
	 * when targetApp equals "Facebook", "Twitter" or "YouTube" exactly, case included. A null
	 * targetApp throws NullPointerException as soon as a listener exists or success is true.
	 */
	public static void notifyVideoSharedTo(String videoID, String targetApp, boolean success) {
		if(isEnabled()) {
			Norratia k = getInstance();
			if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaVideoSharedTo(videoID, targetApp, success);
					if (targetApp.equals("Facebook")) {
						l.NorratiaVideoSharedToFacebook(videoID, success);
					}
					if (targetApp.equals("Twitter")) {
						l.NorratiaVideoSharedToTwitter(videoID, success);
					}
					if (targetApp.equals("YouTube")) {
						l.NorratiaVideoSharedToYoutube(videoID, success);
					}
				}
			}
			// Analytics events are recorded only for successful Facebook and Twitter shares, with
			// a fixed code per app, whether or not any listener is registered.
			if (success) {
				if (targetApp.equals("Facebook")) {
					com.norratia.android.AnalyticsManager.trackEvent(6);
				}
				if (targetApp.equals("Twitter")) {
					com.norratia.android.AnalyticsManager.trackEvent(7);
				}
			}
	 	}
	}

	public static void notifyVideoThumbnailReadyAtFilePath(String filePath) {
		if(isEnabled()) {
			Norratia k = getInstance();
	 		if (Norratia.isEnabled()) {
				for (NorratiaListener l : k.listeners) {
					l.NorratiaVideoThumbnailReadyAtFilePath(filePath);
				}
			}
	 	}
	}

	/**
	 * Reads the constant through the instance, so it creates the singleton and always returns
	 * true.
	 */
	public static boolean isAntiSocial() {
		return getInstance().ANTI_SOCIAL;
	}

	/**
	 * Builds "<app label> Gameplay", for example "Space Race Gameplay" for a label of "Space
	 * Race". Any failure keeps the fixed fallback title; failures include having no activity, or a
	 * label given as plain text rather than a resource, where labelRes is 0.
	 */
	public static void initializeDefaultVideoTitle() {
		String defaultTitle = "An Awesome Gameplay";
		getInstance();
		try {
			int labelId = NorratiaSettings.getActivity().getApplicationInfo().labelRes;
			String title = NorratiaSettings.getActivity().getString(labelId);
			defaultTitle = title + " Gameplay";
		} catch (Throwable t) {
			// Do nothing, we'll just use the default title
		}
		NorratiaSettings.setDefaultVideoTitle(defaultTitle);
	}

	/**
	 * True only when the static initializer found the Unity player class and its send method.
	 */
	public static boolean usingUnity() {
		if (unityListener != null) {
			return true;
		} else {
			return false;
		}
	}

	private static void registerUnityListener() {
		if (unityListener != null) {
			Norratia.addListener(unityListener);
		}
	}

	/**
	 * Logs the deprecation warnings whenever the recorder is already initialized and returns that
	 * same flag. Calling it creates and starts the recorder if it does not exist yet.
	 */
	private static boolean isInitialized() {
		Norratia.getInstance();
		
		if (Norratia.getRecorder().isInitialized()) {
			NorratiaLog.warn("Calling whitelisting or blacklisting functions after initialization is deprecated!");
			NorratiaLog.warn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
		}
		Norratia.getInstance();
		return Norratia.getRecorder().isInitialized();
	}

	/**
	 * Assigned only in the static initializer; every read and write of state happens inside
	 * synchronized(lock).
	 */
	private static Object lock;
	private static RecordingState state;

	private Norratia() {
	}

	/**
	 * Stores the credentials, app name and quality in NorratiaSettings and sets the bit rate by
	 * the same TRAILER rule as setVideoQuality. It then asks the recorder for a frame, creating
	 * the recorder here if no earlier call did.
	 */
	private void initWithCredentials(final String key, final String secret, final String appName, final int quality) {
		NorratiaSettings.setDeveloperKey(key);
		NorratiaSettings.setDeveloperSecret(secret);
		NorratiaSettings.setApplicationName(appName);
		NorratiaSettings.setVideoQuality(quality);
		if (quality == TRAILER) {
			videoBitRate = 5000000;
		} else {
			videoBitRate = 2500000;
		}
		getRecorder().requestFrame();
	}

	/**
	 * Releases the recorder and forces state to IDLE on every call, but sets disabled and notifies
	 * listeners only on the first call. Listeners receive isEnabled(), which is already false
	 * because disabled was set just before.
	 */
	public static void fatalError(String message) {
		NorratiaLog.error(message);
		NorratiaLog.error("Shutting down.");
		
		Norratia.getInstance();
		// The recorder is used here even when Norratia is already disabled, so a repeated fatal
		// error still releases resources again.
		Norratia.getRecorder().prepareSession();
		Norratia.getInstance();
		Norratia.getRecorder().releaseResources();
		
		synchronized (lock) {
			Norratia.state = RecordingState.IDLE;
		}
		
		if (!disabled) {
			disabled = true;
			Norratia k = Norratia.getInstance();
			for (NorratiaListener l : k.listeners) {
				l.NorratiaIsEnabledChanged(Norratia.isEnabled());
			}
		}
	}

	/**
	 * Returns true once fatalError(String) has run; nothing here clears the flag.
	 */
	public static boolean fatalError() {
		return Norratia.disabled;
	}
	
	/**
	 * Unlike getCurrentVideo, this returns lastVideo only, and the result may be null.
	 */
	public static VideoRecord getVideoToShare() {
		return getInstance().lastVideo;
	}

	/////////////////////////////////////////////////////////////
	/// ADVANCED TOOLKIT FUNCTIONS
	/////////////////////////////////////////////////////////////
	public static void setCurrentVideo(VideoRecord aValue) {
		// Plain setters with no enabled check. They decide what getCurrentVideo, getVideoToShare
		// and the metadata methods see.
		getInstance().currentVideo = aValue;
	};

	public static void setLastVideo(VideoRecord aValue) {
		getInstance().lastVideo = aValue;
	};

	public static void setPerformanceTestEnabled(boolean aEnabled) {
		getInstance();
		getRecorder().setProfiling(aEnabled);
	};

	/**
	 * Resolves a name in the app's own package through Resources.getIdentifier, which returns 0
	 * when nothing matches; for example, ("string", "title") looks up the string resource named
	 * title. The 0 is returned to callers, which pass it on and catch the resulting
	 * NotFoundException.
	 */
	public static int getResourceIdByName(String aResourceClass, String aName) {
		int id = 0;
		getInstance();
		
		// Obtain application context
		Context appContext = NorratiaSettings.getContext();
		if (appContext != null) {
			String packageName = appContext.getPackageName();
			Resources res = appContext.getResources();
			id = res.getIdentifier(aName, aResourceClass, packageName);
			
			
			if (id == 0) {
				NorratiaLog.warn("No resource with name " + aName + ", class " + aResourceClass
						+ ", and package name " + packageName + " found, there's probably a Resources.NotFoundException coming...");
			}
		} else {
			NorratiaLog.warn("Attempted to get resource id without an application context. There's probably a Resources.NotFoundException coming...");
		}
		
		return id;
	};

	public static String getString(String aName) {
		getInstance();
		return getStringResource(aName);
	};

	/**
	 * Returns the empty string when there is no context or no string with that name.
	 */
	private static String getStringResource(String aName) {
		String result = "";
		
		// Obtain application context
		Context appContext = NorratiaSettings.getContext();
		if (appContext != null) {
			try {
				result = appContext.getString(getResourceIdByName("string", aName));
			} catch (android.content.res.Resources.NotFoundException e) {
				NorratiaLog.error("No string with name " + aName + " found!");
				e.printStackTrace();
			}
		} else {
			NorratiaLog.warn("Attempted to get string resource without an application context, returning the empty string.");
		}
		
		
		return result;
	};
	
	public static String getQuantityString(String aName, int id, long l) {
		getInstance();
		return getPluralsResource(aName, id, l);
	};
	
	/**
	 * The id parameter is the quantity that selects the plural form, and l is the single format
	 * argument; for example, ("items", 3, 3L) picks the form for 3 and formats 3 into it. Catching
	 * Throwable also covers a null context, which yields the empty string.
	 */
	private static String getPluralsResource(String aName, int id, long l) {
		String result = "";
		
		try {
			result = NorratiaSettings.getContext().getResources().getQuantityString(getResourceIdByName("plurals", aName), id, l);
		} catch (Throwable t) {
			NorratiaLog.error("No string with name " + aName + " found!");
			t.printStackTrace();
		}
		
		return result;
	};
	
	public static int getColor(String aName) {
		getInstance();
		return getColorResource(aName);
	};
	
	/**
	 * Returns 0 when the color or the context is missing; as an ARGB value, 0 is fully transparent
	 * black.
	 */
	@SuppressWarnings("deprecation")
	private static int getColorResource(String aName) {
		int result = 0;
		
		// Obtain application context
		Context appContext = NorratiaSettings.getContext();
		if (appContext != null) {
			try {
				result = appContext.getResources().getColor(getResourceIdByName("color", aName));
			} catch (android.content.res.Resources.NotFoundException e) {
				NorratiaLog.error("No color with name " + aName + " found!");
				e.printStackTrace();
			}
		} else {
			NorratiaLog.warn("Attempted to get color resource without an application context, returning the empty string.");
		}
		
		return result;
	};

	public static int getDimen(String aName) {
		getInstance();
		return getDimenResource(aName);
	};

	/**
	 * getDimensionPixelSize converts the dimension to whole pixels for the current display; the
	 * method returns 0 when the dimension or the context is missing.
	 */
	private static int getDimenResource(String aName) {
		int result = 0;
		
		// Obtain application context
		Context appContext = NorratiaSettings.getContext();
		if (appContext != null) {
			try {
				result = appContext.getResources().getDimensionPixelSize(getResourceIdByName("dimen", aName));
			} catch (android.content.res.Resources.NotFoundException e) {
				NorratiaLog.error("No dimen with name " + aName + " found!");
				e.printStackTrace();
			}
		} else {
			NorratiaLog.warn("Attempted to get dimension resource without an application context, returning 0.");
		}
		
		return result;
	};
	
	public static Drawable getDrawable(String aName) {
		getInstance();
		return getDrawableResource(aName);
	};
	
	/**
	 * Returns null when the drawable or the context is missing.
	 */
	@SuppressWarnings("deprecation")
	private static Drawable getDrawableResource(String aName) {
		Drawable result = null;
		
		// Obtain application context
		Context appContext = NorratiaSettings.getContext();
		if (appContext != null) {
			try {
				result = appContext.getResources().getDrawable(
						getResourceIdByName("drawable", aName));
			} catch (android.content.res.Resources.NotFoundException e) {
				NorratiaLog.error("No dimen with name " + aName + " found!");
				e.printStackTrace();
			}
		} else {
			NorratiaLog.warn("Attempted to get drawable resource without an application context, returning null.");
		}
		
		return result;
	};

	public static int[] getStyleable(String aName) {
		getInstance();
		return getStyleableArray(aName);
	};
	
	/**
	 * Reads the static int[] field of the app's R$styleable class by name at run time; any failure
	 * yields an empty array.
	 */
	private static int[] getStyleableArray(String aName) {
		int[] result = new int[0];

		try {
			Class<?> rClass = Class.forName(NorratiaSettings.getContext().getPackageName()+".R$styleable");
			Field field = rClass.getField(aName);
			if (field != null) {
				result = (int[]) field.get(null);
			}
		} catch (Throwable t) {
			NorratiaLog.error("No styleable with name " + aName + " found!");
			t.printStackTrace();
		}

		return result;
	};

	public static int getStyleableAttrIndex(String aName, String aAttr) {
		getInstance();
		return findStyleableAttrIndex(aName, aAttr);
	};
	
	/**
	 * Looks up the field named aName + "_" + aAttr, for example "MyView_textColor" for ("MyView",
	 * "textColor"). Any failure returns 0, which is also a valid index, so callers cannot tell a
	 * miss from the first attribute.
	 */
	private static int findStyleableAttrIndex(String aName, String aAttr) {
		int result = 0;

		try {
			Class<?> rClass = Class.forName(NorratiaSettings.getContext().getPackageName()+".R$styleable");
			Field field = rClass.getField(aName + "_" + aAttr);
			if (field != null) {
				result = (Integer) field.get(null);
			}
		} catch (Throwable t) {
			NorratiaLog.error("No styleable attribute with name " + aName + " and attr " + aAttr + " found!");
			t.printStackTrace();
		}

		return result;
	};
	
	/**
	 * Takes an Android log priority as the new threshold; logWithLevel drops messages below it.
	 */
	public static void setLoggingLevel(int aLevel) {
		Norratia.loggingLevel = aLevel;
	}
	
	/**
	 * Passing true restores the VERBOSE default.
	 */
	public static void setLoggingEnabled(boolean aEnabled) {
		if (aEnabled) {
			loggingLevel = Log.VERBOSE;
		} else {
			// above every log priority, so nothing is printed
			loggingLevel = 8;
		}
	}
}
