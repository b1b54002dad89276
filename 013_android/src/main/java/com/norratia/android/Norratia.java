/*
 * Records gameplay video from an OpenGL render loop on eligible devices, behind static methods
 * that work on one lazily created instance. Eligibility is worked out once from the SDK level and
 * a board whitelist, then cached. When it fails, nearly every public method does nothing or
 * returns null, "" or 0. Each frame the host calls beginDraw() before rendering, which builds or
 * rebuilds the VideoWriter, starts a deferred recording and binds the capture target. It then
 * calls endDraw() after rendering, which writes the captured frame at a throttled rate.
 * startRecording() and stopRecording() move videos between currentVideo and lastVideo, which
 * sharing and the metadata setters target.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Norratia {
	/**
	 * Marks a writer as needed, so the first beginDraw() creates and configures the VideoWriter
	 * before anything can record.
	 */
	private Norratia() {
		needsNewWriter = true;
	}
	/**
	 * Filled by addListener(), which does not reject duplicates, so a listener added twice is
	 * called twice.
	 */
	private ArrayList<NorratiaListener> listeners = new ArrayList<NorratiaListener>();
	/**
	 * Listeners are only called while Norratia is enabled; addListener() also refuses to register
	 * them otherwise.
	 */
	public void notifyViewDidAppear_() {
		if(isEnabled()) {
		for (NorratiaListener listener : listeners) {
			listener.NorratiaViewDidAppear();
		}
		}
	}
	public void notifyViewDidDisappear_() {
		if(isEnabled()) {
		for (NorratiaListener listener : listeners) {
			listener.NorratiaViewDidDisappear();
		}
		}
	}

	/**
	 * Created on first use by getInstance(); every static entry point works on this one object.
	 */
	private static Norratia instance = null;
	private AuthCenter authCenter;
	private Activity activity;

	/**
	 * Null until the first beginDraw() creates it; isRecording() checks for that.
	 */
	private VideoWriter videoWriter;
	/**
	 * currentVideo is the video being recorded and is null when idle; lastVideo keeps the most
	 * recently stopped one, for share() and the metadata setters.
	 */
	private Video currentVideo;
	private Video lastVideo;
	/**
	 * Set by the constructor, stopVideo() and resizeFramebuffers(), and consumed by beginDraw(),
	 * which then releases the old encoders and configures new ones.
	 */
	private boolean needsNewWriter;
	/**
	 * Set when startVideo() runs while a new writer is still needed; beginDraw() starts the video
	 * once the writer is configured.
	 */
	private boolean pendingStart;

	private VideoStatusListener videoStatusListener;

	/**
	 * Half the size given to resizeFramebuffers(), and this half size is what configureEncoders()
	 * receives; for example, 1920x1080 gives 960x540, and an odd width such as 1281 rounds down to
	 * 640.
	 */
	private int framebufferWidth;
	private int framebufferHeight;
	private MediaFormat audioFormat;
	/**
	 * Bits per second; setVideoQuality() doubles it for TRAILER.
	 */
	private int videoBitrate = 1250000;

	private String applicationName;
	private String defaultVideoTitle;
	private String defaultYoutubeDescription;
	private String defaultYoutubeKeywords;
	private String defaultFacebookDescription;
	private String defaultTweet;
	private String defaultTwitterDescription;
	private String defaultEmailBody;
	private String defaultEmailSubject;

	private FrameSource framebuffer;
	/**
	 * A copy of videoWriter.isRecording(), refreshed in each beginDraw().
	 */
	private boolean writerReady;

	/**
	 * enabled holds the cached answer of isEnabled(); enabledChecked says whether that answer is
	 * still valid and is cleared by every whitelist change.
	 */
	private static boolean enabled;
	private static boolean enabledChecked;

	/**
	 * isEnabled() matches the lowercase result of getBoard() against this set by exact string, so
	 * a name added with uppercase letters never matches.
	 */
	private static HashSet<String> whitelistedBoards;
	private static boolean allBoardsWhitelisted;

	private MixpanelAPI mixpanel;
	private boolean initialized;

	private static long lastTrackTime = 0;

	// ////////////////////////////////
	// Eligibility Check
	// ////////////////////////////////
	// Norratia is only enabled on whitelisted boards running API level 18 or higher.

	private static void invalidateEnabledCache() {
		// The warning means an earlier answer was already handed out and callers may have acted on
		// it.
		if (enabledChecked) {
			System.out.println("Warning: whitelist modified after isEnabled() called.");
		}
		enabledChecked = false;
	}

	public static void whitelistAllBoards() {
		allBoardsWhitelisted = true;
		invalidateEnabledCache();
	}

	/**
	 * With the flag off and the set empty, isEnabled() turns false on every board until a board is
	 * whitelisted again.
	 */
	public static void blacklistAllBoards() {
		allBoardsWhitelisted = false;
		whitelistedBoards.clear();
		invalidateEnabledCache();
	}

	public static void whitelistBoard(String board) {
		whitelistedBoards.add(board);
		invalidateEnabledCache();
	}

	public static void blacklistBoard(String board) {
		whitelistedBoards.remove(board);
		invalidateEnabledCache();
	}

	public static String getBoard() {
		// Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
		return Build.BOARD.toLowerCase(Locale.ENGLISH);
	}

	private static boolean isSdkCompatible() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return true;
		return false;
	}

	public static boolean isWhitelisted(String board) {
		// Checks only the board lists; isEnabled() also adds the SDK check.
		return allBoardsWhitelisted || whitelistedBoards.contains(board);
	}

	// ////////////////////////////////
	// Native Interface to FMOD Plugin
	// ////////////////////////////////
	static boolean unityPresent = false;
	static {
		// Runs once, when the class loads. The native audio library is loaded only if the Unity
		// player class is present, so native methods are reached only when unityPresent is true.
		// The set is also created and seeded here, so the whitelist methods work before any
		// instance exists.
		try {
			Class.forName("com.unity3d.player.UnityPlayer");
			unityPresent = true;
		} catch (ClassNotFoundException ex) {
			unityPresent = false;
		}
		if (unityPresent) {
			System.loadLibrary("kamcordaudio");
		}
		whitelistedBoards = new HashSet<String>();
		whitelistedBoards.add("mako");
		whitelistedBoards.add("flo");
		whitelistedBoards.add("grouper");
		whitelistedBoards.add("apq8064");
		whitelistedBoards.add("msm8960");
	}
	/**
	 * Backed by the library loaded above; calling one of these without it throws
	 * UnsatisfiedLinkError.
	 */
	public native static void pollFMODSystem();
	public native static void obtainAudioBytes(ByteBuffer buffer, int requestedBytes);
	public native static void setCircularBufferEnabled(boolean enabled);

	// ////////////////////////////////
	// General / Singleton
	// ////////////////////////////////
	private static void requestAudioBuffers(int bytesNeeded) {
		// Audio is drained only while writerReady is set, so nothing is pulled before the encoders
		// record or after beginDraw() sees that they have stopped.
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (norratia.writerReady) {
				norratia.videoWriter.drainAudio(bytesNeeded);
			}
		}
	}

	public static void setAudioFormat(int bitsPerSample, int sampleRate, int channels) {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			// The MIME type is built from the sample width; 16 bits, for example, gives
			// "audio/L16".
			norratia.audioFormat = MediaFormat.createAudioFormat("audio/L" + bitsPerSample, sampleRate, channels);
		}
	}

	public static MediaFormat getAudioFormat() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			return norratia.audioFormat;
		}
		return null;
	}

	private static Norratia getInstance() {
		if (instance == null) {
			instance = new Norratia();
		}
		return instance;
	}

	/**
	 * Quality codes for setVideoQuality(); any value other than TRAILER is treated as STANDARD.
	 */
	public static final int STANDARD = 0;
	public static final int TRAILER = 1;

	/**
	 * Storage is set up only when activity is non-null, but the credentials and the daily launch
	 * event are set either way. On the first setup in this process the game directory is deleted
	 * recursively, so files from earlier runs are removed; later calls keep it.
	 */
	public static void init(Activity activity, String developerKey, String developerSecret) {
		Norratia norratia = getInstance();
		if (activity != null) {
			norratia.activity = activity;
			// The storage layout is <external storage>/Norratia/<developerKey>.
			String rootPath = Environment.getExternalStorageDirectory().getPath() + "/Norratia";
			(new File(rootPath)).mkdir();
			String gameDirPath = rootPath + "/" + developerKey;
			File gameDir = new File(gameDirPath);
			if (!norratia.initialized) {
				Video.deleteRecursively(gameDir);
			}
			gameDir.mkdir();
			String storageDir = gameDirPath;
			Video.setStorageDir(storageDir);
			norratia.initialized = true;
		}
		Video.setDeveloperCredentials(developerKey, developerSecret);
		trackDAUs();
	}

	public static void initActivity(Activity activity) {
		Norratia norratia = getInstance();
		if (activity != null) {
			norratia.activity = activity;
		}
	}

	/**
	 * Does the same storage setup as init() without needing an activity, and also sets the quality
	 * and the application name; this overload uses STANDARD.
	 */
	public static void initKeyAndSecret(String devKey, String devSecret, String appName) {
		Norratia.getInstance().setup(devKey, devSecret, appName, STANDARD);
	}

	public static void initKeyAndSecret(String devKey, String devSecret, String appName, int videoQuality) {
		Norratia.getInstance().setup(devKey, devSecret, appName, videoQuality);
	}

	public static void startRecording() {
		if (isEnabled()) {
			// The event is tracked even when startVideo() only defers the start through
			// pendingStart.
			track("StartRecording", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
			Norratia.getInstance().startVideo();
		}
	}

	public static void stopRecording() {
		if (isEnabled()) {
			// true asks the video to package after stopping; resizeFramebuffers() passes false
			// instead.
			Norratia.getInstance().stopVideo(true);
		}
	}

	public static void pauseRecording() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (norratia.currentVideo != null) {
				norratia.currentVideo.pauseRecording();
			}
		}
	}

	public static void resumeRecording() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (norratia.currentVideo != null) {
				norratia.currentVideo.resumeRecording();
			}
		}
	}

	public static boolean isEnabled() {
		// When all boards are whitelisted, only the SDK level decides; otherwise the board must
		// also be in the set. For example, SDK 19 on "mako" gives true, and SDK 17 gives false on
		// any board.
		if (!enabledChecked) {
			enabled = isSdkCompatible();
			String board = getBoard();
			if (allBoardsWhitelisted) {
				if (!isSdkCompatible()) System.out.println("All boards whitelisted, still cannot use Norratia because SDK incompatable.");
				else System.out.println("TESTING ON BOARD: " + board);
			}
			else enabled &= whitelistedBoards.contains(board);
			enabledChecked = true;
		}
		return enabled;
	}

	public static void showView() {
		share();
	}

	public static void share() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			// Only lastVideo is shared, so a video that is still recording is never offered.
			norratia.shareVideo(norratia.lastVideo);
		}
	}

	public static void share(Video video) {
		if (isEnabled()) {
			Norratia.getInstance().shareVideo(video);
		}
	}

	public static boolean isRecording() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (norratia.videoWriter == null) return false;
			return Norratia.getInstance().videoWriter.isRecording();
		}
		else {
			return false;
		}
	}

	// ////////////////////////////////
	// Drawing
	// ////////////////////////////////
	public static void createFramebuffers(int width, int height) {
		if (isEnabled()) {
			Norratia.getInstance().resizeFramebuffers(width, height);
		}
	}

	/**
	 * Resizes only when the FrameSource reports a ready frame size.
	 */
	public static void createFramebuffersIfNeeded() {
		if (isEnabled()) {
			Norratia.getInstance().resizeIfNeeded();
		}
	}

	public static void deleteFramebuffers() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			// Releases the FrameSource but keeps the object, so getFramebuffer() hands back the
			// same instance afterwards.
			if (norratia.framebuffer != null) {
				norratia.framebuffer.release();
			}
		}
	}

	public static int norratiaFramebuffer() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			// Returns 0 when the feature is disabled or the writer is not recording.
			return norratia.writerReady ? norratia.getFramebuffer().getTextureId() : 0;
		}
		return 0;
	}

	/**
	 * Must follow beginDraw() with the GL context current. If a capture was due, it restores the
	 * default framebuffer 0 and passes the capture target to the writer. lastDrawTime moves only
	 * when writeFrame() succeeds, so after a failed write the next frame is still due.
	 */
	public static void endDraw() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (unityPresent) pollFMODSystem();

			if (norratia.writerReady) {
				// In seconds; only differences between these values are used.
				double newTime = System.nanoTime() * 1e-9;
				if (norratia.frameCapturePending) {
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
					norratia.getFramebuffer().unbind();
					if (norratia.videoWriter.writeFrame(norratia.getFramebuffer())) {
						norratia.lastDrawTime = newTime;
					}
				}
				// Capture the next frame only once enough time has passed since the last written one
				if (newTime - norratia.lastDrawTime > TARGET_FRAME_DURATION) {
					norratia.frameCapturePending = true;
				} else {
					norratia.frameCapturePending = false;
				}
			}
		}
	}

	/**
	 * frameTimerStart and frameCounter serve only the performance printout in beginDraw().
	 */
	private long frameTimerStart = 0;
	private int frameCounter = 0;
	private static boolean performanceTestEnabled = false;
	private double lastDrawTime;
	private static final double TARGET_FRAME_DURATION = 0.02222;
	/**
	 * Starts true, so the first frame of a recording is captured.
	 */
	private boolean frameCapturePending = true;

	public static void beginDraw() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (Norratia.performanceTestEnabled) {
				norratia.frameCounter++;
				norratia.frameCounter %= 200;
				if (norratia.frameCounter == 199) {
					long nowNS = System.nanoTime();
					// Printed once every 200 frames; dividing nanoseconds by 200 × 1,000,000 gives
					// the average milliseconds per frame.
					System.out.println((nowNS - norratia.frameTimerStart) / 200000000.0);
					norratia.frameTimerStart = nowNS;
				}
			}

			// Runs before the writer setup, so a size change found this frame sets needsNewWriter
			// and is applied in this same beginDraw().
			norratia.resizeIfNeeded();

			if (norratia.needsNewWriter) {
				if (norratia.videoWriter == null) {
					norratia.videoWriter = new VideoWriter();
				}
				else {
					norratia.videoWriter.releaseEncoders();
				}
				norratia.videoWriter.configureEncoders(norratia.framebufferWidth, norratia.framebufferHeight, unityPresent, false);
				norratia.needsNewWriter = false;
			}

			// Handled after the writer exists, because startVideo() only defers while
			// needsNewWriter is set.
			if (norratia.pendingStart) {
				norratia.startVideo();
				norratia.pendingStart = false;
			}

			// Recomputed every frame; it gates audio draining, frame writes and
			// norratiaFramebuffer().
			norratia.writerReady = norratia.videoWriter.isRecording();

			// Binds only when the previous endDraw() marked a capture as due and recording is
			// active, so the game draws into the capture target this frame; endDraw() unbinds it.
			if (norratia.frameCapturePending && norratia.writerReady) {
				norratia.getFramebuffer().bind();
			}
		}
	}

	// ////////////////////////////////
	// Listener Interface
	// ////////////////////////////////
	public static void setListener(VideoStatusListener listener) {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			norratia.videoStatusListener = listener;
		}
	}

	public static AuthCenter getAuthCenter() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			// Built with the activity known at the first call; a later initActivity() does not
			// update it.
			if (norratia.authCenter == null) {
				norratia.authCenter = new AuthCenter(norratia.activity);
			}
			return norratia.authCenter;
		}
		return null;
	}

	/**
	 * These defaults are stored only when enabled. The getters return "" when disabled, but null
	 * when enabled and never set.
	 */
	public static void setDefaultVideoTitle(String videoTitle) {
		if (isEnabled()) {
			Norratia.getInstance().defaultVideoTitle = videoTitle;
		}
	}

	public static void setDefaultYoutubeDescription(String description) {
		if (isEnabled()) {
			Norratia.getInstance().defaultYoutubeDescription = description;
		}
	}

	public static void setDefaultYoutubeKeywords(String keywords) {
		if (isEnabled()) {
			Norratia.getInstance().defaultYoutubeKeywords = keywords;
		}
	}

	public static void setDefaultFacebookDescription(String facebookDescription) {
		if (isEnabled()) {
			Norratia.getInstance().defaultFacebookDescription = facebookDescription;
		}
	}

	public static void setDefaultTweet(String theTweet) {
		if (isEnabled()) {
			Norratia.getInstance().defaultTweet = theTweet;
		}
	}

	public static void setDefaultTwitterDescription(String theTweet) {
		if (isEnabled()) {
			Norratia.getInstance().defaultTwitterDescription = theTweet;
		}
	}

	public static void setDefaultEmailBody(String emailBody) {
		if (isEnabled()) {
			Norratia.getInstance().defaultEmailBody = emailBody;
		}
	}

	public static void setDefaultEmailSubject(String emailSubject) {
		if (isEnabled()) {
			Norratia.getInstance().defaultEmailSubject = emailSubject;
		}
	}
	
	/**
	 * No enablement check. NorratiaAnalytics' constructor calls getContentResolver() on this, so
	 * init() or initActivity() must set an activity before the first tracked event.
	 */
	static Activity getActivity() {
        return Norratia.getInstance().activity;
	}
	
	// ////////////////////////////////
	// Game Metadata
	// ////////////////////////////////
	public static void setLevelAndScore(String level, double score) {
		if (isEnabled()) {
			setLevel(level);
			setScore(score);
		}
	}

	private static Video getActiveVideo() {
		// Targets the video being recorded, or else the last stopped one; it is null before any
		// recording.
		Video video = null;
		if (Norratia.getInstance().currentVideo != null) video = Norratia.getInstance().currentVideo;
		else if (Norratia.getInstance().lastVideo != null) video = Norratia.getInstance().lastVideo;
		return video;
	}
	
	public static String version() {
		if (isEnabled())
			return version_;
		else
			return "";
	}

	public static void setLevel(String level) {
		if (isEnabled()) {
			Video video = getActiveVideo();
			if (video != null) video.level = level;
		}
	}

	public static void setScore(double score) {
		if (isEnabled()) {
			Video video = getActiveVideo();
			if (video != null) video.score = score;
		}
	}

	public static void setVideoMetadata(String jsonString) {
		if (isEnabled()) {
			try {
				Video video = getActiveVideo();
				if (video == null) return;
				video.setMetadataDict(jsonString);
			} catch (JSONException e) {
				// Parse errors are printed and dropped; the caller gets no signal.
				e.printStackTrace();
			}
		}
	}

	// ////////////////////////////////
	// Internals
	// ////////////////////////////////
	private void setup(String devKey, String devSecret, String appName, int videoQuality) {
		String rootPath = Environment.getExternalStorageDirectory().getPath() + "/Norratia";
		(new File(rootPath)).mkdir();
		setVideoQuality(videoQuality);
		String gameDirPath = rootPath + "/" + devKey;
		File gameDir = new File(gameDirPath);
		if (!initialized) {
			Video.deleteRecursively(gameDir);
		}
		gameDir.mkdir();
		String storageDir = gameDirPath;
		Video.setStorageDir(storageDir);
		initialized = true;
		Video.setDeveloperCredentials(devKey, devSecret);
		trackDAUs();
		applicationName = appName;
	}

	private void startVideo() {
		// Does nothing while a video is recording. If the writer must be rebuilt first, it only
		// sets pendingStart, and beginDraw() calls it again once the encoders are configured.
		if (currentVideo == null) {
			if (needsNewWriter) {
				pendingStart = true;
				return;
			}
			currentVideo = new Video(videoWriter);
			currentVideo.setListener(videoStatusListener);
			getFramebuffer().prepare();
			currentVideo.startRecording();
		}
	}

	private void stopVideo(boolean packageAfterStop) {
		// Also runs when nothing is recording: needsNewWriter is set regardless, so every stop or
		// resize reconfigures the encoders on the next beginDraw().
		if (currentVideo != null) {
			currentVideo.stopRecording(packageAfterStop);
			lastVideo = currentVideo;
		}
		currentVideo = null;
		needsNewWriter = true;
	}

	static Video getLastVideo() {
		return getInstance().lastVideo;
	}

	private void shareVideo(Video video) {
		// A null video, or one whose stop did not succeed, shows a dialog instead; both branches
		// need activity to be set.
		if (video != null && video.stopSucceeded) {
			Intent shareIntent = new Intent(activity, ShareActivity.class);
			activity.startActivity(shareIntent);
		}
		else {
			String message = "No complete video available.";
			DialogFragment newFragment = new MessageDialogFragment(message);
			newFragment.show(activity.getFragmentManager(), message);
		}
	}

	// ////////////////////////////////
	// Framebuffer
	// ////////////////////////////////
	private FrameSource getFramebuffer() {
		if (framebuffer == null) {
			framebuffer = new FrameSource(2);
		}
		return framebuffer;
	}

	private void resizeFramebuffers(int width, int height) {
		trackDAUs();
		// A recording in progress is stopped without packaging before the size changes. The
		// FrameSource gets the full size, while the encoders get half of it through
		// needsNewWriter.
		stopVideo(false);
		framebufferWidth = width / 2;
		framebufferHeight = height / 2;
		getFramebuffer().resize(width, height);
		needsNewWriter = true;
	}

	private void resizeIfNeeded() {
		FrameSize frameSize = getFramebuffer().acquireFrame();
		if (frameSize.ready) {
			resizeFramebuffers(frameSize.width, frameSize.height);
		}
	}

	/**
	 * No enablement check; toggles the 200-frame timing printout in beginDraw().
	 */
	public static void setPerforancetTestEnabled(boolean testEnabled) {
		performanceTestEnabled = testEnabled;
	}

	// ////////////////////////////////
	// Video Settings
	// ////////////////////////////////
	public static void setVideoQuality(int videoQuality) {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			if (videoQuality == TRAILER) {
				norratia.videoBitrate = 2500000;
			}
			else {
				norratia.videoBitrate = 1250000;
			}
		}
	}

	public static String getDeveloperKey() {
		if (isEnabled()) {
			return Video.getDeveloperKey();
		}
		// Returns null when disabled, unlike the string getters below, which return "".
		return null;
	}

	public static String getApplicationName() {
		if (isEnabled()) {
			return Norratia.getInstance().applicationName;
		}
		return "";
	}

	public static int getVideoBitrate() {
		if (isEnabled()) {
			return Norratia.getInstance().videoBitrate;
		}
		return 0;
	}

	public static String getDefaultVideoTitle() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultVideoTitle;
		}
		return "";
	}

	public static String getDefaultYoutubeDescription() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultYoutubeDescription;
		}
		return "";
	}

	public static String getDefaultYoutubeKeywords() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultYoutubeKeywords;
		}
		return "";
	}

	public static String getDefaultFacebookDescription() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultFacebookDescription;
		}
		return "";
	}

	public static String getDefaultTweet() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultTweet;
		}
		return "";
	}

	public static String getDefaultTwitterDescription() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultTwitterDescription;
		}
		return "";
	}

	public static String getDefaultEmailBody() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultEmailBody;
		}
		return "";
	}

	public static String getDefaultEmailSubject() {
		if (isEnabled()) {
			return Norratia.getInstance().defaultEmailSubject;
		}
		return "";
	}
	
	public static MixpanelAPI getMixpanel() {
		if (isEnabled()) {
			Norratia norratia = Norratia.getInstance();
			// Created with the activity known at the first call; the null returned when disabled
			// is absorbed by trackIfSampled()'s catch.
			if (norratia.mixpanel == null) {
				norratia.mixpanel = MixpanelAPI.getInstance(norratia.activity, "YOUR_MIXPANEL_TOKEN");
			}
			return norratia.mixpanel;
		}
		return null;
	}
	
	public static void addListener(NorratiaListener listener) {
		if (isEnabled()) {
			Norratia.getInstance().listeners.add(listener);
		}
	}

	public static void notifyViewDidAppear() {
		if (isEnabled()) {
			Norratia.getInstance().notifyViewDidAppear_();
		}
	}
	
	public static void notifyViewDidDisappear() {
		if (isEnabled()) {
			Norratia.getInstance().notifyViewDidDisappear_();
		}
	}
	
	public static final String version_ = "0.9.3";
	
	public static void track(String event, JSONObject properties, NorratiaAnalytics.KC_ANALYTICS_TYPE analyticsType) {
		// No enablement check; every event goes to the analytics object, which is created on first
		// use.
		NorratiaAnalytics.sharedInstance().track(event, properties, analyticsType);
	}

	public static void trackDAUs() {
		long now = System.currentTimeMillis();
		// 86,400,000 milliseconds per day gives whole days since the epoch. init(), setup() and
		// every resize call this, so AppLaunched is tracked each time the count is positive.
		long timeSinceEpoch = now / (1000 * 60 * 60 * 24);
		if (timeSinceEpoch > 0) {
			JSONObject properties = new JSONObject();
			try {
				String isFirst = "Yes";
				properties.put("First Track Since App Launch", isFirst);
			} catch (JSONException e) {}
			Norratia.track("AppLaunched", properties, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
		}
	}
}
