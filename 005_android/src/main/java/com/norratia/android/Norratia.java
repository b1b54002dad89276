package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.norratia.android.core.NorratiaNative;
import com.norratia.android.core.RecordingWorker;
import com.norratia.android.core.VoiceClipSet;
import com.norratia.android.device.DeviceSettings;
import com.norratia.sdk.social.share.credentials.FacebookCredentials;
import com.norratia.sdk.social.share.credentials.NicoNicoCredentials;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Process-wide facade over a single lazily created instance and one RecordingWorker. Every public
 * entry point is static and reaches per-instance fields through getInstance().
 */
public class Norratia {
    public static final String version_ = "1.5.4";

    // Recorder Types
    public static final int STANDARD = 0;
    public static final int TRAILER = 1;

    public static final boolean ANTI_SOCIAL = true;

    ////// Private Variables //////

    // Main components of the Norratia singleton
    private static Norratia instance = null;
    private static RecordingWorker recorder = null;

    public static final String norratiaBaseUrl = "https://www.norratia.com/";

    // Recording lifecycle state: IDLE, RECORDING, PAUSED or VIEW_UP.
    private static Object stateLock = new Object();
    /**
     * Recording state moves IDLE -> RECORDING <-> PAUSED -> IDLE, and IDLE -> VIEW_UP -> IDLE.
     * Every transition checks the current state and assigns the new one inside one stateLock
     * block, so two threads cannot both start or stop a recording.
     */
    private static RecorderState state = RecorderState.IDLE; // IMPORTANT - ANY ACCESSES MUST BE SYNCHRONIZED USING stateLock
    /**
     * Volatile so a fatal error raised on the recorder thread is seen at once by isEnabled() on
     * other threads. Once set, nothing here clears it.
     */
    private static volatile boolean fatalErrorOccurred = false;

    private static UnityBridge unityBridge = null;
    /**
     * Lets isEnabled() print its "called before initialization" warning only once per process,
     * even though it is called on almost every entry point.
     */
    private static boolean initWarningShown = false;
    private static boolean voiceOverlayAllowed = false;
    private static boolean voiceOverlayDefault = false;
    /**
     * Records that setVoiceOverlayActivated was called, so initializeVoiceOverlayActivated can
     * replay the value once a Context exists to persist it.
     */
    private static boolean voiceOverlayDefaultSet = false;
    private static boolean videoIncompleteWarning = false;
    /**
     * Pairs beginDraw with endDraw. It is true only between a successful beginDrawInternal and the
     * next endDrawInternal.
     */
    private static boolean drawInProgress = false;

    private static String preferencesName = "norratiaPreferences";

    // Minimum level that gets logged
    private static int loggingLevel = Log.VERBOSE;

    private boolean automaticAudio = true;
    private boolean delayAllocation = false;

    // Keeps track of all of the listeners
    private HashSet<NorratiaListener> listeners = new HashSet<NorratiaListener>();
    private AuthCenter authCenter;

    private VoiceClipSet currentVideo;
    private VoiceClipSet lastVideo;
    /**
     * The STANDARD value. configure() overwrites it from the quality argument.
     */
    private int videoBitRate = 2500000;  // measured in bps
    private float videoFrameRate = 30;
    private int videoFrameInterval = 1;
    private String defaultVideoTitle = "";
    private String defaultYoutubeDescription = "";
    private String defaultNicoNicoDescription;
    private String defaultYoutubeKeywords = "";
    private String defaultFacebookDescription = "";
    private String defaultTweet = "";
    private String defaultTwitterDescription = "";
    private String defaultEmailBody = "";
    private String defaultEmailSubject = "";
    /**
     * Always exactly four slots. setShareTargets only replaces this array after validating a full
     * set of four.
     */
    private int[] shareTargets = {Norratia.ShareTarget.TWITTER,
            Norratia.ShareTarget.FACEBOOK, Norratia.ShareTarget.YOUTUBE, Norratia.ShareTarget.EMAIL};

    private boolean foregroundUploadService = true;

    private String developerKey = "";
    private String developerSecret = "";
    private Activity activity = null;
    private String applicationName = "";

	private String applicationLink = "";

    private String packageName;
    private Context applicationContext;

    static {
        // Printed at class load, so the Device and Board values needed by the whitelist and
        // blacklist calls appear at the top of logcat.
        NorratiaLog.logVerbose("Device = " + getDevice());
        NorratiaLog.logVerbose("Board = " + getBoard());
        NorratiaLog.logVerbose("Model = " + Build.MODEL);
        NorratiaLog.logVerbose("Android SDK = " + Build.VERSION.SDK_INT);

        // Unity support is detected by reflection, so the SDK runs without the Unity player on the
        // classpath. If the class or its UnitySendMessage(String, String, String) method is
        // absent, Unity is treated as not present and nothing is thrown.
        try {
            Class<?> unityPlayerClass =
                    Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessageMethod =
                    unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unityBridge = new UnityBridge(unityPlayerClass, sendMessageMethod);
            // Registers the bridge as a listener so recording and share events are forwarded into
            // Unity.
            attachUnityListener();
        } catch (ClassNotFoundException fallback) {
            unityBridge = null;
        } catch (NoSuchMethodException fallback) {
            unityBridge = null;
        }
    }

    ///// Static Accessors and Initializers ////
    public static Bitmap getScreenshot() {
        getInstance();
        // Creates the recorder worker if needed, even when Norratia is disabled.
        return getRecorder().takeScreenshot();
    }

    /**
     * Currently this is just an alias for {@link #whitelistAll()}.
     */
    public static void whitelistAllBoards() {
        // Whitelist and blacklist changes are ignored once the recorder has initialized. Device
        // status must be decided before initialization.
        if (isInitialized()) return;
        NorratiaLog.logVerbose("whitelistAllBoards() is deprecated. Use whitelistAll() instead.");
        DeviceSettings.whitelistAll();
    }

    /**
     * Currently this is just an alias for {@link #blacklistAll()}.
     */
    public static void blacklistAllBoards() {
        if (isInitialized()) return;
        NorratiaLog.logVerbose("blacklistAllBoards() is deprecated.  Use blacklistAll() instead.");
        DeviceSettings.blacklistAll();
    }

    /**
     * Enables Norratia on all devices.
     */
    public static void whitelistAll() {
        if (isInitialized()) return;
        DeviceSettings.whitelistAll();
    }

    /**
     * Disables Norratia on all devices.
     */
    public static void blacklistAll(){
        if (isInitialized()) return;
        DeviceSettings.blacklistAll();
    }

    /**
     * Tells Norratia to run on all devices with a particular board name, as
     * returned by {@link #getBoard()}.
     * <p>
     * To get the board name, simply run your program on the device of interest--the board name
     * will appear at the top of the logcat output:
     * <pre>Board = &lt;board_name_here&gt;</pre>
     *
     * @param board The board name of the desired devices.
     */
    public static void whitelistBoard(String board){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Whitelisting " + board);
        DeviceSettings.whitelistBoard(board);
    }

    /**
     * Tells Norratia <i>not</i> to run on devices with a particular board name, as
     * returned by {@link #getBoard()}.
     * <p>
     * To get the board name, run the app on the device of interest to get a logcat
     * output similar to the following:
     * <pre>Board = &lt;board_name_here&gt;</pre>
     *
     * @param board The board name of the desired devices.
     */
    public static void blacklistBoard(String board){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Blacklisting " + board);
        DeviceSettings.blacklistBoard(board);
    }

    /**
     * Tells Norratia to run on all devices with a particular device name, as
     * returned by {@link #getDevice()}.
     * <p>
     * To get the Android build name, simply run your program on the device of interest--this
     * will appear at the top of the logcat output:
     * <pre>Device = &lt;device_build_here&gt;</pre>
     *
     * @param device The Android build name of the desired devices.
     */
    public static void whitelistDevice(String device){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Whitelisting " + device);
        DeviceSettings.whitelistDevice(device);
    }

    /**
     * Tells Norratia <i>not</i> to run on devices with a particular device name, as
     * returned by {@link #getDevice()}.
     * <p>
     * To get the Android build name, run the app on the device of interest to get a logcat
     * output similar to the following:
     * <pre>Device = &lt;device_build_here&gt;</pre>
     *
     * @param device The Android build name of the desired devices.
     */
    public static void blacklistDevice(String device){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Blacklisting " + device);
        DeviceSettings.blacklistDevice(device);
    }

    /**
     * Tells Norratia to run on a particular board name running a particular version of Android SDK.
     * This function tells Norratia to run on all Android devices with a particular board as
     * returned by {@link #getBoard()} and having an Android API version index of apiLevel.
     *
     * @param board The Android board name of the desired devices.
     * @param apiLevel An Android SDK version index, e.g. 8 for Android 2.2, 10 for Android 2.3, etc.
     *
     * @see Norratia#whitelistBoard(String)
     */
    public static void whitelistBoard(String board, int apiLevel){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Whitelisting " + board + " for sdk version " + apiLevel);
        DeviceSettings.whitelistBoard(board, apiLevel);
    }

    /**
     * Tells Norratia to not run on a particular board name running a particular version of Android SDK.
     * This function tells Norratia to not run on all Android devices with a particular board as
     * returned by {@link #getBoard()} and having an Android API version index of apiLevel.
     *
     * @param board The Android board name of the desired devices.
     * @param apiLevel An Android SDK version index, e.g. 8 for Android 2.2, 10 for Android 2.3, etc.
     *
     * @see Norratia#blacklistBoard(String)
     */
    public static void blacklistBoard(String board, int apiLevel){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Blacklisting " + board + " for sdk version " + apiLevel);
        DeviceSettings.blacklistBoard(board, apiLevel);
    }

    /**
     * Tells Norratia to run on a particular build name running a particular version of Android SDK.
     * This function tells Norratia to run on all Android devices with a particular build name as
     * returned by {@link #getDevice()} and having an Android API version index of apiLevel.
     *
     * @param device The Android build name of the desired devices.
     * @param apiLevel An Android SDK version index, e.g. 8 for Android 2.2, 10 for Android 2.3, etc.
     *
     * @see Norratia#whitelistDevice(String)
     */
    public static void whitelistDevice(String device, int apiLevel){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Whitelisting " + device + " for sdk version " + apiLevel);
        DeviceSettings.whitelistDevice(device, apiLevel);
    }

    /**
     * Tells Norratia to not run on a particular build name running a particular version of Android SDK.
     * This function tells Norratia to not run on Android devices with a particular build
     * as returned by {@link #getDevice()} and having an Android API version index of apiLevel.
     *
     * @param device The Android build name of the desired devices.
     * @param apiLevel An Android SDK version index, e.g. 8 for Android 2.2, 10 for Android 2.3, etc.
     *
     * @see Norratia#blacklistDevice(String)
     */
    public static void blacklistDevice(String device, int apiLevel){
        if(isInitialized()) return;
        NorratiaLog.logVerbose("Blacklisting " + device + " for sdk version " + apiLevel);
        DeviceSettings.blacklistDevice(device, apiLevel);
    }

    /**
     * Returns the board name of the device running this app.
     *
     * @see Norratia#whitelistBoard(String)
     * @see Norratia#blacklistBoard(String)
     */
    public static String getBoard() {
        // Lowercased with a fixed English locale so the board name compares the same way on
        // devices whose default locale has different casing rules, such as Turkish dotted and
        // dotless i.
        return Build.BOARD.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the device name of the device running this app.
     *
     * @see Norratia#whitelistDevice(String)
     * @see Norratia#blacklistDevice(String)
     */
    public static String getDevice(){
        return Build.DEVICE;
    }

    /**
     * Returns a string that explains the reason that Norratia is disabled.
     */
    public static String getDisabledReason() {
        return DeviceSettings.getStatus().getDisabledReason();
    }

    /**
     * Deprecated. Use {@link Norratia#isWhitelisted()}.
     */
    public static boolean isWhitelisted(String deviceOrBoard){
        NorratiaLog.logWarning("isWhitelisted(String) is deprecated.  Use isWhitelisted() with no arguments instead.");
        return DeviceSettings.isWhitelisted();
    }

    /**
     * Tells you whether this device is whitelisted.
     *
     * @see Norratia#whitelistAll()
     * @see Norratia#whitelistBoard(String)
     * @see Norratia#whitelistDevice(String)
     * @see Norratia#blacklistAll()
     * @see Norratia#blacklistBoard(String)
     * @see Norratia#blacklistDevice(String)
     */
    public static boolean isWhitelisted(){
        return DeviceSettings.isWhitelisted();
    }

    /**
     * Deprecated.
     */
    public static void doneChangingWhitelist(){
        NorratiaLog.logWarning("doneChangingWhitelist() is deprecated.");
        NorratiaLog.logWarning("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
    }

    /**
     * Lazy creation without locking. The instance is created on first use by any static entry
     * point.
     */
    private static Norratia getInstance(){
        if(instance == null){
            instance = new Norratia();
        }
        return instance;
    }

    /**
     * The worker thread is started at the same moment it is created, so any later post* call has a
     * running thread to receive it.
     */
    private static RecordingWorker getRecorder() {
        if (recorder == null) {
            recorder = new RecordingWorker();
            recorder.start();
        }
        return recorder;
    }

    ///// Initialization and Lifecycle /////
    public static void initActivity(Activity context) {
        NorratiaLog.logVerbose("initActivity called.");
        if (context == null) {
            NorratiaLog.logVerbose("With null as argument.");
        }
        // The activity is kept for the lifetime of the singleton and is later used for
        // orientation, titles and the AuthCenter.
        getInstance().activity = context;
        getInstance().applicationContext = getInstance().activity.getApplicationContext();
        // Called here and also from configure(). Initialization is posted to the worker whichever
        // of the two calls arrives.
        getRecorder().postInitialize();
    }

    public static void initKeyAndSecret(String key, String secret, String appName){
        NorratiaLog.logVerbose("Version = " + Norratia.version());
        NorratiaLog.logVerbose("initKeyAndSecret called.");
        NorratiaLog.logVerbose("key = " + key);
        NorratiaLog.logVerbose("appName = " + appName);
        // The three-argument form always records at STANDARD quality.
        getInstance().configure(key, secret, appName, STANDARD);
    }

    public static void initKeyAndSecret(String key, String secret, String appName, int quality){
        NorratiaLog.logVerbose("Version = " + Norratia.version());
        NorratiaLog.logVerbose("initKeyAndSecret called with quality.");
        NorratiaLog.logVerbose("key = " + key);
        NorratiaLog.logVerbose("appName = " + appName);
        NorratiaLog.logVerbose("quality = " + quality);
        getInstance().configure(key, secret, appName, quality);
    }

    public static void setFacebookDeveloperCredentials(String key, String secret) {
        getInstance();
        FacebookCredentials.key = key;
        FacebookCredentials.secret = secret;
    }

    public static void saveState() {
        if (!isEnabled()) return;
        // Blocks the caller until the worker counts down the latch, or for at most 1000 ms. After
        // that it returns whether or not the save finished, so a stalled worker cannot hang the
        // caller.
        CountDownLatch saveFinishedLatch = new CountDownLatch(1);
        getInstance();
        getRecorder().saveRecordingState(saveFinishedLatch);
        try {
            saveFinishedLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void restoreState() {
        if (!isEnabled()) return;
        getInstance();
        getRecorder().postRestoreState();
    }

    //// Controlling Norratia ////

    /**
     * Starts recording video if Norratia is enabled and idle.
     *
     * @see Norratia#stopRecording()
     */
    public static void startRecording() {
        if (!isEnabled()) {
            NorratiaLog.logVerbose("startRecording called with Norratia disabled.");
            return;
        }
        // Only an IDLE recorder may start. A call while RECORDING, PAUSED or VIEW_UP is logged and
        // ignored, so repeated calls never post a second start.
        synchronized (stateLock) {
            if (state.equals(RecorderState.IDLE)) {
                NorratiaLog.logVerbose("startRecording sent.");
                getInstance();
                getRecorder().postStartRecording();
                state = RecorderState.RECORDING;
            } else {
                NorratiaLog.logVerbose("startRecording called with state:" + state);
            }
        }
    }

    /**
     * Norratia can optionally be told to stop recording video.
     * For example, if your app is entering a loading screen that should not be recorded,
     * if the user loses a level and wants to try again,
     * or if the user restarts the level (etc...).
     * In these cases, it makes sense to stop recording
     * prior to showing Norratia views.
     *
     * <p> Call {@link Norratia#startRecording()} to
     * start recording again.
     *
     * @see Norratia#startRecording()
     */
    public static void stopRecording() {
        if(!isEnabled()){
            NorratiaLog.logVerbose("stopRecording called with Norratia disabled.");
            return;
        }
        synchronized (stateLock) {
            // Stopping is allowed from RECORDING or from PAUSED. In both cases the recorder
            // returns to IDLE.
            if (state.equals(RecorderState.RECORDING) || state.equals(RecorderState.PAUSED)) {
                NorratiaLog.logVerbose("sending stopRecording.");
                getInstance();
                getRecorder().postStopRecording();
                state = RecorderState.IDLE;
            } else {
                NorratiaLog.logVerbose("stopRecording called with state:" + state);
            }
        }
    }

    /**
     * Norratia can optionally be told to pause recording of video.
     * For example, if your app is in a dialog box that should not be recorded.
     *
     * <p> Call {@link Norratia#resumeRecording()} to
     * resume recording.
     *
     */
    public static void pauseRecording() {
        if (!isEnabled()) {
            return;
        }
        synchronized (stateLock) {
            // Pausing is valid only while RECORDING. resumeRecording accepts only PAUSED, so the
            // two must be called in pairs.
            if (state.equals(RecorderState.RECORDING)) {
                getInstance();
                getRecorder().postPauseRecording();
                state = RecorderState.PAUSED;
            } else {
                NorratiaLog.logVerbose("pauseRecording called with state:" + state);
            }
        }
    }

    /**
     * Norratia can optionally be told to resume recording of video.
     * For example, if your app is exiting from a dialog box
     *
     * <p> Call {@link Norratia#pauseRecording()} to pause recording.
     *
     */
    public static void resumeRecording() {
        if (!isEnabled()) {
            return;
        }
        synchronized (stateLock) {
            if (state.equals(RecorderState.PAUSED)) {
                getInstance();
                getRecorder().postResumeRecording();
                state = RecorderState.RECORDING;
            } else {
                NorratiaLog.logVerbose("resumeRecording called with state:" + state);
            }
        }
    }

    /**
     * Used when a view closes or fails to open, so that startRecording and showView are accepted
     * again.
     */
    private static void resetState() {
        synchronized (stateLock) {
            state = RecorderState.IDLE;
        }
    }

    /**
     * Also forces creation of the instance and the worker thread as a side effect. It returns
     * false after fatalError() regardless of device status.
     */
    public static boolean isEnabled() {
        getInstance();
        if (!getRecorder().isInitialized() && !initWarningShown) {
            NorratiaLog.logWarning("isEnabled() called before initialization finished!");
            initWarningShown = true;
        }
        if (fatalErrorOccurred) {
            return false;
        }
        return DeviceSettings.getStatus().isEnabled();
    }

    /**
     * Displays the pop-up Norratia share view over the top of the developer's activity.
     */
    public static void showView() {
        if (isEnabled()) {
            synchronized (stateLock) {
                // The share view opens only from IDLE. Opening it moves the state to VIEW_UP,
                // which blocks recording until notifyViewDidDisappear or notifyViewDidNotAppear
                // resets it.
                if (state.equals(RecorderState.IDLE)) {
                    getInstance();
                    getRecorder().postShowShareUi();
                    state = RecorderState.VIEW_UP;
                } else {
                    NorratiaLog.logVerbose("showView called with state:" + state);
                    // A view that is already up, or an active recording, keeps its state.
                    // Listeners are still told that this request produced no view.
                    notifyViewDidNotAppear(false); // Don't reset the state
                }
            }
        } else {
            // When Norratia is disabled, the state is forced back to IDLE before listeners are
            // notified.
            notifyViewDidNotAppear(true); // Reset the state
        }
    }

    /**
     * Displays the pop-up Norratia view over the top of the developer's activity.
     */
    public static void showWatchView() {
        // Gated on watch support rather than isEnabled(), so the watch view can open on devices
        // where recording is disabled.
        if (DeviceSettings.getStatus().isWatchEnabled()) {
            synchronized (stateLock) {
                if (state.equals(RecorderState.IDLE)) {
                    getInstance();
                    getRecorder().postShowCaptureUi();
                    state = RecorderState.VIEW_UP;
                } else {
                    NorratiaLog.logVerbose("showWatchView called with state:" + state);
                    notifyViewDidNotAppear(false); // Don't reset the state
                }
            }
        } else {
            notifyViewDidNotAppear(true); // Reset the state
        }
    }

    /**
     * Returns whether or not Norratia has been set to record video.
     * <p>
     */
    public static boolean isRecording() {
        // When disabled, this reports false whatever the stored state says.
        if (isEnabled()) {
            synchronized (stateLock) {
                return state.equals(RecorderState.RECORDING);
            }
        }
        return false;
    }

    /**
     * Returns whether or not Norratia recording is paused.
     * <p>
     */
    public static boolean isPaused() {
        if (isEnabled()) {
            synchronized (stateLock) {
                return state.equals(RecorderState.PAUSED);
            }
        }
        return false;
    }

    /**
     * Sets whether Norratia users are allowed to record their own audio.
     * To turn the feature off, pass in <code>false</code>.
     *
     * <p> In order to have the feature activated at startup, you'll
     * have to call {@link Norratia#setVoiceOverlayActivated(boolean)} with <code>true</code>.
     *
     * @param allowed set to <code>true</code> iff Norratia should
     *                allow Norratia users to record their own audio
     *
     * @see Norratia#setVoiceOverlayActivated(boolean)
     */
    public static void setVoiceOverlayEnabled(boolean allowed) {
        voiceOverlayAllowed = allowed;
    }

    /**
     * <p> Returns whether or not Norratia has been set to allow users to record their own audio
     * and the user's device allows the voice overlay.
     * <p>
     *
     * @return <code>true</code> iff Norratia has been set to allow users to record their own audio and
     * the user's device allows the voice overlay.
     *
     * @see Norratia#setVoiceOverlayEnabled(boolean)
     */
    public static boolean voiceOverlayEnabled() {
        // Both must hold: the device must support the overlay and the app must have allowed it.
        if (DeviceSettings.getStatus().isVoiceOverlayEnabled() && voiceOverlayAllowed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets whether or not the voice overlay button is on or off in the Norratia watch view.
     * @param active the value that {@link Norratia#voiceOverlayActivated()} should return.
     */
    public static void setVoiceOverlayActivated(boolean active){
        voiceOverlayDefault = active;
        voiceOverlayDefaultSet = true;

        // Persisted so the user's choice survives restarts. Before a Context exists, only the
        // in-memory default is kept, and initializeVoiceOverlayActivated writes it later.
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("voice_overlay_enabled", active).commit();
        }
    }

    /**
     * Returns whether or not the voice overlay button is on or off in
     * the Norratia watch view.  Note that this defaults to <code>false</code>.
     *
     * @return the last value that was set via {@link Norratia#setVoiceOverlayActivated(boolean)}
     *
     * @see Norratia#setVoiceOverlayActivated(boolean)
     */
    public static boolean voiceOverlayActivated(){
        SharedPreferences prefs = getSharedPreferences();
        // A value stored in preferences wins over the in-memory default, so a saved user choice
        // outlasts the app's default.
        if (prefs!=null && prefs.contains("voice_overlay_enabled")) {
            return prefs.getBoolean("voice_overlay_enabled", false);
        } else {
            return voiceOverlayDefault;
        }
    }

    /**
     * Enables or disables the "likely to be incomplete" warning in our watch view.
     *
     * @param videoIncompleteWarningEnabled <code>true</code> to show the warning,
     *                                      and <code>false</code> (the default) to hide it
     */
    public static void setVideoIncompleteWarningEnabled(boolean videoIncompleteWarningEnabled){
        videoIncompleteWarning = videoIncompleteWarningEnabled;
    }

    /**
     * Checks whether the video watch view is set to warn the user that the video
     * may be incomplete.
     */
    public static boolean videoIncompleteWarningEnabled(){
        return videoIncompleteWarning;
    }

    /**
     * Delete all of Norratia's Framebuffers and Renderbuffers.
     */
    public static void deleteFramebuffers() {
        if (isEnabled()) {
            getInstance();
            getRecorder().deleteFramebuffers();
        }
    }

    /**
     * To be placed at the beginning of your rendering activity before the main rendering call.
     *
     * @see #endDraw()
     */
    public static void beginDraw() {
        if (!isEnabled()) return;
        // Called before every frame, ahead of frame capture in beginDrawInternal.
        NorratiaNative.shutDownEglPatch();
        beginDrawInternal();
    }

    /**
     * To be placed at the completion of your rendering activity before the eglSwapBuffers call.
     *
     * @see #beginDraw()
     */
    public static void endDraw() {
        if (!isEnabled()) return;
        endDrawInternal();
    }

    private static void beginDrawInternal() {
        // If we're in an unrecoverable initialization error, bail now.
        if (!isEnabled()) return;

        // A second beginDraw without endDraw is rejected, so the worker never receives two
        // renderFrame calls for one frame.
        if (drawInProgress) {
            NorratiaLog.logError("beginDraw called twice in a row.");
            return;
        } else {
            drawInProgress = true;
        }

        getInstance();
        getRecorder().renderFrame();
    }

    private static void endDrawInternal() {
        // endDraw without a matching beginDraw, including after beginDraw bailed because Norratia
        // was disabled, does nothing.
        if (!drawInProgress) return;

        drawInProgress = false;
        getInstance();
        getRecorder().finishFrame();
    }

    /**
     * Removes a {@link NorratiaListener} that listens to interesting recording events.
     *
     * @param listener a {@link NorratiaListener} that receives event callbacks.
     */
    public static boolean removeListener(NorratiaListener listener){
        return getInstance().listeners.remove(listener);
    }

    /**
     * Gain access to the auth token center.
     */
    public static AuthCenter getAuthCenter() {
        // Return the AuthCenter only if watching is enabled.
        if (DeviceSettings.getStatus().isWatchEnabled()) {
            Norratia norratia = getInstance();
            if (norratia.authCenter == null) {
                norratia.authCenter = new AuthCenter(norratia.activity);
            }
            return norratia.authCenter;
        } else {
            return null;
        }
    }

    /**
     * Sets the default title of this video, to serve as the default title in the share UI.
     * A null or empty title is rejected; if no title has been set yet, a title is then
     * generated from the application's label.
     *
     * @param defaultVideoTitle  the default title which will appear in the share UI
     */
    public static void setDefaultVideoTitle(String defaultVideoTitle) {
        // Non-empty titles are stored as given. Otherwise the current title is kept, and only an
        // empty one is replaced with a generated title.
        if (defaultVideoTitle!=null && defaultVideoTitle.length() > 0) {
            getInstance().defaultVideoTitle = defaultVideoTitle;
        } else {
            NorratiaLog.logWarning("The default video title must be non-empty.");
            if (getInstance().defaultVideoTitle == null || getInstance().defaultVideoTitle.length() == 0) {
                initializeDefaultVideoTitle();
            }
        }
    }

    public static void setDefaultYoutubeDescription(String description) {
        getInstance().defaultYoutubeDescription = description;
    }

    public static void setDefaultNicoNicoDescription(String description) {
        getInstance().defaultNicoNicoDescription = description;
    }

    /**
     * Set the default value for the Youtube metadata field of norratia videos
     * @param keywords A comma-separated list of keywords to categorize a video on Youtube
     * */
    public static void setDefaultYoutubeKeywords(String keywords) {
        getInstance().defaultYoutubeKeywords = keywords;
    }

    public static void setNicoNicoDeveloperCredentials(String key, String secret) {
        getInstance();

        NicoNicoCredentials.key = key;
        NicoNicoCredentials.secret = secret;
    }

    public static void setDefaultFacebookDescription(String description){
        getInstance().defaultFacebookDescription = description;
    }

    public static void setApplicationLink(String applicationLink){
        // Ignored while disabled. getApplicationLink likewise returns "" when disabled.
        if(!isEnabled()) return;
        getInstance().applicationLink = applicationLink;
    }

    public static void setDefaultTweet(String defaultTweet) {
        getInstance().defaultTweet = defaultTweet;
    }

    public static void setDefaultTwitterDescription(String description) {
        getInstance().defaultTwitterDescription = description;
    }

    public static void setDefaultEmailBody(String body){
        getInstance().defaultEmailBody = body;
    }

    public static void setDefaultEmailSubject(String subject){
        getInstance().defaultEmailSubject = subject;
    }

    /**
     * Sets the four share targets, in order.
     *
     * @param shareTargets An array of 4 ints, specifying what goes in the 4 button slots, in order.
     *                     Each entry should be one of the {@link Norratia.ShareTarget} constants.
     *                     The entries other than {@link Norratia.ShareTarget#BLANK} must each be unique.
     * @see Norratia.ShareTarget
     */
    public static void setShareTargets(int[] shareTargets) {
        boolean acceptable = true;

        // Make sure the array is the right length.
        if (shareTargets.length != 4) {
            acceptable = false;
        }

        // Make sure the array only has acceptable entries.
        for (int i = 0; i < 4 && acceptable; i++) {
            // Any value outside the ShareTarget constants rejects the whole array. For example, 4
            // has no constant and fails.
            if (acceptable &&
                    (shareTargets[i] != ShareTarget.BLANK) &&
                    (shareTargets[i] != ShareTarget.FACEBOOK) &&
                    (shareTargets[i] != ShareTarget.TWITTER) &&
                    (shareTargets[i] != ShareTarget.YOUTUBE) &&
                    (shareTargets[i] != ShareTarget.EMAIL) &&
                    (shareTargets[i] != ShareTarget.LINE) &&
                    (shareTargets[i] != ShareTarget.NICONICO)) {
                acceptable = false;
            }

            // Make sure all entries are unique.  Since it's only 4 entries,
            // we can just brute-force the comparisons.
            for (int j = i + 1; j < 4 && shareTargets[i] != ShareTarget.BLANK && acceptable; j++) {
                if (shareTargets[i] == shareTargets[j]) {
                    acceptable = false;
                }
            }
        }

        if (acceptable) {
            // Stored as a copy, so later changes to the caller's array do not alter the share
            // buttons. An invalid array leaves the previous targets in place.
            getInstance().shareTargets = Arrays.copyOf(shareTargets, shareTargets.length);
        } else {
            NorratiaLog.logWarning("Invalid arguments to setShareTargets()!");
            NorratiaLog.logWarning("You must specify exactly four unique share targets!");
        }
    }

    public static int[] getShareTargets() {
        // Returns the stored array itself, not a copy.
        return getInstance().shareTargets;
    }

    public static void setAutomaticAudioRecording(boolean shouldRecord){
        getInstance().automaticAudio = shouldRecord;

        // If automatic audio is turned off, null the audio source.
        if (!getInstance().automaticAudio) {
            // Turning automatic audio off also detaches any current source. Turning it back on
            // does not restore one.
            setAudioSource(null);
        }
    }

    /**
     *  Returns true if Norratia will always try to automatically retrieve audio from
     *  the system (defaults to true).
     *
     *  @see Norratia#setAudioSource(AudioSource)
     */
    public static boolean getAutomaticAudioRecording() {
        return getInstance().automaticAudio;
    }
    
    /**
     * Sets whether Norratia should delay allocation. This is false by default.
     */
    public static void setDelayAllocation(boolean shouldDelayAllocation){
        getInstance().delayAllocation = shouldDelayAllocation;
    }

    public static boolean getDelayAllocation(){
        return getInstance().delayAllocation;
    }

    public static SharedPreferences getSharedPreferences() {
        // Returns null until an application context is known. Callers here check for null before
        // reading or writing.
        if (getInstance().applicationContext != null) {
            return getInstance().applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    /**
     * Returns the activity's fixed requested orientation when it has one. Otherwise it returns the
     * single orientation matching how the screen is rotated right now.
     */
    static int getScreenOrientation()
    {
    	try {
	        //// getRequestedOrientation() returns the orientation requested on the android:screenOrientation attribute.
	        //// All of these orientation modes are for a particular orientation, rather than either.
	    	int appRequestedOrientation = getInstance().activity.getRequestedOrientation();
	        switch (appRequestedOrientation) {
            // We should not be reorienting the screen in these cases.
	        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
	        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
	            return appRequestedOrientation;
	        }

	        // Rotation is measured relative to the display's natural orientation, so the width and
	        // height test below is needed to tell phones from landscape-natural tablets.
	        int defaultDisplaySettings = getInstance().activity.getWindowManager().getDefaultDisplay().getRotation();

	        DisplayMetrics metrics = new DisplayMetrics();
	        getInstance().activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	        int dispWidth = metrics.widthPixels;
	        int dispHeight = metrics.heightPixels;

	        // For example, 1080x1920 reported at ROTATION_0 is naturally portrait, and 1920x1080
	        // reported at ROTATION_90 is also naturally portrait, since the rotation swaps the
	        // axes. A square display counts as not portrait.
	        boolean isNaturallyPortrait = ((defaultDisplaySettings == Surface.ROTATION_0 || defaultDisplaySettings == Surface.ROTATION_180) && dispHeight > dispWidth) ||
	                                      ((defaultDisplaySettings == Surface.ROTATION_90 || defaultDisplaySettings == Surface.ROTATION_270) && dispWidth > dispHeight);

            // Return the most restrictive orientation wishes possible
	        switch (defaultDisplaySettings) {
	            case Surface.ROTATION_0:
	                if (isNaturallyPortrait) {
	                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                }
	                else {
	                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                }

	            case Surface.ROTATION_90:
	                // A naturally portrait device turned 90 degrees is landscape, and a naturally
	                // landscape device turned 90 degrees is reverse portrait. The other cases
	                // follow the same quarter-turn pattern.
	                if (isNaturallyPortrait) {
	                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	                }
	                else {
	                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                }

	            case Surface.ROTATION_180:
	                if (isNaturallyPortrait) {
	                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                }
	                else {
	                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                }

	            case Surface.ROTATION_270: 
	                if (isNaturallyPortrait) {
	                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                }
	                else {
	                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                }

	            default:
	                // Should not be possible.
	                if (isNaturallyPortrait) {
	                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	                }
	                else {
	                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	                }
	        }
    	}
    	catch (Throwable e) {
    		NorratiaLog.logVerbose("Problem while determining activity orientation. Returning SCREEN_ORIENTATION_LANDSCAPE.");
    		e.printStackTrace();
    		// Return a default
	        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    	}
    }

    public static void setLevelAndScore(String level, double score) {
        if (!isEnabled()) return;
        NorratiaLog.logWarning("setLevelAndScore() is deprecated. Use setDeveloperMetadata() instead.");
        setDeveloperMetadata(MetadataType.LEVEL, "Level", level);
        // The score goes in both as text and as a numeric value.
        setDeveloperMetadataWithNumericValue(MetadataType.SCORE, "Score", Double.toString(score), score);
    }

    // Returns the current video, or the last one if there is no current video
    public static VoiceClipSet getCurrentVideo() {
        // Prefers the recording in progress and falls back to the last finished one. Returns null
        // when neither exists.
        VoiceClipSet currentAudio = null;
        if (getInstance().currentVideo != null) {
            currentAudio = getInstance().currentVideo;
        } else if (getInstance().lastVideo != null) {
            currentAudio = getInstance().lastVideo;
        }
        return currentAudio;
    }

    public static String version(){
        return version_;
    }

    /**
     * Deprecated.
     */
    public static void setLevel(String level) {
        if (!isEnabled()) return;
        NorratiaLog.logWarning("setLevel() is deprecated. Use setDeveloperMetadata() instead.");
        setDeveloperMetadata(MetadataType.LEVEL, "Level", level);
    }

    /**
     * Deprecated.
     */
    public static void setScore(double score) {
        if (!isEnabled()) return;
        NorratiaLog.logWarning("setScore() is deprecated. Use setDeveloperMetadata() instead.");
        setDeveloperMetadataWithNumericValue(MetadataType.SCORE, "Score", Double.toString(score), score);
    }

    /**
     * Deprecated.
     */
    public static void setVideoMetadata(String text) {
        if (!isEnabled()) return;
        NorratiaLog.logWarning("setVideoMetadata() is deprecated. Use setDeveloperMetadata() instead.");
    }

    public static void setDeveloperMetadata(int metadataType, String name, String value) {
        if (!isEnabled()) return;
        VoiceClipSet currentAudio = getCurrentVideo();
        // With no current or last video, metadata is silently dropped.
        if (currentAudio != null) {
            try {
                currentAudio.addMetadata(metadataType, name, value);
            } catch (JSONException e) {
                NorratiaLog.logError("Couldn't set developer metadata!");
                e.printStackTrace();
            }
        }
    }

    public static void setDeveloperMetadataWithNumericValue(int metadataType, String name, String value, int count) {
        if (!isEnabled()) return;
        VoiceClipSet currentAudio = getCurrentVideo();
        if (currentAudio != null) {
            try {
                // The int is widened to Double, so every numeric overload stores the same type.
                currentAudio.addMetadata(metadataType, name, value, Double.valueOf(count));
            } catch (JSONException e) {
                NorratiaLog.logError("Couldn't set developer metadata!");
                e.printStackTrace();
            }
        }
    }

    public static void setDeveloperMetadataWithNumericValue(int metadataType, String name, String value, float count) {
        if (!isEnabled()) return;
        VoiceClipSet currentAudio = getCurrentVideo();
        if (currentAudio != null) {
            try {
                currentAudio.addMetadata(metadataType, name, value, Double.valueOf(count));
            } catch (JSONException e) {
                NorratiaLog.logError("Couldn't set developer metadata!");
                e.printStackTrace();
            }
        }
    }

    public static void setDeveloperMetadataWithNumericValue(int metadataType, String name, String value, double count) {
        if (!isEnabled()) return;
        VoiceClipSet currentAudio = getCurrentVideo();
        if (currentAudio != null) {
            try {
                currentAudio.addMetadata(metadataType, name, value, Double.valueOf(count));
            } catch (JSONException e) {
                NorratiaLog.logError("Couldn't set developer metadata!");
                e.printStackTrace();
            }
        }
    }

    public static void setForegroundUploadService(boolean foreground)
    {
        getInstance().foregroundUploadService = foreground;
    }

    public static boolean getForegroundUploadService() {
        return getInstance().foregroundUploadService;
    }
    
    //// Private implementation details /////
    // Private so that only getInstance() creates the singleton
    private Norratia() {
    }

    public static String getDeveloperKey() {
        return getInstance().developerKey;
    }

    public static String getDeveloperSecret() {
        return getInstance().developerSecret;
    }

    public static Activity getActivity() {
        return getInstance().activity;
    }

    public static String getApplicationName() {
        return getInstance().applicationName;
    }

	public static String getApplicationLink() {
	    return isEnabled() ? getInstance().applicationLink : "";
	}

    public static int getVideoBitRate() {
        return getInstance().videoBitRate;
    }
    
    public static float getVideoFrameRate() {
        return getInstance().videoFrameRate;
    }

    public static int getVideoFrameInterval() {
        return getInstance().videoFrameInterval;
    }
    
    public static String getDefaultVideoTitle() {
        return getInstance().defaultVideoTitle;
    }

    public static String getDefaultYoutubeDescription() {
        return getInstance().defaultYoutubeDescription;
    }

    public static String getDefaultNicoNicoDescription() {
        return getInstance().defaultNicoNicoDescription;
    }

    public static String getDefaultYoutubeKeywords() {
        return getInstance().defaultYoutubeKeywords;
    }

    public static String getDefaultFacebookDescription() {
        return getInstance().defaultFacebookDescription;
    }

    public static String getDefaultTweet() {
        return getInstance().defaultTweet;
    }

    public static String getDefaultTwitterDescription() {
        return getInstance().defaultTwitterDescription;
    }

    public static String getDefaultEmailBody() {
        return getInstance().defaultEmailBody;
    }

    public static String getDefaultEmailSubject() {
        return getInstance().defaultEmailSubject;
    }

    ///// Listener Callbacks /////
    public static void addListener(NorratiaListener listener){
        getInstance().listeners.add(listener);
    }

    public static void setAudioSource(AudioSource audioSource) {
        getInstance();
        getRecorder().setAudioSource(audioSource);
    }

    public static void setAudioSettings(int targetSampleRate, int channelCount)
    {
        getInstance();
        getRecorder().initAudioConfig(targetSampleRate, channelCount);
    }

    public static void writeAudioData(float[] audioData, int count) {
        if (!isEnabled()) return;
        getInstance();
        getRecorder();
        // The audio write is static on RecordingWorker. getRecorder() above only makes sure the
        // worker exists and is running.
        RecordingWorker.writeAudioData(audioData, count);
    }

    public static void notifyViewDidAppear(){
        if (!isEnabled()) return;
        Norratia norratia = getInstance();
        // Checked again after getInstance(), matching the pattern of the other notify methods.
        if (!isEnabled()) return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaViewDidAppear();
        }
    }

    public static void notifyViewDidDisappear(){
        // Here, we precisely return to IDLE recording state.
        resetState();
        // Now, the user can begin a recording again.
        if (!isEnabled()) return;
        Norratia norratia = getInstance();
        if (!isEnabled()) return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaViewDidDisappear();
        }
    }

    public static void notifyViewDidNotAppear(boolean resetState) {
        // Callers pass false when another view or a recording still owns the state, so it is not
        // cleared from under them.
        if (resetState) {
            resetState();
        }
        
        if (!isEnabled()) return;
        Norratia norratia = getInstance();
        if (!isEnabled()) return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaViewDidNotAppear();
        }
    }

    public static void notifyVideoWillBeginUploading(String videoID, String type) {
        if (!isEnabled()) return;
        Norratia norratia = getInstance();
        if (!isEnabled()) return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaVideoWillBeginUploading(videoID, type);
        }
    }

    public static void notifyVideoUploadProgressed(String videoID, float percentComplete){
        if (!isEnabled()) return;
        Norratia norratia = getInstance();
        if (!isEnabled()) return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaVideoUploadProgressed(videoID, percentComplete);
        }
    }

    public static void notifyVideoFinishedUploading(String videoID, boolean success){
        if (!isEnabled()) return;
        Norratia norratia = getInstance();
        if (!isEnabled()) return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaVideoFinishedUploading(videoID, success);
        }
    }

    /**
     * Notifies all listeners that a video was shared to a site, and reports
     * successful Facebook and Twitter shares.
     */
    public static void notifyVideoSharedTo(String videoID, String siteName, boolean success){
        if (!isEnabled())
            return;
        Norratia norratia = getInstance();
        if (isEnabled()) {
            for (NorratiaListener listener : norratia.listeners) {
                listener.NorratiaVideoSharedTo(videoID, siteName, success);
                // siteName must not be null. The site-specific callbacks are sent in addition to
                // the generic one.
                if (siteName.equals("Facebook")) {
                    listener.NorratiaVideoSharedToFacebook(videoID, success);
                }
                if (siteName.equals("Twitter")) {
                    listener.NorratiaVideoSharedToTwitter(videoID, success);
                }
                if (siteName.equals("YouTube")) {
                    listener.NorratiaVideoSharedToYoutube(videoID, success);
                }
            }
        }
        
        // Only successful Facebook and Twitter shares are reported to ShareStats, and only while
        // enabled, because of the early return above.
        if (success) {
            if (siteName.equals("Facebook")) {
                ShareStats.report(6);
            }
            if (siteName.equals("Twitter")) {
                ShareStats.report(7);
            }
        }
    }

    /**
     * Notifies all listeners that a video thumbnail is ready at filePath.
     *
     * @see NorratiaListener#NorratiaVideoThumbnailReadyAtFilePath(String)
     */
    public static void notifyVideoThumbnailReadyAtFilePath(String filePath){
        if (!isEnabled())
            return;
        Norratia norratia = getInstance();
        if (!isEnabled())
            return;
        for (NorratiaListener listener : norratia.listeners) {
            listener.NorratiaVideoThumbnailReadyAtFilePath(filePath);
        }
    }

    public static boolean isAntiSocial() {
        getInstance();
        return Norratia.ANTI_SOCIAL;
    }

    public static void initializeDefaultVideoTitle() {
        Norratia norratia = getInstance();
        try {
            // Builds "<app label> Gameplay" from the application's label resource. Any failure,
            // such as no activity or an unresolvable label, gives the fixed fallback title.
            int nameRes = norratia.activity.getApplicationInfo().labelRes;
            norratia.defaultVideoTitle = norratia.activity.getString(nameRes) + " Gameplay";
        } catch (Throwable e) {
            norratia.defaultVideoTitle = "An Awesome Gameplay";
        }
    }

    public static void initializeVoiceOverlayActivated() {
        getInstance();
        // Only a value the app explicitly set is replayed. Without one, the stored preference or
        // the false default stands.
        if (voiceOverlayDefaultSet) setVoiceOverlayActivated(voiceOverlayDefault);
    }

    public static boolean usingUnity() {
        if (unityBridge != null) {
            return true;
        } else {
            return false;
        }
    }

    private static void attachUnityListener() {
        if (unityBridge != null) {
            addListener(unityBridge);
        }
    }

    private static boolean isInitialized() {
        getInstance();
        // Warns only when the recorder is already initialized, because callers then ignore the
        // whitelist change.
        if (getRecorder().isInitialized()) {
            NorratiaLog.logWarning("Calling whitelisting or blacklisting functions after initialization is deprecated!");
            NorratiaLog.logWarning("Perform all whitelist and blacklist modifications before initialization to enable/disable devices.");
        }
        getInstance();
        return getRecorder().isInitialized();
    }

    ////// Private Configuration Initialization //////
    private void configure(String key, String secret, String appName, int recordQuality) {
        this.developerKey = key;
        this.developerSecret = secret;
        this.applicationName = appName;

        // The following code sets the bit rate.
        if (recordQuality == TRAILER) {
            videoBitRate = 5000000;
        } else { // (videoType == STANDARD);
            videoBitRate = 2500000;
        }

        // Initialization is posted to the worker after the key and bit rate are set, so it sees
        // the configured values.
        getRecorder().postInitialize();
    }

    ////// Error Handling //////
    // Call this if something is going wrong in the camera/media encoder thread
    // in order to synchronize with the main thread and destroy the media encoder,
    // and disable Norratia to prevent future problems
    public static void fatalError(String error) {
        NorratiaLog.logError(error);
        NorratiaLog.logError("Shutting down.");
        getInstance();
        // Stop is posted before release so the worker ends any recording first. The state is then
        // forced to IDLE so the public state matches the stopped recorder.
        getRecorder().postStopRecording();
        getInstance();
        getRecorder().release();
        synchronized (stateLock) {
            state = RecorderState.IDLE;
        }

        // Listeners are notified only on the first fatal error. Because the flag is set first,
        // isEnabled() reports false to them.
        if(!fatalErrorOccurred) {
            fatalErrorOccurred = true;
            for(NorratiaListener listener : getInstance().listeners) {
                listener.NorratiaIsEnabledChanged(isEnabled());
            }
        }
    }

    // Returns whether a fatal error has occurred
    public static boolean fatalError() {
        return fatalErrorOccurred;
    }

    public static VoiceClipSet getVideoToShare() {
        return getInstance().lastVideo;
    }

    public static void setCurrentVideo(VoiceClipSet voiceClipSet) {
        getInstance().currentVideo = voiceClipSet;
    }

    public static void setLastVideo(VoiceClipSet voiceClipSet) {
        getInstance().lastVideo = voiceClipSet;
    }

    public static void setPerformanceTestEnabled(boolean enabled) {
        getInstance();
        getRecorder().setProfilingEnabled(enabled);
    }

    public static void setApplicationContextFrom(Context otherContext) {
        // Only the first context is kept. Later calls never replace one set by initActivity or an
        // earlier call.
        if (getInstance().applicationContext == null) {
            getInstance().applicationContext = otherContext.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        return getInstance().applicationContext;
    }

    public static int getResourceIdByName(String className, String name) {
        Norratia norratia = getInstance();
        // The package name is looked up once and cached. It requires an application context to
        // exist.
        if (norratia.packageName == null) {
            norratia.packageName = norratia.applicationContext.getPackageName();
        }
        Resources resources = norratia.applicationContext.getResources();
        int id = resources.getIdentifier(name, className, norratia.packageName);
        // getIdentifier returns 0 when nothing matches. Passing that id on makes the caller's
        // lookup throw Resources.NotFoundException, which the lookup helpers catch.
        if (id == 0) {
            NorratiaLog.logWarning("No resource with name " + name + ", class " + className + ", and package name " + norratia.packageName + " found, there's probably a Resources.NotFoundException coming...");
        }
        return id;
    }

    public static String getString(String name) {
        return getInstance().lookupString(name);
    }

    private String lookupString(String name) {
        String string = "";
        try {
            // A missing string gives "" instead of an exception.
            string = applicationContext.getString(getResourceIdByName("string", name));
        } catch (Resources.NotFoundException e) {
            NorratiaLog.logError("No string with name " + name + "found!");
            e.printStackTrace();
        }
        return string;
    }

    public static int getColor(String name) {
        return getInstance().lookupColor(name);
    }

    private int lookupColor(String name) {
        // A missing color gives 0.
        int color = 0;
        try {
            Resources resources = applicationContext.getResources();
            color = resources.getColor(getResourceIdByName("color", name));
        } catch (Resources.NotFoundException e) {
            NorratiaLog.logError("No color with name " + name + " found!");
            e.printStackTrace();
        }
        return color;
    }

    static int getDimension(String name) {
        return getInstance().lookupDimension(name);
    }

    private int lookupDimension(String name) {
        // A missing dimension gives 0 pixels.
        int dimension = 0;
        try {
            Resources resources = applicationContext.getResources();
            dimension = resources.getDimensionPixelSize(getResourceIdByName("dimen", name));
        } catch (Resources.NotFoundException e) {
            NorratiaLog.logError("No dimen with name " + name + " found!");
            e.printStackTrace();
        }
        return dimension;
    }

    /**
     * Set the logging level.
     * 
     * @param level
     *          <li>{@link android.util.Log#VERBOSE}
     *          <li>{@link android.util.Log#INFO}
     *          <li>{@link android.util.Log#WARN}
     *          <li>{@link android.util.Log#ERROR}
     */
    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }
    
    /**
     * Set the logging level.
     * 
     * @param isEnabled
     *          <li>true: use {@link android.util.Log#VERBOSE}
     *          <li>false: use a level above all others, which disables logging
     */
    public static void setLoggingEnabled(boolean isEnabled) {
        if(isEnabled)
            loggingLevel = Log.VERBOSE;
        else
            loggingLevel = 8;
    }
    
    public static final class NorratiaLog {
        private static String TAG = "Norratia";
        
        public static int logVerbose(String msg) {
            return printLog(Log.VERBOSE, TAG, msg);
        }
        
        public static int logInfo(String msg) {
            return printLog(Log.INFO, TAG, msg);
        }
        
        public static int logWarning(String msg) {
            return printLog(Log.WARN, TAG, msg);
        }
        
        public static int logError(String msg) {
            return printLog(Log.ERROR, TAG, msg);
        }
        
        public static int logVerbose(String tag, String msg) {
            return printLog(Log.VERBOSE, tag, msg);
        }
        
        public static int logWarning(String tag, String msg) {
            return printLog(Log.WARN, tag, msg);
        }
        
        public static int logError(String tag, String msg) {
            return printLog(Log.ERROR, tag, msg);
        }
        
        private static int printLog(int level, String tag, String msg) {
            if (loggingLevel <= level) {
                // Every message is prefixed with "Norratia: ", even when a custom tag is passed.
                // The return value is Log.println's result, or 0 when the message is filtered out.
                return Log.println(level, tag, "Norratia: " + msg);
            }
            return 0;
        }
    }

    public class MetadataType
    {
        public static final int LEVEL = 0;
        public static final int SCORE = 1;
        public static final int LIST = 2;
        public static final int OTHER = 1000;
    }

    public class ShareTarget {
        /**
         * BLANK marks an empty button slot and is the only value that may appear more than once in
         * setShareTargets.
         */
        public static final int BLANK = -1;
        public static final int FACEBOOK = 0;
        public static final int TWITTER = 1;
        public static final int YOUTUBE = 2;
        public static final int EMAIL = 3;
        public static final int LINE = 5;
        public static final int NICONICO = 6;
    }

}
