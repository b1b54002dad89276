package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.norratia.android.core.RecordingWorkerThread;
import com.norratia.android.core.Video;
import com.norratia.android.devicewhitelist.WhitelistManager;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.server.background.SingleMessageSender;
import com.norratia.android.server.model.data.TestConfigInfo;
import com.norratia.oauth.providers.FacebookCredentials;
import com.norratia.oauth.providers.NicoNicoOAuth;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.NorratiaUtils;

import org.json.JSONException;

/**
 * This is the primary class of the Norratia SDK. It is a singleton class, but
 * you should call its static methods.
 */
public class Norratia {
  public static final String version_ = "1.6.5";
  /**
   * Always true, and it is what isAntiSocial() returns.
   */
  public static final boolean ANTI_SOCIAL = true;

  /** Reference to the singleton instance of this class. */
  private static Norratia instance = null;

  /** Reference to the thread that is responsible for most behaviors of Norratia. */
  private static RecordingWorkerThread core = null;

  /** Base URL of the Norratia website. */
  public final static String norratiaBaseUrl = "https://www.norratia.com/";

  /** Used to synchronize recording state changes. */
  private static Object lock = new Object();

  /** Whether Norratia has encountered an unrecoverable error and will not attempt to perform any
      recording-related functions. */
  private static volatile boolean disabled = false;

  // /////////////////////////////////////////////////////////////////////////
  // Unity
  // /////////////////////////////////////////////////////////////////////////

  /**
   * If this equals anything but null, then we are running in Unity. The
   * unityMessenger is created with a reflected wrapper around
   * UnityPlayer.UnitySendMessage(). See
   * com.norratia.android.UnityListener.java.
   */
  private static UnityListener unityMessenger = null;

  // ////////////////////////////////////////////////////////////////////////
  // Recording state machine.
  // ////////////////////////////////////////////////////////////////////////

  /** Current state of recording. */
  private static RecordingState state = RecordingState.IDLE;

  /**
   * Different types of video that can be recorded with Norratia.
   */
  public static final int STANDARD = 0;
  public static final int TRAILER = 1;

  /**
   * A HashSet ignores duplicate registration of the same listener, so each listener receives every
   * event once.
   */
  private HashSet<NorratiaListener> listeners = new HashSet<NorratiaListener>();
  private AuthCenter authCenter;

  /*
   * The video currently being recorded.
   */
  private Video currentVideo;

  /*
   * The last recorded video, returned by getVideoToShare().
   */
  private Video videoToShare;

  /**
   * Video bitrate and frame interval settings.
   */
  private int videoBitRate = 2500000;
  private int videoFrameInterval = 1;

  /**
   * Private so that the only instance comes from getInstance().
   */
  private Norratia() {
  }

  /**
   * Forces Norratia to attempt to read the contents of the framebuffer and
   * return it as a Bitmap.
   * 
   * @return the Bitmap.
   */
  public static Bitmap getScreenshot() {
    getInstance();
    return getCore().getScreenshot();
  }

  /**
   * Deprecated; use whitelistAll() instead.
   */
  public static void whitelistAllBoards() {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("whitelistAllBoards() is deprecated. Use whitelistAll() instead.");
    WhitelistManager.allowAll();
  }

  /**
   * Deprecated; use blacklistAll() instead.
   */
  public static void blacklistAllBoards() {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("blacklistAllBoards() is deprecated.  Use blacklistAll() instead.");
    WhitelistManager.blacklistAll();
  }

  public static void whitelistAll() {
    if (checkWhitelistAllowed()) {
      return;
    }
    WhitelistManager.allowAll();
  }

  public static void blacklistAll() {
    if (checkWhitelistAllowed()) {
      return;
    }
    WhitelistManager.blacklistAll();
  }

  /**
   * Whitelists a single board.
   * @param deviceBoard
   *          Should be Android.os.Build.BOARD, the name of the embedded system
   *          board.
   */
  public static void whitelistBoard(String deviceBoard) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Whitelisting " + deviceBoard);
    WhitelistManager.whitelistBoard(deviceBoard);
  }

  public static void blacklistBoard(String deviceBoard) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Blacklisting " + deviceBoard);
    WhitelistManager.blacklistBoard(deviceBoard);
  }

  /**
   * Whitelists a single device.
   * @param deviceBuildName
   *          Should be Android.os.Build.DEVICE, the name of the embedded
   *          system.
   */
  public static void whitelistDevice(String deviceBuildName) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Whitelisting " + deviceBuildName);
    WhitelistManager.whitelistDevice(deviceBuildName);
  }

  public static void blacklistDevice(String deviceBuildName) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Blacklisting " + deviceBuildName);
    WhitelistManager.blacklistDevice(deviceBuildName);
  }

  public static void whitelistBoard(String deviceBoard, int sdkVersion) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Whitelisting " + deviceBoard + " for sdk version " + sdkVersion);
    WhitelistManager.whitelistBoardVersion(deviceBoard, sdkVersion);
  }

  public static void blacklistBoard(String deviceBoard, int sdkVersion) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Blacklisting " + deviceBoard + " for sdk version " + sdkVersion);
    WhitelistManager.blacklistBoardVersion(deviceBoard, sdkVersion);
  }

  public static void whitelistDevice(String deviceBuildName, int sdkVersion) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Whitelisting " + deviceBuildName + " for sdk version " + sdkVersion);
    WhitelistManager.whitelistDeviceVersion(deviceBuildName, sdkVersion);
  }

  public static void blacklistDevice(String deviceBuildName, int sdkVersion) {
    if (checkWhitelistAllowed()) {
      return;
    }
    Logger.verbose("Blacklisting " + deviceBuildName + " for sdk version " + sdkVersion);
    WhitelistManager.blacklistDeviceVersion(deviceBuildName, sdkVersion);
  }

  public static String getBoard() {
    return Build.BOARD.toLowerCase(Locale.ENGLISH);
  }

  public static String getDevice() {
    return Build.DEVICE.toLowerCase(Locale.ENGLISH);
  }

  /**
   * @return A string code for what caused Norratia to be disabled.
   */
  public static String getDisabledReason() {
    return DeviceCodecSupport.getInstance().getDisabledReason();
  }

  /**
   * @return Whether this device is whitelisted.
   */
  public static boolean isWhitelisted(String deviceBoard) {
    Logger.warn("isWhitelisted(String) is deprecated.  Use isWhitelisted() with no arguments instead.");
    return WhitelistManager.isWhitelisted();
  }

  public static boolean isWhitelisted() {
    return WhitelistManager.isWhitelisted();
  }

  /**
   * Deprecated; only logs warnings.
   */
  public static void doneChangingWhitelist() {
    Logger.warn("doneChangingWhitelist() is deprecated.");
    Logger.warn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
  }

  /**
   * Lazy creation without synchronization. Two threads calling this for the first time at once
   * could each construct an instance.
   */
  private static Norratia getInstance() {
    if (instance == null) {
      instance = new Norratia();
    }
    return instance;
  }

  /**
   * Creates and starts the worker thread on first use. Any static method that reaches here spawns
   * the thread, even getters such as checkWhitelistAllowed.
   */
  private static RecordingWorkerThread getCore() {
    if (core == null) {
      core = new RecordingWorkerThread();
      core.start();
    }
    return core;
  }

  /**
   * Logs device and system information.
   */
  static {
    Logger.verbose("Device = " + getDevice());
    Logger.verbose("Board = " + getBoard());
    Logger.verbose("Model = " + Build.MODEL);
    Logger.verbose("Android SDK = " + Build.VERSION.SDK_INT);
  }

  /** Whether the draw-before-initialization warning has been logged. */
  static private boolean drawWarned = false;

  /**
   * Checks for Unity. If UnityPlayer.UnitySendMessage() can be found, a
   * UnityListener is registered as a listener.
   */
  static {
    // Unity is detected by reflection. If either the class or the method is missing, there is no
    // Unity listener and no other error.
    try {
      Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
      Method unitySendMessage = unityPlayer.getMethod("UnitySendMessage", new Class[] {
          String.class, String.class, String.class });
      unityMessenger = new UnityListener(unityPlayer, unitySendMessage);
      registerUnityListener();
    } catch (ClassNotFoundException e1) {
      unityMessenger = null;
    } catch (NoSuchMethodException e2) {
      unityMessenger = null;
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////////
  // External API
  // ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the Activity Norratia works with and initializes the core.
   * 
   * @param activity
   *          The Activity that will be resumed when the user finishes using
   *          this UI view.
   */
  public static void initActivity(Activity activity) {
    Logger.verbose("initActivity called.");
    if (activity == null) {
      Logger.verbose("With null as argument.");
    }

    getInstance();
    NorratiaSettings.setActivity(activity);

    // Every call sends a fresh init message to the core. A null activity is logged but still
    // passed to the settings.
    getCore().startAudioRecording();
  }

  /**
   * Required to set the developer key and secret for Norratia to function.
   * 
   * @param key
   *          The developer key, provided by Norratia.
   * @param secret
   *          The developer secret, provided by Norratia.
   * @param appName
   *          The name of the application.
   */
  public static void initKeyAndSecret(String key, String secret, String appName) {
    Logger.verbose("Version = " + version());
    Logger.verbose("initKeyAndSecret called.");
    Logger.verbose("key = " + key);
    Logger.verbose("appName = " + appName);

    getInstance().configure(key, secret, appName, NorratiaSettings.getVideoQuality());
  }
  
  /**
   * Required to set the developer key and secret for Norratia to function.
   * 
   * @param key
   *          The developer key, provided by Norratia.
   * @param secret
   *          The developer secret, provided by Norratia.
   * @param appName
   *          The name of the application.
   * @param quality
   *          The video quality.
   */
  public static void initKeyAndSecret(String key, String secret, String appName, int quality) {
    Logger.verbose("Version = " + version());
    Logger.verbose("initKeyAndSecret called with quality.");
    Logger.verbose("key = " + key);
    Logger.verbose("appName = " + appName);
    Logger.verbose("quality = " + quality);

    getInstance().configure(key, secret, appName, quality);
  }

  /**
   * Set the developer credentials required for Facebook to function.
   * 
   * @param facebookDeveloperKey
   * @param facebookDeveloperSecret
   */
  public static void setFacebookDeveloperCredentials(String facebookDeveloperKey, String facebookDeveloperSecret) {
    getInstance();
    FacebookCredentials.key = facebookDeveloperKey;
    FacebookCredentials.secret = facebookDeveloperSecret;
  }

  /**
   * Sets the video quality.
   * 
   * @param quality
   *          The video quality; 1 selects the higher bitrate.
   */
  public static void setVideoQuality(int quality) {
    getInstance();
    NorratiaSettings.setVideoQuality(quality);
    // Quality 1 selects 5,000,000 bps. Every other value, including negative numbers, falls back
    // to 2,500,000. configure applies the same mapping.
    if (quality == 1) {
      getInstance().videoBitRate = 5000000;
    } else {
      getInstance().videoBitRate = 2500000;
    }

  }

  /**
   * Asks the core to save the recording state and waits up to one second for it.
   */
  public static void saveState() {
    if (isEnabled()) {
      final CountDownLatch countDownLatch = new CountDownLatch(1);
      getInstance();
      getCore().receiveScreenshot(countDownLatch);
      try {
        // This waits at most one second. On a timeout or an interrupt the method returns without
        // knowing whether the state was saved. The interrupt flag is not restored.
        countDownLatch.await(1000, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Asks the core to restore any saved state.
   */
  public static void restoreState() {
    if (isEnabled()) {
      getInstance();
      getCore().resetWatermark();
    }
  }

  /**
   * Starts recording if Norratia is enabled and idle.
   */
  public static void startRecording() {
    if (isEnabled()) {
      synchronized (lock) {
        // Recording can start only from IDLE. A view that is up, or a recording that is active or
        // paused, blocks it. The transition happens under lock so concurrent callers cannot both
        // start recording.
        if (state.equals(RecordingState.IDLE)) {
          if (DeviceCodecSupport.getInstance().isTestMode()) {
            TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
            // In test mode each accepted start increments a persisted counter. The config is
            // loaded and saved on every call.
            testConfig.recordingStarted++;
            NorratiaUtils.saveTestConfig(testConfig);
          }
          Logger.verbose("startRecording sent.");
          getInstance();
          getCore().requestStart();
          state = RecordingState.RECORDING;
        } else {
          Logger.verbose("startRecording called with state:" + state);
        }
      }
    } else {
      Logger.verbose("startRecording called with Norratia disabled.");
    }
  }

  /**
   * Finishes the recording of the current video. Norratia.isRecording() will
   * return false after this is called.
   */
  public static void stopRecording() {
    if (isEnabled()) {
      synchronized (lock) {
        // Both RECORDING and PAUSED can stop, and both return to IDLE immediately after the
        // message is queued.
        if (state.equals(RecordingState.RECORDING) || state.equals(RecordingState.PAUSED)) {
          Logger.verbose("sending stopRecording.");

          getInstance().getCore().notifyViewDidAppear();

          state = RecordingState.IDLE;
        } else {
          Logger.verbose("stopRecording called with state:" + state);
        }
      }
    } else {
      Logger.verbose("stopRecording called with Norratia disabled.");
    }
  }

  /**
   * Pauses the current recording. If no recording is taking place, this only
   * logs the current state.
   */
  public static void pauseRecording() {
    if (isEnabled()) {
      synchronized (lock) {
        // Only an active recording can be paused. Any other state is only logged.
        if (state.equals(RecordingState.RECORDING)) {
          getInstance().getCore().requestPause();
          state = RecordingState.PAUSED;
        } else {
          Logger.verbose("pauseRecording called with state:" + state);
        }
      }
    }
  }

  /**
   * Resumes a paused recording.
   */
  public static void resumeRecording() {
    if (isEnabled()) {
      synchronized (lock) {
        if (state.equals(RecordingState.PAUSED)) {
          getInstance().getCore().requestResume();
          state = RecordingState.RECORDING;
        } else {
          Logger.verbose("resumeRecording called with state:" + state);
        }
      }
    }
  }

  private static void resetState() {
    synchronized (lock) {
      state = RecordingState.IDLE;
    }

  }

  /**
   * Describes whether Norratia will function at the moment.
   * 
   * @return See Norratia.fatalError().
   */
  public static boolean isEnabled() {
    // Once fatalError has set disabled, this stays false for the life of the process. Nothing here
    // clears the flag.
    if (disabled) {
      return false;
    }

    return DeviceCodecSupport.getInstance().isEnabled();
  }

  /**
   * Shows the Norratia view. If Norratia is disabled or not idle, listeners are
   * notified that the view did not appear.
   */
  public static void showView() {
    if (isEnabled()) {
      synchronized (lock) {
        if (state.equals(RecordingState.IDLE)) {
          getInstance();
          getCore().sendSurfaceDestroyed();
          // VIEW_UP blocks start, pause, resume and stop until resetState runs, which
          // notifyViewDidDisappear and a forced notifyViewDidNotAppear do.
          state = RecordingState.VIEW_UP;
        } else {
          Logger.verbose("showView called with state:" + state);
          // A non-idle state reports the view did not appear without resetting state, so an active
          // recording keeps its state.
          notifyViewDidNotAppear(false);
        }
      }
    } else {
      // When disabled, the state is reset as well as reported.
      notifyViewDidNotAppear(true);
    }
  }

  /*
   * Shows the watch view, or notifies listeners that the view did not appear.
   */
  public static void showWatchView() {
    // This is gated on watch availability rather than isEnabled, so it can run while recording is
    // disabled.
    if (DeviceCodecSupport.getInstance().isWatchAvailable()) {
      synchronized (lock) {
        if (state.equals(RecordingState.IDLE)) {
          getInstance();
          getCore().sendSurfacePause();
          state = RecordingState.VIEW_UP;
        } else {
          Logger.verbose("showWatchView called with state:" + state);
          notifyViewDidNotAppear(false);
        }
      }
    } else {
      // Listener notification is still skipped inside notifyViewDidNotAppear if Norratia is
      // disabled, but the state reset happens regardless.
      notifyViewDidNotAppear(true);
    }
  }

  /**
   * @return true if Norratia is currently recording, otherwise false.
   */
  public static boolean isRecording() {
    if (isEnabled()) {
      synchronized (lock) {
        return state.equals(RecordingState.RECORDING);
      }
    }
    return false;
  }

  /**
   * @return true if recording is paused, false if not.
   */
  public static boolean isPaused() {
    if (isEnabled()) {
      synchronized (lock) {
        return state.equals(RecordingState.PAUSED);
      }
    }
    return false;
  }

  /**
   * Sets if the voice overlay should be shown.
   */
  public static void setVoiceOverlayEnabled(boolean enabled) {
    NorratiaSettings.setVoiceOverlayEnabled(enabled);
  }

  /**
   * Sets whether voice recording is activated.
   */
  public static void setVoiceOverlayActivated(boolean activated) {
    NorratiaSettings.setVoiceRecordingOn(activated);
  }

  public static void setVideoIncompleteWarningEnabled(boolean enabled) {
    NorratiaSettings.setVideoIncompleteWarningOn(enabled);
  }

  /**
   * Will attempt to delete all OpenGL framebuffers for the current context.
   */
  public static void deleteFramebuffers() {
    if (isEnabled()) {
      getInstance();
      getCore().deleteFramebuffers();
    }
  }

  /**
   * Sets compatibility mode.
   */
  public static void enterCompatibilityMode() {
    getInstance();
    getCore().setCompatibilityMode();
  }

  public static void beginDraw() {
    // The outer check already requires the core to be initialized, so the inner not-initialized
    // branch and its warning are never reached. Calling getCore() here also creates and starts the
    // worker thread if it does not exist yet.
    if (isEnabled() && getCore().isInitialized()) {
      if (!getInstance().getCore().isInitialized()) {
        if (!drawWarned) {
          Logger.warn("beginDraw() called before initialization finished!");
          drawWarned = true;
        }
        return;
      }
      // Every frame drawn through beginDraw switches the core to compatibility mode before the
      // frame is handed over.
      getCore().setCompatibilityMode();
      beginDrawInternal();
    }
  }

  public static void endDraw() {
    // As in beginDraw, the outer condition requires initialization, so the warning branch below
    // never runs.
    if (isEnabled() && getCore().isInitialized()) {
      if (!getInstance().getCore().isInitialized() && !drawWarned) {
        if (!drawWarned) {
          Logger.warn("endDraw() called before initialization finished!");
          drawWarned = true;
        }
        return;
      }
      endDrawInternal();
    }
  }

  /** Whether a frame is between beginDraw and endDraw. */
  static private boolean drawing = false;

  /*
   * Marks the start of a frame and passes it to the core. Logs an error if
   * beginDraw is called twice in a row.
   */
  private static void beginDrawInternal() {
    if (!isEnabled()) {
      return;
    }
    // A second beginDraw without a matching endDraw is logged and dropped, so processFrame runs at
    // most once per begin/end pair.
    if (drawing) {
      Logger.error("beginDraw called twice in a row.");
      return;
    }
    drawing = true;
    getInstance().getCore().processFrame();
  }

  /*
   * Marks the end of a frame and tells the core to sync it.
   */
  private static void endDrawInternal() {
    // An endDraw without a preceding beginDraw does nothing, so syncGpuFrame follows only a
    // processFrame.
    if (!drawing) {
      return;
    }
    drawing = false;
    getInstance().getCore().syncGpuFrame();
  }

  /**
   * Removes @listener from the list of objects that will be alerted when UI
   * events happen.
   * 
   * @param listener
   *          The NorratiaListener that you no longer want to receive events.
   * @return Whether the removal was successful.
   */
  public static boolean removeListener(NorratiaListener listener) {
    return getInstance().listeners.remove(listener);
  }

  /**
   * @return The AuthCenter. The share and settings screens use it whether or not watch is
   *         available, so it is always created.
   */
  public static AuthCenter getAuthCenter() {
      // The AuthCenter is created lazily once and reused, and it keeps the activity that was
      // current at creation time.
      if (getInstance().authCenter == null)
        getInstance().authCenter = new AuthCenter(NorratiaSettings.getCurrentActivity());
      return getInstance().authCenter;
  }

  // Sets the framebuffer the app renders to.
  public static boolean setAppRenderingFramebuffer(int fbID) {
    getInstance();
    // Framebuffer changes are refused while recording or before the core initializes, and the
    // caller sees false.
    if (isEnabled() && getCore().isInitialized() && !isRecording()) {
      getCore().setRenderingFramebuffer(fbID);
      return true;
    } else
      return false;
  }

  // Uses the currently bound framebuffer as the app's rendering framebuffer.
  public static boolean setCurrentlyBoundFramebufferToBeAppRenderingFramebuffer() {
    getInstance();
    if (isEnabled() && getCore().isInitialized() && !isRecording()) {
      getCore().setCurrentFramebufferAsRenderingFramebuffer();
      return true;
    }
    return false;
  }

  /**
   * Sets the string that will be prepopulated as the title of any video shared
   * after this call.
   * 
   * @param title
   *          The default video title.
   */
  public static void setDefaultVideoTitle(String title) {
    NorratiaSettings.setDefaultVideoTitle(title);
  }

  /**
   * Sets the string that will be prepopulated as the description of any video
   * shared to YouTube after this call.
   * 
   * @param description
   *          The default YouTube description.
   */
  public static void setDefaultYoutubeDescription(String description) {
    NorratiaSettings.setDefaultYoutubeDescription(description);
  }

  /**
   * Sets the string that will be prepopulated as the description of any video
   * shared to niconico after this call.
   * 
   * @param description
   *          The default niconico description.
   */
  public static void setDefaultNicoNicoDescription(String description) {
    NorratiaSettings.setDefaultNiconicoDescription(description);
  }

  public static void setDefaultKakaoTalkText(String text) {
    NorratiaSettings.setDefaultKakaotalkText(text);
  }

  /**
   * Sets the keywords that will be prepopulated for any video shared to
   * YouTube after this call.
   * 
   * @param keywords
   *          The default YouTube keywords.
   */
  public static void setDefaultYoutubeKeywords(String keywords) {
    NorratiaSettings.setDefaultYoutubeKeywords(keywords);
  }

  /**
   * Set the developer credentials required for connecting to niconico.
   * 
   * @param sharedToken
   * @param sharedSecret
   */
  public static void setNicoNicoDeveloperCredentials(String sharedToken, String sharedSecret) {
    NicoNicoOAuth.sharedToken = sharedToken;
    NicoNicoOAuth.sharedSecret = sharedSecret;
  }

  /**
   * Sets the string that will be prepopulated as the text of any video shared
   * to Facebook after this call.
   * 
   * @param description
   *          The default Facebook post text.
   */
  public static void setDefaultFacebookDescription(String description) {
    NorratiaSettings.setDefaultFacebookDescription(description);
  }

  /**
   * Sets the application link.
   * 
   * @param link - the application link
   */
  public static void setApplicationLink(String link) {
    NorratiaSettings.setApplicationLink(link);
  }

  /**
   * Sets the string that will be prepopulated as the text of any video shared
   * to Twitter after this call.
   * 
   * @param text
   *          The default tweet text.
   */
  public static void setDefaultTweet(String text) {
    NorratiaSettings.setDefaultTweet(text);
  }

  /**
   * Sets the string that will be prepopulated as the description of any video
   * shared to Twitter after this call.
   * 
   * @param text
   *          The default Twitter description.
   */
  public static void setDefaultTwitterDescription(String text) {
    NorratiaSettings.setDefaultTwitterDescription(text);
  }

  /**
   * Sets the string that will be prepopulated as the body text of any video
   * shared via email.
   * 
   * @param body
   *          The default email body text.
   */
  public static void setDefaultEmailBody(String body) {
    NorratiaSettings.setDefaultEmailBody(body);
  }

  /**
   * Sets the string that will be prepopulated as the subject of any video
   * shared via email.
   * 
   * @param subject
   *          The default email subject.
   */
  public static void setDefaultEmailSubject(String subject) {
    NorratiaSettings.setDefaultEmailSubject(subject);
  }

  /**
   * Allows the developer to configure the social media targets that will be
   * offered to the user. Each target must be unique, except ShareTarget.BLANK.
   * The array must have 4 items though not all of them have to contain actual
   * targets.
   * 
   * @param targets
   *          an integer array of sharing targets
   * 
   */
  public static void setShareTargets(int[] targets) {
    boolean valid = true;
    // Validation requires exactly four entries. Each entry must be one of the ShareTarget
    // constants, and no non-BLANK target may repeat. BLANK may appear any number of times. For
    // example, {FACEBOOK, BLANK, BLANK, EMAIL} is accepted, while {TWITTER, TWITTER, BLANK, BLANK}
    // or a three-element array is rejected. A null array throws a NullPointerException.
    if (targets.length != 4) {
      valid = false;
    }
    // The loop reads index 3 at most, which is safe because valid is already false unless the
    // length is exactly 4.
    for (int i = 0; i < 4 && valid; i++) {
      valid = valid && (targets[i] == ShareTarget.BLANK || targets[i] == ShareTarget.FACEBOOK
          || targets[i] == ShareTarget.TWITTER || targets[i] == ShareTarget.YOUTUBE
          || targets[i] == ShareTarget.LINE || targets[i] == ShareTarget.EMAIL
          || targets[i] == ShareTarget.NICONICO || targets[i] == ShareTarget.KAKAOTALK);
      // Each non-BLANK entry is compared only with the later entries, so every pair is checked
      // once.
      for (int j = i + 1; j < 4 && valid && targets[i] != ShareTarget.BLANK; j++) {
        valid = valid && ((targets[i] != targets[j]));
      }
    }

    // All four settings are written only after the whole array passes. An invalid array changes
    // nothing.
    if (valid) {
      NorratiaSettings.setShareTarget1(targets[0]);
      NorratiaSettings.setShareTarget2(targets[1]);
      NorratiaSettings.setShareTarget3(targets[2]);
      NorratiaSettings.setShareTarget4(targets[3]);
      return;
    }
    Logger.warn("Invalid arguments to setShareTargets()!");
    Logger.warn("You must specify exactly four unique share targets!");
  }

  public static void setAutomaticAudioRecording(boolean value) {
    NorratiaSettings.setAutomaticAudioRecordingOn(value);
  }

  public static void setUsingFmod(boolean value, int sampleRate) {
    NorratiaSettings.setUsingFmod(value);
    NorratiaSettings.setFmodSampleRate(sampleRate);
  }

  public static void setDelayAllocation(boolean delay) {
    NorratiaSettings.setDelayFramebufferAllocation(delay);
  }

  public static SharedPreferences getSharedPreferences() {
    if (NorratiaSettings.getAppContext() != null)
      return NorratiaSettings.getAppContext().getSharedPreferences(preferencesName,
          Context.MODE_PRIVATE);
    else
      return null;
  }

  private static String preferencesName = "norratiaPreferences";

  /**
   * The result is always one of the ActivityInfo SCREEN_ORIENTATION constants.
   */
  public static int getActivityOrientation() {
    // Set orientation to landscape by default in case there's an Exception.
    int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    try {
      Activity a = NorratiaSettings.getCurrentActivity();
      activityOrientation = a.getRequestedOrientation();
      if (activityOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          || activityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          || activityOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
          || activityOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
        // The activity requested a fixed orientation, so it is already known.
        return activityOrientation;
      }

      int rotation = a.getWindowManager().getDefaultDisplay().getRotation();
      DisplayMetrics dm = new DisplayMetrics();
      a.getWindowManager().getDefaultDisplay().getMetrics(dm);
      int width = dm.widthPixels;
      int height = dm.heightPixels;
      // With no fixed orientation requested, the orientation is derived from the rotation and the
      // screen shape. A display that is taller than wide at rotation 0 or 180, or wider than tall
      // at 90 or 270, is treated as a natural-portrait device. For example, at rotation 90 with
      // 1920x1080, such a device maps to LANDSCAPE.
      if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
          || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
        switch (rotation) {
        case Surface.ROTATION_0:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        default:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
          break;
        }
      } else {
        // The remaining combinations are treated as a natural-landscape device, so each rotation
        // maps to the orientation a quarter turn away. For example, rotation 0 gives LANDSCAPE and
        // rotation 270 gives PORTRAIT.
        switch (rotation) {
        case Surface.ROTATION_0:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_90:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_180:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        case Surface.ROTATION_270:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        default:
          activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
          break;
        }
      }
    } catch (Throwable t) {
      Logger.verbose("Problem while determining activity orientation. Returning SCREEN_ORIENTATION_LANDSCAPE.");
      t.printStackTrace();
      return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    return activityOrientation;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Watch API
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Deprecated; sets the level and score metadata of the current video.
   * 
   * @param level
   *          A string that is used to specify a descriptor (eg. level_1,
   *          Forest_Temple, etc.).
   * @param score
   *          A number which describes the score a user gets.
   */
  public static void setLevelAndScore(String level, double score) {
    if (Norratia.isEnabled()) {
      Logger.warn("setLevelAndScore() is deprecated. Use setDeveloperMetadata() instead.");
      setDeveloperMetadata(Norratia.MetadataType.LEVEL, "Level", level);
      setDeveloperMetadataWithNumericValue(Norratia.MetadataType.SCORE, "Score", Double.toString(score), score);
    }
  }

  public static Video getCurrentVideo() {
    // The video being recorded takes priority. Otherwise the last recorded video is used, and null
    // is returned if neither is set.
    Video video = null;
    if (getInstance().currentVideo != null) {
      video = getInstance().currentVideo;
    }
    else if (getInstance().videoToShare != null) {
      video = getInstance().videoToShare;
    }
    return video;
  }

  /**
   * The values are not contiguous: 4 is unused. setShareTargets accepts exactly these constants.
   */
  public class ShareTarget {
    public static final int BLANK = -1;
    public static final int FACEBOOK = 0;
    public static final int TWITTER = 1;
    public static final int YOUTUBE = 2;
    public static final int EMAIL = 3;
    public static final int LINE = 5;
    public static final int NICONICO = 6;
    public static final int KAKAOTALK = 7;
  }

  public class MetadataType {
    public final static int LEVEL = 0;
    public final static int SCORE = 1;
    public final static int LIST = 2;
    /**
     * Marks free-form metadata. It is set well apart from the built-in types 0 to 2.
     */
    public final static int OTHER = 1000;
  }

  public static String version() {
    return version_;
  }

  /**
   * Deprecated; sets the level metadata of the current video.
   * 
   * @param level
   *          A string that is used to specify a descriptor (eg. level_1,
   *          Forest_Temple, etc.).
   */
  public static void setLevel(String level) {
    if (Norratia.isEnabled()) {
      Logger.warn("setLevel() is deprecated. Use setDeveloperMetadata() instead.");
      setDeveloperMetadata(Norratia.MetadataType.LEVEL, "Level", level);
    }
  }

  /**
   * Deprecated; sets the score metadata of the current video.
   * 
   * @param score
   *          A number which describes the score a user gets.
   */
  public static void setScore(double score) {
    if (Norratia.isEnabled()) {
      Logger.warn("setScore() is deprecated. Use setDeveloperMetadata() instead.");
      setDeveloperMetadataWithNumericValue(Norratia.MetadataType.SCORE, "Score", Double.toString(score), score);
    }
  }

  /**
   * Deprecated; only logs a warning.
   */
  public static void setVideoMetadata(String metadata) {
    if (Norratia.isEnabled()) {
      Logger.warn("setVideoMetadata() is deprecated. Use setDeveloperMetadata() instead.");
    }
  }
  
  /**
   * 
   * @param metadataType
   *          The specific type of metadata, as defined in the MetadataType class.
   *          There can be multiple metadata items with the same type.
   * @param key
   *          A human-readable name used to describe the metadata
   * @param value
   *          The value of the metadata item, as a string.
   */
  public static void setDeveloperMetadata(int metadataType, String key, String value) {
    if(!isEnabled()) return;
    Video video = getCurrentVideo();
    // Metadata is silently dropped when there is neither a current nor a last video.
    if(video == null) return;
    try {
      video.addMetadata(metadataType, key, value);
    } catch (JSONException e) {
      Logger.error("Couldn't set developer metadata!");
      e.printStackTrace();
    }
  }

  /**
   * Sets developer metadata, with an associated numeric value.
   * @param metadataType
   *          The specific type of metadata, as defined in the MetadataType class.
   *          There can be multiple metadata items with the same type.
   * @param key
   *          A human-readable name used to describe the metadata
   * @param value
   *          The value of the metadata item, as a string.
   * @param numericValue
   *          The numeric value of the metadata item.
   */
  public static void setDeveloperMetadataWithNumericValue(int metadataType, String key, String value, double numericValue) {
    if(!isEnabled()) return;
    Video video = getCurrentVideo();
    if(video == null) return;
    try {
      video.addMetadata(metadataType, key, value, numericValue);
    } catch (JSONException e) {
      Logger.error("Couldn't set developer metadata!");
      e.printStackTrace();
    }
  }
  
  public static void setDeveloperMetadataWithNumericValue(int metadataType, String key, String value, float numericValue) {
    if(!isEnabled()) return;
    Video video = getCurrentVideo();
    if(video == null) return;
    try {
      // The float is widened to double, so it can show binary noise. For example, 0.1f becomes
      // about 0.10000000149.
      video.addMetadata(metadataType, key, value, (double)numericValue);
    } catch (JSONException e) {
      Logger.error("Couldn't set developer metadata!");
      e.printStackTrace();
    }
  }
  
  public static void setDeveloperMetadataWithNumericValue(int metadataType, String key, String value, int numericValue) {
    if(!isEnabled()) return;
    Video video = getCurrentVideo();
    if(video == null) return;
    try {
      video.addMetadata(metadataType, key, value, (double)numericValue);
    } catch (JSONException e) {
      Logger.error("Couldn't set developer metadata!");
      e.printStackTrace();
    }
  }
  
  /**
   * Use a foreground service to perform video uploads.
   * @param useForegroundService Whether to use a foreground service.
   */
  public static void setForegroundUploadService(boolean useForegroundService) {
    NorratiaSettings.setDoForegroundUploadService(useForegroundService);
  }

  /**
   * @return The video bitrate.
   */
  public static int getVideoBitRate() {
    return getInstance().videoBitRate;
  }

  /**
   * Sets the frame rate videos are recorded at.
   * 
   * @param fps
   */
  public static void setVideoFPS(int fps) {
    NorratiaSettings.setVideoFps(fps);
  }

  /**
   * @return The video frame interval.
   */
  public static int getVideoFrameInterval() {
    return getInstance().videoFrameInterval;
  }

  /**
   * Adds @listener to the list of objects that will be alerted when UI events
   * happen.
   * 
   * @param listener
   *          The NorratiaListener that will recieve events.
   */
  public static void addListener(NorratiaListener listener) {
    getInstance().listeners.add(listener);
  }

  /*****************************************************************************************************************/
  /*****************************************************************************************************************/
  /**************************************** Set audio source and collect audio *************************************/
  /*****************************************************************************************************************/
  /*****************************************************************************************************************/

  /**
   * Sets the AudioSource that will be used to record audio.
   * 
   * @param source
   *          The audio source to record from.
   */
  public static void setAudioSource(AudioSource source) {
    getInstance();
    getCore().setAudioSource(source);
  }

  /**
   * Sets the audio settings values that will be used when writing audio data.
   * 
   * @param sampleRate
   *          The sampleRate that the raw audio data will be in
   * @param numChannels
   *          The number of channels that the raw audio data will come in
   */
  public static void setAudioSettings(int sampleRate, int numChannels) {
    getInstance();
    getCore().setAudioSettings(sampleRate, numChannels);
  }

  /**
   * Writes raw audio data to Norratia.
   * 
   * @param audioData
   *          The audio samples.
   * @param bufferLength
   *          The length of the data to write.
   */
  public static void writeAudioData(float[] audioData, int bufferLength) {
    if (isEnabled()) {
      getInstance();
      getCore().writeAudioData(audioData, bufferLength);
    }
  }

  /**
   * Notifies listeners that the Norratia view appeared.
   */
  public static void notifyViewDidAppear() {
    if (isEnabled()) {
      Norratia api = getInstance();
      if (isEnabled()) {
        // Listeners are iterated directly from the HashSet, so adding or removing a listener from
        // inside a callback throws ConcurrentModificationException. Callback order is unspecified.
        for (NorratiaListener l : api.listeners) {
          l.NorratiaViewDidAppear();
        }
      }
    }
  }

  /**
   * Resets the recording state and notifies listeners that the view disappeared.
   */
  public static void notifyViewDidDisappear() {
    // State is reset even when Norratia is disabled, before the enabled check.
    resetState();
    if (isEnabled()) {
      Norratia api = getInstance();
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaViewDidDisappear();
        }
      }
    }
  }

  /**
   * Notifies listeners that the view did not appear, optionally resetting the
   * recording state first.
   */
  public static void notifyViewDidNotAppear(boolean forceResetState) {
    // false leaves the recording state untouched, for when an existing recording or view must
    // survive.
    if(forceResetState) {
      resetState();
    }
    if (isEnabled()) {
      Norratia api = getInstance();
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaViewDidNotAppear();
        }
      }
    }
  }

  /**
   * Lets listeners know that a video will begin uploading.
   * 
   * @param videoIdentifier
   *          The video's unique identifier string.
   * @param uploadUrl
   *          The full url of where the video will be uploaded.
   */
  public static void notifyVideoWillBeginUploading(String videoIdentifier, String uploadUrl) {
    if (isEnabled()) {
      String videoId = videoIdentifier;
      Norratia api = getInstance();
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaVideoWillBeginUploading(videoId, uploadUrl);
        }
      }
    }
  }

  /**
   * Lets listeners know that a video upload has progressed.
   * 
   * @param videoIdentifier
   *          The video's unique identifier string.
   * @param percentage
   *          The upload progress.
   */
  public static void notifyVideoUploadProgressed(String videoIdentifier, float percentage) {
    if (isEnabled()) {
      String videoId = videoIdentifier;
      Norratia api = getInstance();
      float percent = percentage;
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaVideoUploadProgressed(videoId, percent);
        }
      }
    }
  }

  /**
   * Lets listeners know that a video has finished uploading.
   * 
   * @param videoIdentifier
   *          The video's unique identifier string.
   * @param successfully
   *          Whether the upload was successful.
   */
  public static void notifyVideoFinishedUploading(String videoIdentifier, boolean successfully) {
    if (isEnabled()) {
      String videoId = videoIdentifier;
      Norratia api = getInstance();
      boolean success = successfully;
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaVideoFinishedUploading(videoId, success);
        }
      }
    }
  }

  /**
   * Lets listeners know that a video has been shared to a certain platform.
   * 
   * @param videoIdentifier
   *          The video's unique identifier string.
   * @param platform
   *          The platform the video has been shared to.
   * @param successfully
   *          Whether sharing the video was successful.
   */
  public static void notifyVideoSharedTo(String videoIdentifier, String platform, boolean successfully) {
    if (isEnabled()) {
      String videoId = videoIdentifier;
      Norratia api = getInstance();
      boolean success = successfully;
      String sharePlatform = platform;
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaVideoSharedTo(videoId, sharePlatform, success);
          // A null platform throws a NullPointerException here for the first listener.
          if (sharePlatform.equals("Facebook"))
            l.NorratiaVideoSharedToFacebook(videoId, success);
          if (sharePlatform.equals("Twitter"))
            l.NorratiaVideoSharedToTwitter(videoId, success);
          if (sharePlatform.equals("YouTube"))
            l.NorratiaVideoSharedToYoutube(videoId, success);
        }
      }
      // only send shares to server if success is true
      if (success) {
        if (sharePlatform.equals("Facebook"))
          AnalyticsManager.trackEvent(6);
        if (sharePlatform.equals("Twitter"))
          AnalyticsManager.trackEvent(7);
      }
    }
  }

  /**
   * Notifies listeners a thumbnail is available at the provided path.
   * 
   * @param path
   *          Path indicating where the thumbnail can be found
   */
  public static void notifyVideoThumbnailReadyAtFilePath(String path) {
    if (isEnabled()) {
      String videoThumbnailPath = path;
      Norratia api = getInstance();
      if (isEnabled()) {
        for (NorratiaListener l : api.listeners) {
          l.NorratiaVideoThumbnailReadyAtFilePath(videoThumbnailPath);
        }
      }
    }
  }

  /**
   * @return Always true.
   */
  public static boolean isAntiSocial() {
    getInstance();
    return ANTI_SOCIAL;
  }

  /**
   * Sets the default video title to the application name followed by " Gameplay".
   */
  public static void initializeDefaultVideoTitle() {
    getInstance();
    String appName = "An Awesome Gameplay";
    try {
      // Falls back to the placeholder title if there is no activity or the label resource cannot
      // be loaded.
      int stringId = NorratiaSettings.getCurrentActivity().getApplicationInfo().labelRes;
      appName = NorratiaSettings.getCurrentActivity().getString(stringId) + " Gameplay";
    } catch (Throwable t) {
    }
    NorratiaSettings.setDefaultVideoTitle(appName);
  }

  public static boolean usingUnity() {
    if (unityMessenger != null)
      return true;
    return false;
  }

  private static void registerUnityListener() {
    if (unityMessenger != null) {
      addListener(unityMessenger);
    }
  }

  private static boolean checkWhitelistAllowed() {
    getInstance();
    // Returns true when changes must be ignored, meaning the core is already initialized. Callers
    // return early on true, so whitelist and blacklist edits only take effect before
    // initialization. This also creates and starts the core thread on first use.
    if (getCore().isInitialized()) {
      Logger.warn("Calling whitelisting or blacklisting functions after initialization is deprecated!");
      Logger.warn("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
    }
    getInstance();
    return getCore().isInitialized();
  }

  private void configure(String developerKey, String developerSecret, String applicationName, int quality) {
    NorratiaSettings.setDeveloperKey(developerKey);
    NorratiaSettings.setDeveloperSecret(developerSecret);
    NorratiaSettings.setApplicationName(applicationName);
    NorratiaSettings.setVideoQuality(quality);
    // Mirrors setVideoQuality so that both entry points derive the same bitrate.
    if (quality == 1) {
      videoBitRate = 5000000;
    } else {
      videoBitRate = 2500000;
    }

    // Each configure call sends the init message again, so it may follow initActivity or come
    // before it.
    getCore().startAudioRecording();
  }

  /**
   * This is called when Norratia encounters an error that it cannot recover
   * from. Stops recording, shuts down the core and disables Norratia.
   * 
   * @param stackTrace
   *          the stack trace from an exception.
   */
  public static void fatalError(String stackTrace) {
    Logger.error(stackTrace);
    Logger.error("Shutting down.");

    // The stop message is sent before shutdown so the worker can finish the current video before
    // it quits.
    getInstance().getCore().notifyViewDidAppear();

    getInstance().getCore().shutdown();

    // State is forced to IDLE without any transition check, whatever recording or view state it
    // was in.
    synchronized (lock) {
      state = RecordingState.IDLE;
    }

    // Only the first fatal error records the test-mode stack trace, sets disabled and notifies
    // listeners. Later calls still stop and shut down the core and reset state, but send no second
    // notification.
    if (!disabled) {
      if (DeviceCodecSupport.getInstance().isTestMode()) {
        TestConfigInfo testConfig = NorratiaUtils.loadTestConfig();
        // Keeps the earliest stack trace when several are reported in test mode.
        if (testConfig.stackTrace == null) {
          testConfig.stackTrace = stackTrace;
        }
        NorratiaUtils.saveTestConfig(testConfig);
        // Posts the saved test config off the calling thread, since the send is network I/O.
        new Thread(new Runnable() {
          public void run() {
            SingleMessageSender.sendMessageOnce();
          }
        }).start();
      }
      disabled = true;
      for (NorratiaListener l : getInstance().listeners) {
        // isEnabled() is false once disabled is set, so listeners always receive false here.
        l.NorratiaIsEnabledChanged(isEnabled());
      }
    }
  }

  /**
   * Closes the SDK overlay activity (the tab bar's back button), if one is showing.
   */
  public static void hideOverlay() {
    com.norratia.android.ui.NorratiaActivity overlay = com.norratia.android.ui.NorratiaActivity.getInstance();
    if (overlay != null) {
      overlay.finish();
    }
  }

  /**
   * @return Boolean indicating whether Norratia has ever encountered a fatal
   *         error.
   */
  public static boolean fatalError() {
    return disabled;
  }

  /**
   * Returns the last video.
   * 
   * @return The latest video recorded
   */
  public static Video getVideoToShare() {
    return getInstance().videoToShare;
  }

  /**
   * Sets the video currently being recorded.
   * 
   * @param v  The current video object
   * 
   */
  public static void setCurrentVideo(Video v) {
    getInstance().currentVideo = v;
  }

  /**
   * Sets the last recorded video, returned by getVideoToShare().
   * @param v  the last video
   */
  public static void setLastVideo(Video v) {
    getInstance().videoToShare = v;
  }

  /**
   * Enables or disables performance timing in the core.
   * @param enabled  Whether you want to enable it or not.
   */
  public static void setPerformanceTestEnabled(boolean enabled) {
    getInstance();
    getCore().setTimingEnabled(enabled);
  }

  /*****************************************************************/
  /******************** LOGGING ************************************/
  /*****************************************************************/

  public static void setLoggingLevel(int level) {
    // Any int is accepted. A value of 2 or less prints everything, and a value above 6 silences
    // the Logger entirely.
    logLevel = level;
  }

  public static void setLoggingEnabled(boolean enabled) {
    if(enabled) {
      // VERBOSE is the lowest priority the Logger sends, so every message passes the logLevel
      // check in printLog.
      logLevel = android.util.Log.VERBOSE;
    }
    else {
      // Above every log priority, so nothing is printed.
      logLevel = 8;
    }
  }
  
  public static final class Logger {
    private static String defaultTag = "Norratia";

    /**
     * Send an {@link android.util.Log#VERBOSE} log message.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int verbose(String msg) {
      return printLog(2, defaultTag, msg);
    }

    /**
     * Send an {@link android.util.Log#INFO} log message.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int info(String msg) {
      return printLog(4, defaultTag, msg);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int warn(String msg) {
      return printLog(5, defaultTag, msg);
    }

    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int error(String msg) {
      return printLog(6, defaultTag, msg);
    }

    /**
     * Send an {@link android.util.Log#VERBOSE} log message.
     * 
     * @param tag
     *          Used to identify the source of a log message. It usually
     *          identifies the class or activity where the log call occurs.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int verbose(String tag, String msg) {
      return printLog(2, tag, msg);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * 
     * @param tag
     *          Used to identify the source of a log message. It usually
     *          identifies the class or activity where the log call occurs.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int warn(String tag, String msg) {
      return printLog(5, tag, msg);
    }

    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * 
     * @param tag
     *          Used to identify the source of a log message. It usually
     *          identifies the class or activity where the log call occurs.
     * 
     * @param msg
     *          The message you would like logged.
     */
    public static int error(String tag, String msg) {
      return printLog(6, tag, msg);
    }

    /**
     * Low-level logging call.
     * 
     * @param priority
     *          The priority/type of this log message
     * @param tag
     *          Used to identify the source of a log message. It usually
     *          identifies the class or activity where the log call occurs.
     * @param msg
     *          The message you would like logged.
     */
    private static int printLog(int priority, String tag, String msg) {
      // Messages print only when their priority is at or above logLevel. Priorities follow
      // android.util.Log: 2 verbose, 4 info, 5 warn, 6 error. With logLevel 5, verbose (2) and
      // info (4) are dropped while warn and error print. Returns 0 when a message is suppressed,
      // otherwise whatever Log.println returns.
      if (logLevel <= priority) {
        return Log.println(priority, tag, "Norratia: " + msg);
      } else {
        return 0;
      }
    }
  }

  /**
   * Starts at VERBOSE so all messages print until setLoggingLevel or setLoggingEnabled changes it.
   * Log calls made from the static initializers above run before this field's initializer, while
   * it still holds 0, so they also pass the check.
   */
  private static int logLevel = Log.VERBOSE;
}
