/*
 * Records gameplay drawn with OpenGL ES into video files on Android and handles sharing of the
 * result, through one lazily created instance behind static entry points. Nearly every public call
 * first asks isEnabled(), which combines an API level check, a board whitelist and a latched
 * disable flag. When that check fails, the call does nothing or returns an empty value. Each frame
 * the host must call beginDraw() before rendering and endDraw() after it. beginDraw checks the
 * surface size, restarts the encoder when flagged and binds an offscreen framebuffer; endDraw
 * blits that buffer to the screen and hands it to the encoder. startRecording and stopRecording
 * only create or finish a Video, and the writer restart they rely on happens in the next
 * beginDraw.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Environment;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the recording state for the whole process in a single instance; the constructor is
 * private, so getInstance() is the only way to reach it.
 */
public class Norratia {

    /**
     * Quality values accepted by initKeyAndSecret and setVideoQuality; TRAILER selects 2,500,000
     * bit/s and any other value selects 1,250,000.
     */
    public static final int STANDARD = 0;
    public static final int TRAILER = 1;
	/**
	 * Created by the first getInstance() call and never replaced afterwards.
	 */
	private static Norratia instance = null;
	
	private static boolean supported;
	private static boolean loggingEnabled;
	private static boolean allBoardsWhitelisted;
	/**
	 * Set once isEnabled() has computed supported; every whitelist mutator clears it so the next
	 * isEnabled() recomputes.
	 */
	private static boolean supportChecked;
	/**
	 * Once true, isEnabled() returns false for the rest of the process; beginDraw sets it when the
	 * configured writer has no video codec.
	 */
	private static boolean sdkIncompatibleOrDisabled;
	private static HashSet<String> boardWhitelist;
	/**
	 * System.nanoTime() of the last affinity reset in beginDraw, used to space resets ten seconds
	 * apart.
	 */
	private static long lastAffinityNanos;

	private static long lastTimestamp;
	
    public static final String version_ = "0.9.4";  // Norratia SDK version

    /**
     * False until the first init that sets up storage; while it is false, init deletes the key
     * directory before recreating it, so leftovers from an earlier process are removed exactly
     * once.
     */
    private boolean initialized;

	private ArrayList<NorratiaListener> listeners = new ArrayList<NorratiaListener>();
	private MixpanelAPI mixpanel;
	private AuthCenter authCenter;
	
	private Activity activity;
	private VideoWriter videoWriter;
	private Video currentVideo;
	private Video lastVideo;
	/**
	 * Starts true so the first enabled beginDraw creates and configures the writer;
	 * stopCurrentVideo and createFramebufferForSize set it again.
	 */
	private boolean needsWriterRestart = true; 
	/**
	 * Set when startRecording arrives while a writer restart is still pending; beginDraw starts
	 * the video right after the restart.
	 */
	private boolean pendingStart;
	private VideoStatusListener videoStatusListener;
	/**
	 * Encoder size, half or a quarter of the surface size, chosen in createFramebufferForSize and
	 * passed to the writer in beginDraw.
	 */
	private int framebufferWidth;
	private int framebufferHeight;
	private MediaFormat audioFormat;
    /**
     * The default equals the STANDARD rate that setVideoQuality picks.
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

    /**
     * Built by the static initializer when the Unity player is found, handed to addListener by the
     * first init call, and then cleared.
     */
    private static UnityListener unityListener;

	static public void setLoggingEnabled(boolean value) {
		loggingEnabled = value;
	}

	public static void debugLog(String message) {
		if (loggingEnabled) System.out.println("Norratia: " + message);
	}
	
	/**
	 * Every whitelist mutator calls this. The warning prints regardless of loggingEnabled because
	 * a result already returned to the host may now be stale.
	 */
	private static void invalidateSupportCheck() {
		if (supportChecked) 
			System.out.println("Norratia: WARNING whitelist modified after isEnabled() called.");
		supportChecked = false;
	}

	/**
	 * Whitelists all boards, meaning that all Android devices that Norratia supports will be able to use Norratia.
	 * This should only be called for testing purposes on non-whitelisted boards.
	 */
	public static void whitelistAllBoards() {
		debugLog("Whitelisting all boards.");
		allBoardsWhitelisted = true;
		invalidateSupportCheck();
	}
	
	public static void blacklistAllBoards() {
		debugLog("Blacklisting all boards.");
		allBoardsWhitelisted = false;
		// This also clears the built-in entries, so isEnabled() is false on every board until
		// boards are whitelisted again.
		boardWhitelist.clear();
		invalidateSupportCheck();
	}
	
	public static void whitelistBoard(String boardName) {
		debugLog("Whitelisting " + boardName);
		boardWhitelist.add(boardName);
		invalidateSupportCheck();
	}
	
	public static void blacklistBoard(String boardName) {
		debugLog("Blacklisting " + boardName);
		boardWhitelist.remove(boardName);
		invalidateSupportCheck();
	}

	/**
	 * Lowercased with an English locale so that matching against the lowercase whitelist entries
	 * is not changed by locales with special casing rules.
	 */
	static public String getBoard() {
		return android.os.Build.BOARD.toLowerCase(Locale.ENGLISH);
	}

	private static boolean isSdkSupported() {
		return (android.os.Build.VERSION.SDK_INT >= 18);
	}

	/**
	 * Runs the same board test that isEnabled() applies to the current board. The name is matched
	 * exactly as given, so callers should pass lowercase, as getBoard() returns.
	 */
	public static boolean isWhitelisted(String boardName) {
		if (allBoardsWhitelisted ||
				boardWhitelist.contains(boardName)) {
			return true;
		}
		return false;
	}

    /**
     * Implemented in the native libraries loaded by the static initializer; calling them before
     * those libraries are loaded raises UnsatisfiedLinkError.
     */
    public static native void pollFMODSystem();
    public static native void obtainAudioBytes(ByteBuffer buffer, int length);
    public static native void setCircularBufferEnabled(boolean enable);

    private static native void setCurrentThreadAffinity(int mode);
    /**
     * Package-level wrapper so other classes in the package can reach the private native method;
     * beginDraw calls it with 0 every ten seconds.
     */
    static void setThreadAffinity(int mode) { setCurrentThreadAffinity(mode); }

	/**
	 * Passes an audio size request to the writer only while the recording flag from the last
	 * beginDraw is set.
	 */
	private static void requestAudioBuffers(int size) {
        if (isEnabled()) {
            final Norratia norratia = getInstance();
            if (norratia.recording)
                norratia.videoWriter.feedAudio(size);
        }
	}
	
	/**
	 * Builds a raw PCM MIME type from the sample width; for example 16 bits, 44100 Hz and 2
	 * channels give "audio/L16" at 44100 Hz stereo. The call is ignored when disabled.
	 */
	public static void setAudioFormat(int bitsPerSample, int sampleRate, int channelCount) {
        if (isEnabled()) {
            final Norratia norratia = getInstance();
            norratia.audioFormat = MediaFormat.createAudioFormat("audio/L" + bitsPerSample, sampleRate, channelCount);
        }
	}
	
	public static MediaFormat getAudioFormat() {
        if (isEnabled()) {
            final Norratia norratia = getInstance();
            return norratia.audioFormat;
        }
        return null;
	}

    /**
     * Copy of videoWriter.isRunning() refreshed at the end of each enabled beginDraw; endDraw,
     * norratiaFramebuffer and requestAudioBuffers read this flag instead of asking the writer.
     */
    private boolean recording;

	static {

        // Runs once at class load. It detects Unity by reflection, loads the native libraries,
        // seeds the board whitelist and resets flags. This is the only place boardWhitelist is
        // created, so the whitelist methods depend on it having run.
        unityAvailable = false;

        // Check to see if this is a unity build.
        try {
            String className = "com.unity3d.player.UnityPlayer";
            Class<?> unityPlayer = Class.forName(className);

            String methodName = "UnitySendMessage";
            Class<?>[] methodPar = { String.class, String.class, String.class };

            // getMethod finds only a public method taking exactly three Strings; otherwise
            // NoSuchMethodException leaves Unity unavailable.
            Method unitySendMessage = unityPlayer.getMethod(methodName, methodPar);

            // If we reach this point, Unity support is available.
            unityListener = new UnityListener(unityPlayer, unitySendMessage);
            unityAvailable = true;
        } catch (ClassNotFoundException clsNFound) {
            unityAvailable = false;
        } catch (NoSuchMethodException methNFound) {
            unityAvailable = false;
        }

        // The extra audio library is loaded only when Unity was detected; endDraw likewise calls
        // pollFMODSystem only in that case.
        if (Norratia.unityAvailable) {
            try {
                debugLog("Loading libkamcordaudio.so...");
                System.loadLibrary("kamcordaudio");
                debugLog("...done.");
            } catch (Exception e) {
                debugLog("Loading library threw Exception.");
                e.printStackTrace();
            }
        }

		try {
			debugLog("Loading libkamcord.so...");
			System.loadLibrary("norratia");
			debugLog("...done.");
		} catch (Exception e) {
			debugLog("Loading library threw Exception.");
			e.printStackTrace();
		}

		// Entries are compared with getBoard() output, so they must be lowercase; the HashSet
		// keeps a single copy of a repeated name.
		boardWhitelist = new HashSet<String>();
		boardWhitelist.add("grouper");
		boardWhitelist.add("flo");
		boardWhitelist.add("hammerhead");
		boardWhitelist.add("mako");
		boardWhitelist.add("razor");
		boardWhitelist.add("razorg");
		boardWhitelist.add("grouper");
		boardWhitelist.add("tilapia");
		boardWhitelist.add("maguro");
        boardWhitelist.add("apq8064");
        boardWhitelist.add("msm8960");

        // Set only at the end of this block, so the debugLog calls earlier in the block run while
        // logging is still false and print nothing.
        loggingEnabled = true;
        sdkIncompatibleOrDisabled = false;
        lastAffinityNanos = 0;
        lastTimestamp = 0;
        performanceTestEnabled = false;
	}

	/**
	 * Creates the single instance on first use, without locking; every static entry point goes
	 * through here.
	 */
	private static Norratia getInstance() {
		if (instance == null) {
			instance = new Norratia();
		}
		return instance;
	}

	private Norratia() {
	}

	static private void addPendingListener() {
		// Registers the Unity listener once, on first initialization.
		if (unityListener != null) {
			// addListener stores the listener only when isEnabled() is true, but the field is
			// cleared either way, so on an unsupported device the Unity listener is not kept.
			addListener(unityListener);
			unityListener = null;
		}
	}
	/**
	 * Does the same storage and credential setup as initInternal, without choosing a quality or an
	 * app name. A null activity skips all directory work, but the credentials are still stored and
	 * the launch is still tracked.
	 */
	public static void init(Activity activity, String key, String secret) {
		Norratia norratia = Norratia.getInstance();
		addPendingListener();
		if(activity != null){
			norratia.activity = activity;
			// Videos are stored under external storage in Norratia/<key>. mkdir creates only one
			// level, which is why the root is made before the key directory.
			String rootPath = Environment.getExternalStorageDirectory().getPath() + "/Norratia";
			File rootDir = new File(rootPath);
			rootDir.mkdir();
			
			String path = rootPath + "/" + key;
			File dir = new File(path);
			// Wipes the key directory only on the first init in this process; later calls keep
			// whatever this process has already recorded.
			if (!norratia.initialized) {
				Video.deleteRecursively(dir);
			}
			dir.mkdir();
			Video.setStorageDirectory(path);
			norratia.initialized = true;
		}
		
		Video.setDeveloperCredentials(key, secret);
		Norratia.trackDAUs();
	}
	
	/**
	 * Stores the activity used for share screens, dialogs, AuthCenter and the analytics client,
	 * without touching storage; a null activity is logged and the previous one is kept.
	 */
	public static void initActivity(Activity activity) {
		Norratia.debugLog("initActivity called.");

        if (activity == null)
            Norratia.debugLog("Activity null.");

		Norratia norratia = Norratia.getInstance();
		Norratia.addPendingListener();
		if(activity != null){
			norratia.activity = activity;
		}
	}
	
	public static void initKeyAndSecret(String key, String secret, String appName) {
		Norratia.debugLog("initKeyAndSecret called.");
		Norratia.debugLog("key = " + key);
		Norratia.debugLog("appName = " + appName);

        // Defaults the quality to STANDARD.
        Norratia.getInstance().initInternal(key, secret, appName, STANDARD);
	}

    public static void initKeyAndSecret(String key, String secret, String appName, int quality) {
        Norratia.debugLog("initKeyAndSecret called with quality.");
        Norratia.debugLog("key = " + key);
        Norratia.debugLog("appName = " + appName);
        Norratia.debugLog("quality = " + quality);

        Norratia.getInstance().initInternal(key, secret, appName, quality);
    }

    /**
     * Mirrors the storage setup in init(). Quality is applied through setVideoQuality, which does
     * nothing while isEnabled() is false, leaving the default bitrate.
     */
    private void initInternal(String key, String secret, String appName, int quality) {
        addPendingListener();
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/Norratia";
        File rootDir = new File(rootPath);
        rootDir.mkdir();
        setVideoQuality(quality);

        String path = rootPath + "/" + key;
        File dir = new File(path);
        if (!initialized) {
            Video.deleteRecursively(dir);
        }
        dir.mkdir();
        Video.setStorageDirectory(path);
        initialized = true;

        Video.setDeveloperCredentials(key, secret);
        Norratia.trackDAUs();
        applicationName = appName;
    }

	/**
	 * The event is tracked before the start, and startNewVideo may defer the real start until the
	 * next beginDraw.
	 */
	public static void startRecording() {
        if (Norratia.isEnabled()) {
            Norratia.track("startRecording", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
            Norratia.debugLog("startRecording called.");
            final Norratia norratia = Norratia.getInstance();
            norratia.startNewVideo();
        } else {
            Norratia.debugLog("startRecording called with Norratia disabled.");
        }
	}
	
	/**
	 * Passes true so the video also stops audio, unlike the stop inside createFramebufferForSize;
	 * any stop forces a writer restart on the next beginDraw.
	 */
	public static void stopRecording() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = Norratia.getInstance();
            norratia.stopCurrentVideo(true);
            Norratia.debugLog("stopRecording called.");
        } else {
            Norratia.debugLog("stopRecording called with Norratia disabled.");
        }
	}

    /**
     * Does nothing when no video is in progress, including while a start is still pending.
     */
    public static void pauseRecording() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = Norratia.getInstance();
            if (norratia.currentVideo != null) norratia.currentVideo.pauseRecording();
        }
    }

    public static void resumeRecording() {
        if (Norratia.isEnabled()) {
            Norratia norratia = Norratia.getInstance();
            if (norratia.currentVideo != null) norratia.currentVideo.resumeRecording();
        }
    }

	/**
	 * The disable flag is checked on every call and overrides the cached result. Otherwise the
	 * result is computed once and reused until a whitelist change clears supportChecked. For
	 * example, board "flo" on API 19 gives true, "flo" on API 17 gives false, and with all boards
	 * whitelisted only the API check counts.
	 */
	static public boolean isEnabled() {
        if (sdkIncompatibleOrDisabled) {
            supported = false;
            return false;
        }
		if (!supportChecked) {
			debugLog("Checking support...");
			supported = isSdkSupported();

			String currentBoard = getBoard();

			// When all boards are whitelisted the board list is not consulted at all; this branch
			// only prints which board is being tested.
			if (allBoardsWhitelisted) {
				if (!isSdkSupported()) {
					System.out.println("Norratia: All boards whitelisted, still cannot use Norratia because SDK incompatable.");
				} else {
					System.out.println("TESTING ON BOARD: " + currentBoard);
				}
			} else if (!boardWhitelist.contains(currentBoard)) {
				supported = false;
				debugLog("Board " + currentBoard + " not on whitelist.");
			}
			debugLog("...done.");
			supportChecked = true;
		}
		return supported;
	}
	
	/**
	 * Same as share().
	 */
	public static void showView() {
		Norratia.share();
	}
	
	/**
	 * Shares the last finished video; a video still recording is not used, because lastVideo is
	 * set only in stopCurrentVideo.
	 */
	public static void share() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = getInstance();
            norratia.shareVideo(norratia.lastVideo);
        }
	}
	
	public static void share(Video video) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.shareVideo(video);
        }
	}
	
	/**
	 * Asks the writer directly, so the answer can differ from the recording flag until the next
	 * beginDraw refreshes it.
	 */
	public static boolean isRecording() {
        if (Norratia.isEnabled()) {
            if (Norratia.getInstance().videoWriter == null) return false;
            return (Norratia.getInstance().videoWriter.isRunning());
        }
        return false;
    }

    /**
     * Forces a rebuild at the given surface size, which stops any video and schedules a writer
     * restart.
     */
    public static void createFramebuffers(int width, int height) {
        if (Norratia.isEnabled()) {
            final Norratia norratia = getInstance();
            norratia.createFramebufferForSize(width, height);
        }
    }

    public static void createFramebuffersIfNeeded() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = getInstance();
            norratia.checkFramebufferInfo();
        }
    }

    /**
     * Releases the renderer's GL resources but keeps the object, so a later getFramebuffer()
     * returns the same renderer.
     */
    public static void deleteFramebuffers() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = getInstance();

            if (norratia.framebuffer != null) {
                Norratia.debugLog("Deleting framebuffer.");
                norratia.framebuffer.release();
            } else {
                Norratia.debugLog("Attempt to delete framebuffers with no openGL object.");
            }
        }
    }

    /**
     * Returns the offscreen framebuffer name the host should render into while recording, and 0,
     * the default window framebuffer, otherwise.
     */
    public static int norratiaFramebuffer() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = Norratia.getInstance();

            if (norratia.recording)
                return norratia.getFramebuffer().getCurrentFramebuffer();
            else
                return 0;
        }
        return 0;
    }

	/**
	 * Must follow the host's rendering each frame, after the beginDraw call for that frame.
	 */
	public static void endDraw() {
        if (Norratia.isEnabled()) {
            final Norratia norratia = Norratia.getInstance();

            if (unityAvailable) {
                pollFMODSystem();
            }

            if (norratia.recording) {

                // nanoTime converted to seconds as a double; only differences are used, so its
                // arbitrary origin does not matter.
                double currentTime = System.nanoTime() * 1e-9;

                // framebufferNeeded was decided at the previous endDraw and made beginDraw bind
                // the offscreen buffer. This frame's image therefore sits there and must be copied
                // to framebuffer 0, or it would never reach the screen.
                if (norratia.framebufferNeeded) {

                    // Blit to the screen
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    norratia.getFramebuffer().drawCurrent();

                    // lastFramebufferTime advances only when the writer accepts the frame, so
                    // after a rejected frame the next one is eligible again at once.
                    if (norratia.videoWriter.encodeFrame(norratia.getFramebuffer()))
                        norratia.lastFramebufferTime = currentTime;
                }

                // Limits capture to one frame per 0.02222 s, about 45 per second. Example: with
                // the last encode at 10.000 s and now at 10.015 s, the gap is 0.015, so the next
                // frame renders straight to the screen. At 10.030 s the gap is 0.030 and the next
                // frame is captured.
                if (currentTime - norratia.lastFramebufferTime > 0.02222) {
                    norratia.framebufferNeeded = true;
                } else
                    norratia.framebufferNeeded = false;
            }
        }
    }

	/**
	 * Counters for the optional performance test in beginDraw; frame times are split by whether a
	 * recording was running.
	 */
	private long lastIntervalNanos = 0;
    private long lastFrameNanos = 0;
	private int frameCounter = 0;
    private int withRecordFrames = 0;
    private long withRecordNanos = 0;
    private int sansRecordFrames = 0;
    private long sansRecordNanos = 0;
    private double lastFramebufferTime;
    private boolean framebufferNeeded = true;
	
	/**
	 * Must run before the host renders each frame, with the GL context current, because it may
	 * create the encoder and bind the offscreen framebuffer.
	 */
	public static void beginDraw() {
		final long timeNanos = System.nanoTime();
		
		// Reset affinity every ten seconds.
		if ((timeNanos - lastAffinityNanos) > 10000000000L) {
			setThreadAffinity(0);
			lastAffinityNanos = timeNanos;
		}
		
		if (Norratia.isEnabled()) {
			final Norratia norratia = Norratia.getInstance();
            if (Norratia.performanceTestEnabled) {
                long currentTime = System.nanoTime();
                // The first measured frame only records its timestamp, because there is no earlier
                // frame to measure against.
                if (norratia.lastFrameNanos != 0) {
                    if (Norratia.isRecording()) {
                        norratia.withRecordNanos += (currentTime - norratia.lastFrameNanos);
                        norratia.withRecordFrames++;
                    } else {
                        norratia.sansRecordNanos += (currentTime - norratia.lastFrameNanos);
                        norratia.sansRecordFrames++;
                    }
                }
                norratia.lastFrameNanos = currentTime;
                norratia.frameCounter++;
                // The counter cycles through 0..199, so the report prints once every 200 frames.
                norratia.frameCounter %= 200;
                if (norratia.frameCounter == 199) {
                    // Dividing the elapsed nanoseconds by 2e8, that is 1e6 per millisecond times
                    // 200 frames, gives the average frame time in ms; 3.4e9 ns prints 17.000. The
                    // two averages are cumulative since the test began, not per interval.
                    double intervalObserved = (currentTime - norratia.lastIntervalNanos)/(100*2.0e6);
                    double sansAverageTime = norratia.sansRecordNanos/(norratia.sansRecordFrames*1.0e6);
                    double withAverageTime = norratia.withRecordNanos/(norratia.withRecordFrames*1.0e6);

                    System.out.printf("interval: %.3f  sans-rec: %.3f with-rec: %.3f  penalty: %.3f\n",
                            intervalObserved, sansAverageTime, withAverageTime, withAverageTime - sansAverageTime);
                    norratia.lastIntervalNanos = currentTime;
                }
		    }
			// Checking the surface first lets a size change set needsWriterRestart, so the restart
			// below uses the new encoder size in the same frame.
			norratia.checkFramebufferInfo();

            // Restart the writer when a new framebuffer was created or a video was stopped.
            if (norratia.needsWriterRestart) {
                Norratia.debugLog("Inside beginDraw, restarting writer.");
                if (norratia.videoWriter == null) {
                    // The writer is created lazily here, so videoWriter stays null until the first
                    // enabled beginDraw; startNewVideo defers until then because
                    // needsWriterRestart starts true.
                    norratia.videoWriter = new SurfaceVideoEncoder();
                } else {
                    norratia.videoWriter.releaseCodecs();
            }
            // Configured with the reduced encoder size, not the surface size; the audio argument
            // follows whether Unity was detected.
            norratia.videoWriter.configure(norratia.framebufferWidth, norratia.framebufferHeight,
                    Norratia.unityAvailable, true);

                if (norratia.videoWriter.videoCodec == null) {
                    System.out.println("Norratia: No video codec available.  Shutting down.");
                    // Latches the disable flag, so every later isEnabled() call returns false for
                    // the rest of the process.
                    sdkIncompatibleOrDisabled = true;
                }

                // Provides some indication as to why audio isn't recording.
                if (Norratia.unityAvailable && norratia.videoWriter.videoCodec != null && norratia.videoWriter.audioCodec == null) {
                    System.out.println("Norratia: No audio codec available.  Attempting to proceed with video only.");
            }

            // Cleared even when codecs are missing, so the restart is not retried every frame.
            norratia.needsWriterRestart = false;
		}
		
            // Start a video that was requested while the writer was waiting to restart.
            if (norratia.pendingStart) {
                Norratia.debugLog("Starting recording.");
                norratia.startNewVideo();
                norratia.pendingStart = false;
    }

            // Refreshing the flag after any pending start lets this same frame bind the offscreen
            // buffer as soon as the writer runs.
            norratia.recording = norratia.videoWriter.isRunning();
            if (norratia.framebufferNeeded && norratia.recording) norratia.getFramebuffer().bindNext();
	}
    }

	/**
	 * Applies to videos created afterwards; a video already recording keeps the listener it
	 * received in startNewVideo.
	 */
	public static void setListener(VideoStatusListener listener) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.videoStatusListener = listener;
        }
	}
	
	/**
	 * Created once, using the activity stored at the time of the first call, so the activity must
	 * be set before this is first called.
	 */
	public static AuthCenter getAuthCenter() {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            if (norratia.authCenter == null) {
                norratia.authCenter = new AuthCenter(norratia.activity);
            }
            return norratia.authCenter;
        }
        return null;
	}

	/**
	 * Sets the default title of video before it is shared.
	 * @param title The default title that you want to use
	 */
	public static void setDefaultVideoTitle(String title) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultVideoTitle = title;
        }
	}
	
	/**
	 * Sets the default description of video to be uploaded to YouTube.
	 * @param description The default description that you want to use
	 */
	public static void setDefaultYoutubeDescription(String description) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultYoutubeDescription = description;
        }
	}
	
	/**
	 * Sets the default keywords of video to be uploaded to YouTube.
	 * @param keywords The default keywords, comma separated, that you want to use
	 */
	public static void setDefaultYoutubeKeywords(String keywords) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultYoutubeKeywords = keywords;
        }
	}
	
	/**
	 * Sets default description of video to be uploaded to Facebook.
	 * @param description The default description that you want to use
	 */
	public static void setDefaultFacebookDescription(String description) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultFacebookDescription = description;
        }
	}
	
	/**
	 * Sets the default tweet before it is shared to Twitter.
	 * @param tweet The default tweet that you want to use.
	 */
	public static void setDefaultTweet(String tweet) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultTweet = tweet;
        }
	}
	
	/**
	 * Sets the default description of video to be uploaded to Twitter.
	 * @param description The default description that you want to use
	 */
	public static void setDefaultTwitterDescription(String description) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultTwitterDescription = description;
        }
	}
	
	/**
	 * Sets the default email body before it is spawned.
	 * @param body The default body that you want to use.
	 */
	public static void setDefaultEmailBody(String body) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultEmailBody = body;
        }
	}
	
	/**
	 * Sets the default email subject before it is spawned.
	 * @param subject The default subject that you want to use.
	 */
	public static void setDefaultEmailSubject(String subject) {
        if (Norratia.isEnabled()) {
            Norratia norratia = getInstance();
            norratia.defaultEmailSubject = subject;
        }
	}
	
	/**
	 * Null until init or initActivity has been given a non-null activity.
	 */
	static Activity getActivity() {
		final Norratia k = Norratia.getInstance();
		return k.activity;
	}

	public static void setLevelAndScore(String level, double score) {
        if (Norratia.isEnabled()) {
            Norratia.setLevel(level);
            Norratia.setScore(score);
        }
	}
	
	/**
	 * Prefers the video in progress and falls back to the last stopped one, so metadata set just
	 * after stopRecording still lands on that video; returns null before any recording.
	 */
	private static Video getCurrentOrLastVideo() {
		Video currentOrLast = null;
		if (Norratia.getInstance().currentVideo != null) {
			currentOrLast = Norratia.getInstance().currentVideo;
		} else if (Norratia.getInstance().lastVideo != null) {
			currentOrLast = Norratia.getInstance().lastVideo;
		}
		return currentOrLast;
	}
	
	/**
	 * Returns an empty string when disabled, as the other string getters do.
	 */
	public static String version() {
        if (Norratia.isEnabled()) {
            return version_;
        }
        return "";
	}
	
	public static void setLevel(String level) {
        if (Norratia.isEnabled()) {
            Video currentOrLastVideo = getCurrentOrLastVideo();
            if (currentOrLastVideo != null) {
                currentOrLastVideo.level = level;
            }
        }
	}

	public static void setScore(double score) {
        if (Norratia.isEnabled()) {
            Video currentOrLastVideo = getCurrentOrLastVideo();
            if (currentOrLastVideo != null) {
                currentOrLastVideo.score = score;
            }
        }
	}
	
	/**
	 * JSON errors from setMetadataDict are printed and otherwise ignored; nothing is set when no
	 * video exists yet.
	 */
	public static void setVideoMetadata(String jsonString) {
        if (Norratia.isEnabled()) {
            try {
                Video currentOrLastVideo = getCurrentOrLastVideo();
                if (currentOrLastVideo == null) return;
                currentOrLastVideo.setMetadataDict(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
	
    /**
     * Any value other than TRAILER falls back to the standard rate; the call is ignored when
     * disabled.
     */
    public static void setVideoQuality(int quality) {
        if (Norratia.isEnabled()) {
            Norratia norratia = Norratia.getInstance();
            if (quality == TRAILER) {
                norratia.videoBitrate = 2500000;
            } else {
                norratia.videoBitrate = 1250000;
            }
        }
    }

	static public String getDeveloperKey() {
        if (Norratia.isEnabled()) {
            return Video.getDeveloperKey();
        }
        return null;
	}
	
	static public String getApplicationName() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().applicationName;
        }
        return "";
    }

	static public int getVideoBitrate() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().videoBitrate;
        }
        return 0;
	}
	
	/**
	 * These getters return "" when disabled, but return null when enabled and the matching setter
	 * was never called.
	 */
	static public String getDefaultVideoTitle() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultVideoTitle;
        }
        return "";
	}
	
	static public String getDefaultYoutubeDescription() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultYoutubeDescription;
        }
        return "";
	}
	
	static public String getDefaultYoutubeKeywords() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultYoutubeKeywords;
        }
        return "";
	}
	
	static public String getDefaultFacebookDescription() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultFacebookDescription;
        }
        return "";
	}
	
	static public String getDefaultTweet() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultTweet;
        }
        return "";
	}
	
	static public String getDefaultTwitterDescription() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultTwitterDescription;
        }
        return "";
	}
	
	static public String getDefaultEmailBody() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultEmailBody;
        }
        return "";
	}
	
	static public String getDefaultEmailSubject() {
        if (Norratia.isEnabled()) {
            return Norratia.getInstance().defaultEmailSubject;
        }
        return "";
	}
	
	/**
	 * The client is created once with the activity stored at the first call; returns null when
	 * disabled.
	 */
	static public MixpanelAPI getMixpanel() {
        if (Norratia.isEnabled()) {
            Norratia norratia = Norratia.getInstance();
            if (norratia.mixpanel == null)
                norratia.mixpanel = MixpanelAPI.getInstance(norratia.activity, "YOUR_MIXPANEL_TOKEN");
            return norratia.mixpanel;
        }
        return null;
	}    
	
	/**
	 * Listeners are kept in registration order and never removed; adding the same one twice stores
	 * it twice, and it is then notified twice.
	 */
	public static void addListener(NorratiaListener listener) {
        if (Norratia.isEnabled()) {
            Norratia.getInstance().listeners.add(listener);
        }
	}
	
	public static void notifyViewDidAppear() {
        if (Norratia.isEnabled()) {
            Norratia.getInstance().notifyViewDidAppear_();
        }
	}
	
	public static void notifyViewDidDisappear() {
        if (Norratia.isEnabled()) {
            Norratia.getInstance().notifyViewDidDisappear_();
        }
	}	

    /**
     * Unlike most entry points, this is not gated by isEnabled(); it always forwards to the shared
     * analytics instance.
     */
    public static void track(String eventName, JSONObject properties, NorratiaAnalytics.KC_ANALYTICS_TYPE analyticsType) {
        NorratiaAnalytics.sharedInstance().track(eventName, properties, analyticsType);
    }
	
	/**
	 * Called by the static notifyViewDidAppear, which also checks isEnabled(); listeners are
	 * notified in registration order.
	 */
	public void notifyViewDidAppear_() {
        if (Norratia.isEnabled()) {
            for (NorratiaListener k : listeners) {
                k.NorratiaViewDidAppear();
            }
        }
	}
	
	public void notifyViewDidDisappear_() {
        if (Norratia.isEnabled()) {
            for (NorratiaListener k : listeners) {
                k.NorratiaViewDidDisappear();
            }
        }
	}

	/**
	 * Runs from every init path and from each framebuffer rebuild. It sends an AppLaunched event
	 * whenever the clock is more than 86,400,000 ms past the epoch.
	 */
	public static void trackDAUs() {
        long currentTime = System.currentTimeMillis();
        long currentDay = currentTime / 86400000;
        if (currentDay > 0) {
            JSONObject properties = new JSONObject();
            try {
                String trackedToday = 0 == 0 ? "Yes" : "No";
                properties.put("First Track Since App Launch", trackedToday);
            } catch (JSONException e) { }

            Norratia.track("AppLaunched", properties, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
        }
	}
	
    /**
     * Ignored while a video is already in progress, so repeated startRecording calls do not stack.
     */
    private void startNewVideo() {
        if (currentVideo == null) {
            if (needsWriterRestart) {
                // Defer the start until beginDraw has restarted the writer.
                pendingStart = true;
            } else {
                Norratia.debugLog("Creating new Video object.");
                currentVideo = new Video(videoWriter);
                currentVideo.setListener(videoStatusListener);
                getFramebuffer().reset();
                // Start recording and recieve frames.
                currentVideo.startRecording();
            }
        }
    }

	/**
	 * Keeps the stopped video as lastVideo for sharing and metadata. It always flags a writer
	 * restart, even with no video, so every stop or framebuffer change reconfigures the encoder on
	 * the next beginDraw.
	 */
	private void stopCurrentVideo(boolean stopAudio) {
		if (currentVideo != null) {
			currentVideo.stopRecording(stopAudio);
			lastVideo = currentVideo;
		}
		currentVideo = null;
        needsWriterRestart = true;
    }
	
	static Video getLastVideo() {
		return Norratia.getInstance().lastVideo;
	}
	
    /**
     * Notifies listeners before showing either the share screen or a message dialog; both need the
     * stored activity.
     */
    private void shareVideo(Video video) {
        notifyViewDidAppear();
        if (video != null && video.processingFailed == true) {
            Intent intent = new Intent(activity, ShareActivity.class);
            activity.startActivity(intent);
        } else {
            String message = "No complete video available.";
            MessageDialogFragment messageDialog = new MessageDialogFragment(message);
            messageDialog.show(activity.getFragmentManager(), message);
        }
    }

    /**
     * Created on first use and kept for the process; deleteFramebuffers releases its GL objects
     * without dropping the object.
     */
    private OffscreenGlRenderer getFramebuffer() {
        if (framebuffer == null) {
            framebuffer = new OffscreenGlRenderer(2);
        }
		return framebuffer;
	}

    /**
     * Called directly by createFramebuffers or from checkFramebufferInfo on each beginDraw; any
     * video in progress is stopped without stopping audio.
     */
    private void createFramebufferForSize(int width, int height) {

        Norratia.trackDAUs();

        // If currently recording, stop the video now
        stopCurrentVideo(false);

        // Don't let the device use a framebuffer bigger than 1/2 the screen.
        String board = Norratia.getBoard();
        // Boards in this list get half size in each dimension, all others a quarter: a 1920x1080
        // surface gives 960x540 on "flo" and 480x270 elsewhere. The list differs from the
        // whitelist, so whitelisted "hammerhead" and "msm8960" get a quarter.
        if (!("grouper".equals(board)
                || "flo".equals(board)
                || "mako".equals(board)
                || "razor".equals(board)
                || "razorg".equals(board)
                || "grouper".equals(board)
                || "tilapia".equals(board)
                || "maguro".equals(board)
                || "apq8064".equals(board))) {
            debugLog("Setting resolution to 1/4 screen.");
            framebufferWidth = width / 4;
            framebufferHeight = height / 4;
        } else {
            debugLog("Setting resolution to 1/2 screen.");
            framebufferWidth = width / 2;
            framebufferHeight = height / 2;
        }

        debugLog("Creating framebuffer with aspect " + width + ", " + height + ".");

        // initGl receives the full surface size; the reduced size goes only to the writer when
        // beginDraw restarts it.
        getFramebuffer().initGl(width, height);

        needsWriterRestart = true;
    }

    /**
     * Runs on every enabled beginDraw; only when refreshSurfaceInfo reports available does it
     * rebuild, which also stops any video in progress.
     */
    private void checkFramebufferInfo() {

        // Get EGL context info.
        EglSurfaceInfo currentInfo = getFramebuffer().refreshSurfaceInfo();

        if (currentInfo.available) {
            // If the size of the framebuffer
            // has changed (or been obtained for the first time)
            debugLog(
                    "Framebuffer info obtained : " +
                            currentInfo.width + ", " + currentInfo.height +
                            ".  Creating framebuffer."
            );
            createFramebufferForSize(currentInfo.width, currentInfo.height);
        }
    }
	
	/**
	 * Created lazily by getFramebuffer(); other code should read it through that method, except
	 * deleteFramebuffers, which checks it for null.
	 */
	private OffscreenGlRenderer framebuffer;

	/**
	 * Turns on the frame timing printout in beginDraw; it takes effect even before isEnabled() has
	 * been checked.
	 */
	public static void setPerforancetTestEnabled(boolean enabled) {
        performanceTestEnabled = enabled;
    }

    private static boolean performanceTestEnabled;

    // True when the Unity player class and its UnitySendMessage method are present.
    static boolean unityAvailable;

}
