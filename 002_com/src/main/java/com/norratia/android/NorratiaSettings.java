/*
 * Keeps typed settings in three static enum-keyed maps, fills them with defaults in the static
 * initializer, and mirrors them into a private SharedPreferences file named by prefsName, with
 * each value stored under its enum constant's name. Every public setter goes through
 * putStringSetting, putIntSetting or putBooleanSetting. Once an application context is known,
 * these update the map and commit at once; before that they only mark the key as unsaved.
 * loadFromPreferences later pulls stored values in but skips unsaved keys, so values set before a
 * context existed win over older stored ones. The context comes from setActivity or setAppContext,
 * and nothing is persisted or loaded until one of them has run.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

public final class NorratiaSettings {
	// Held weakly so the current activity is not kept alive by these settings.
	private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	/**
	 * Set only by setActivity, so it stays null when only setAppContext was called.
	 */
	private static Class<? extends Activity> activityClass = null;
	/**
	 * Always holds an application context, never the activity itself. While it is null,
	 * saveToPreferences and loadFromPreferences do nothing and every setter marks its key as
	 * unsaved instead of writing.
	 */
	private static Context appContext = null;
	/**
	 * The static block gives every enum constant an entry, so a lookup never misses a key; string
	 * values start as null.
	 */
	private static HashMap<StringSetting, String> stringSettings = new HashMap<StringSetting, String>();
	private static HashMap<BooleanSetting, Boolean> booleanSettings = new HashMap<BooleanSetting, Boolean>();
	private static HashMap<IntSetting, Integer> intSettings = new HashMap<IntSetting, Integer>();
	/**
	 * Keys changed while appContext was null. loadFromPreferences leaves these keys alone and then
	 * clears all three sets; saveToPreferences does not clear them.
	 */
	private static HashSet<StringSetting> unsavedStringKeys = new HashSet<StringSetting>();
	private static HashSet<IntSetting> unsavedIntKeys = new HashSet<IntSetting>();
	private static HashSet<BooleanSetting> unsavedBooleanKeys = new HashSet<BooleanSetting>();

	private static String prefsName = "norratiaDeveloperSettings";

	static {
		// Set defaults
		HashMap<BooleanSetting, Boolean> booleanDefaults = new HashMap<BooleanSetting, Boolean>();
		booleanDefaults.put(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON, true);
		booleanDefaults.put(BooleanSetting.VOICE_OVERLAY_ENABLED, false);
		booleanDefaults.put(BooleanSetting.VOICE_RECORDING_ON, false);
		booleanDefaults.put(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION, false);
		booleanDefaults.put(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE, true);
		booleanDefaults.put(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON, false);
		booleanDefaults.put(BooleanSetting.USING_FMOD, false);
		HashMap<IntSetting, Integer> intDefaults = new HashMap<IntSetting, Integer>();
		// The same rule holds for IntSetting: every constant must get a default here, or its null
		// would fail when unboxed in getIntSetting or saveToPreferences.
		intDefaults.put(IntSetting.VIDEO_QUALITY, 0);
		intDefaults.put(IntSetting.SHARE_TARGET_1, 1);
		intDefaults.put(IntSetting.SHARE_TARGET_2, 0);
		intDefaults.put(IntSetting.SHARE_TARGET_3, 2);
		intDefaults.put(IntSetting.SHARE_TARGET_4, 3);
		intDefaults.put(IntSetting.FMOD_SAMPLE_RATE, 24000);
		intDefaults.put(IntSetting.VIDEO_FPS, 30);
		// String keys
		for (StringSetting key : StringSetting.values()) {
			// String settings have no defaults, so their getters return null until a setter or
			// loadFromPreferences supplies a value.
			stringSettings.put(key, null);
		}
		// Boolean keys
		for (BooleanSetting key : BooleanSetting.values()) {
			booleanSettings.put(key, booleanDefaults.get(key));
		}
		// Int keys
		for (IntSetting key : IntSetting.values()) {
			intSettings.put(key, intDefaults.get(key));
		}
	}

	/**
	 * Writes every key of all three maps through one editor and then one commit. A null string
	 * goes to putString, which SharedPreferences treats as removing that key.
	 */
	public static void saveToPreferences() {
		if (appContext != null) {
			SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			for (StringSetting key : StringSetting.values()) {
				prefsEditor.putString(key.name(), stringSettings.get(key));
			}
			for (BooleanSetting key : BooleanSetting.values()) {
				prefsEditor.putBoolean(key.name(), booleanSettings.get(key));
			}
			for (IntSetting key : IntSetting.values()) {
				prefsEditor.putInt(key.name(), intSettings.get(key));
			}
			// commit writes synchronously on the calling thread, so the values are on disk when
			// this method returns.
			prefsEditor.commit();
		}
	}

	/**
	 * Reads only keys already present in the file; the fallback passed to each getter is never
	 * used, because contains was checked first. For example, setVideoFps(60) with no context
	 * leaves 60 in the map and marks VIDEO_FPS unsaved. A later load over a stored 30 skips that
	 * key, so 60 stays. The sets are then cleared, so a second load would bring back 30 unless
	 * saveToPreferences ran in between.
	 */
	public static void loadFromPreferences() {
		if (appContext != null) {
			SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			for (StringSetting key : StringSetting.values()) {
				if (prefs.contains(key.name())) {
					if (!unsavedStringKeys.contains(key)) {
						stringSettings.put(key, prefs.getString(key.name(), stringSettings.get(key)));
					}
				}
			}
			for (BooleanSetting key : BooleanSetting.values()) {
				if (prefs.contains(key.name())) {
					if (!unsavedBooleanKeys.contains(key)) {
						booleanSettings.put(key, prefs.getBoolean(key.name(), booleanSettings.get(key)));
					}
				}
			}
			for (IntSetting key : IntSetting.values()) {
				if (prefs.contains(key.name())) {
					if (!unsavedIntKeys.contains(key)) {
						intSettings.put(key, prefs.getInt(key.name(), intSettings.get(key)));
					}
				}
			}
			// The unsaved sets are cleared only on a pass that had a context, after every key has
			// been checked.
			unsavedStringKeys.clear();
			unsavedIntKeys.clear();
			unsavedBooleanKeys.clear();
		}
	}

	/**
	 * Returns null if no activity was ever set or if the activity has since been
	 * garbage-collected.
	 */
	public static Activity getCurrentActivity() {
		return activityRef.get();
	}

	/**
	 * The activity must be non-null, since getApplicationContext is called on it. The call
	 * replaces the weak reference, the context and the activity class together.
	 */
	public static void setActivity(Activity activity) {
		NorratiaSettings.activityRef = new WeakReference<Activity>(activity);
		NorratiaSettings.appContext = activity.getApplicationContext();
		NorratiaSettings.activityClass = activity.getClass();
	}

	public static Context getAppContext() {
		return NorratiaSettings.appContext;
	}

	/**
	 * Storing getApplicationContext rather than the argument keeps a passed-in activity from being
	 * held by this static field.
	 */
	public static void setAppContext(Context appContext) {
		NorratiaSettings.appContext = appContext.getApplicationContext();
	}

	public static Class<? extends Activity> getActivityClass() {
		return NorratiaSettings.activityClass;
	}

	// Setting: -Dnorratia.server.url=http://127.0.0.1:PORT sends every API and storage URL https://HOST/PATH to that server as /HOST/PATH; unset keeps the hard-coded hosts.
	public static String getServerUrl(String url) {
		return redirect("norratia.server.url", url);
	}

	// Sends https://HOST/PATH to the server a system property names, as /HOST/PATH; unset keeps the URL.
	public static String redirect(String property, String url) {
		String local = System.getProperty(property);
		return local == null ? url : local.replaceFirst("/$", "") + "/" + url.replaceFirst("^https?://", "");
	}

	/**
	 * Like every string getter here, this reads straight from the map and returns null while the
	 * setting is unset.
	 */
	public static String getDeveloperKey() {
		return getStringSetting(StringSetting.DEVELOPER_KEY);
	}

	public static String getDeveloperSecret() {
		return getStringSetting(StringSetting.DEVELOPER_SECRET);
	}

	public static String getApplicationName() {
		return getStringSetting(StringSetting.APPLICATION_NAME);
	}

	public static String getDefaultVideoTitle() {
		return getStringSetting(StringSetting.DEFAULT_VIDEO_TITLE);
	}

	public static String getDefaultYoutubeDescription() {
		return getStringSetting(StringSetting.DEFAULT_YOUTUBE_DESCRIPTION);
	}

	public static String getDefaultYoutubeKeywords() {
		return getStringSetting(StringSetting.DEFAULT_YOUTUBE_KEYWORDS);
	}

	public static String getDefaultFacebookDescription() {
		return getStringSetting(StringSetting.DEFAULT_FACEBOOK_DESCRIPTION);
	}

	public static String getDefaultTweet() {
		return getStringSetting(StringSetting.DEFAULT_TWEET);
	}

	public static String getDefaultTwitterDescription() {
		return getStringSetting(StringSetting.DEFAULT_TWITTER_DESCRIPTION);
	}

	public static String getDefaultEmailBody() {
		return getStringSetting(StringSetting.DEFAULT_EMAIL_BODY);
	}

	public static String getDefaultEmailSubject() {
		return getStringSetting(StringSetting.DEFAULT_EMAIL_SUBJECT);
	}

	public static String getDefaultNiconicoDescription() {
		return getStringSetting(StringSetting.DEFAULT_NICONICO_DESCRIPTION);
	}

	public static String getDefaultKakaotalkText() {
		return getStringSetting(StringSetting.DEFAULT_KAKAOTALK_TEXT);
	}

	/**
	 * Each string setter persists at once with its own commit when a context exists, and otherwise
	 * marks the key unsaved until the next load.
	 */
	public static void setDeveloperKey(String developerKey) {
		putStringSetting(StringSetting.DEVELOPER_KEY, developerKey);
	}

	public static void setDeveloperSecret(String developerSecret) {
		putStringSetting(StringSetting.DEVELOPER_SECRET, developerSecret);
	}

	public static void setApplicationName(String applicationName) {
		putStringSetting(StringSetting.APPLICATION_NAME, applicationName);
	}

	public static void setApplicationLink(String applicationLink) {
		putStringSetting(StringSetting.APPLICATION_LINK, applicationLink);
	}

	public static void setDefaultVideoTitle(String defaultVideoTitle) {
		putStringSetting(StringSetting.DEFAULT_VIDEO_TITLE, defaultVideoTitle);
	}

	public static void setDefaultYoutubeDescription(String defaultYoutubeDescription) {
		putStringSetting(StringSetting.DEFAULT_YOUTUBE_DESCRIPTION, defaultYoutubeDescription);
	}

	public static void setDefaultYoutubeKeywords(String keywords) {
		putStringSetting(StringSetting.DEFAULT_YOUTUBE_KEYWORDS, keywords);
	}

	public static void setDefaultFacebookDescription(String defaultFacebookDescription) {
		putStringSetting(StringSetting.DEFAULT_FACEBOOK_DESCRIPTION, defaultFacebookDescription);
	}

	public static void setDefaultTweet(String defaultTweet) {
		putStringSetting(StringSetting.DEFAULT_TWEET, defaultTweet);
	}

	public static void setDefaultTwitterDescription(String defaultTwitterDescription) {
		putStringSetting(StringSetting.DEFAULT_TWITTER_DESCRIPTION, defaultTwitterDescription);
	}

	public static void setDefaultEmailBody(String body) {
		putStringSetting(StringSetting.DEFAULT_EMAIL_BODY, body);
	}

	public static void setDefaultEmailSubject(String subject) {
		putStringSetting(StringSetting.DEFAULT_EMAIL_SUBJECT, subject);
	}

	public static void setDefaultNiconicoDescription(String description) {
		putStringSetting(StringSetting.DEFAULT_NICONICO_DESCRIPTION, description);
	}

	public static void setDefaultKakaotalkText(String text) {
		putStringSetting(StringSetting.DEFAULT_KAKAOTALK_TEXT, text);
	}

	/* Booleans */

	public static boolean getVoiceOverlayEnabled() {
		// Boolean getters unbox the map value, so they depend on every BooleanSetting having a
		// default.
		return getBooleanSetting(BooleanSetting.VOICE_OVERLAY_ENABLED);
	}

	public static boolean getVoiceRecordingOn() {
		return getBooleanSetting(BooleanSetting.VOICE_RECORDING_ON);
	}

	public static boolean getVideoIncompleteWarningOn() {
		return getBooleanSetting(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON);
	}

	public static boolean getAutomaticAudioRecordingOn() {
		return getBooleanSetting(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON);
	}

	public static boolean isUsingFmod() {
		return getBooleanSetting(BooleanSetting.USING_FMOD);
	}

	public static int getFmodSampleRate() {
		return getIntSetting(IntSetting.FMOD_SAMPLE_RATE);
	}

	public static boolean getDelayFramebufferAllocation() {
		return getBooleanSetting(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION);
	}

	public static boolean getDoForegroundUploadService() {
		return getBooleanSetting(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE);
	}

	/**
	 * Each boolean setter writes through putBooleanSetting, which needs a context to persist and
	 * otherwise marks the key unsaved.
	 */
	public static void setVoiceOverlayEnabled(boolean enabled) {
		putBooleanSetting(BooleanSetting.VOICE_OVERLAY_ENABLED, enabled);
	}

	public static void setVoiceRecordingOn(boolean value) {
		putBooleanSetting(BooleanSetting.VOICE_RECORDING_ON, value);
	}

	public static void setVideoIncompleteWarningOn(boolean value) {
		putBooleanSetting(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON, value);
	}

	public static void setAutomaticAudioRecordingOn(boolean value) {
		putBooleanSetting(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON, value);
	}

	public static void setUsingFmod(boolean value) {
		putBooleanSetting(BooleanSetting.USING_FMOD, value);
	}

	public static void setFmodSampleRate(int sampleRate) {
		putIntSetting(IntSetting.FMOD_SAMPLE_RATE, sampleRate);
	}

	public static void setDelayFramebufferAllocation(boolean value) {
		putBooleanSetting(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION, value);
	}

	public static void setDoForegroundUploadService(boolean value) {
		putBooleanSetting(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE, value);
	}

	/* Integers */

	public static int getVideoQuality() {
		// Int getters unbox the map value, so they depend on every IntSetting having a default.
		return getIntSetting(IntSetting.VIDEO_QUALITY);
	}

	public static int getShareTarget1() {
		return getIntSetting(IntSetting.SHARE_TARGET_1);
	}

	public static int getShareTarget2() {
		return getIntSetting(IntSetting.SHARE_TARGET_2);
	}

	public static int getShareTarget3() {
		return getIntSetting(IntSetting.SHARE_TARGET_3);
	}

	public static int getShareTarget4() {
		return getIntSetting(IntSetting.SHARE_TARGET_4);
	}

	public static int getVideoFps() {
		return getIntSetting(IntSetting.VIDEO_FPS);
	}

	/**
	 * Int setters persist through putIntSetting, one synchronous commit per call once a context is
	 * known.
	 */
	public static void setVideoQuality(int value) {
		putIntSetting(IntSetting.VIDEO_QUALITY, value);
	}

	public static void setShareTarget1(int value) {
		putIntSetting(IntSetting.SHARE_TARGET_1, value);
	}

	public static void setShareTarget2(int value) {
		putIntSetting(IntSetting.SHARE_TARGET_2, value);
	}

	public static void setShareTarget3(int value) {
		putIntSetting(IntSetting.SHARE_TARGET_3, value);
	}

	public static void setShareTarget4(int value) {
		putIntSetting(IntSetting.SHARE_TARGET_4, value);
	}

	public static void setVideoFps(int fps) {
		putIntSetting(IntSetting.VIDEO_FPS, fps);
	}

	/* Generic get/put */

	private static void putStringSetting(StringSetting key, String value) {
		// The map is updated before the persistence check, so reads see the new value even when
		// nothing can be written yet.
		NorratiaSettings.stringSettings.put(key, value);
		if (NorratiaSettings.appContext != null) {
			SharedPreferences prefs = NorratiaSettings.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Only this one key is written and committed, so several setters in a row each cost a
			// separate synchronous write.
			prefsEditor.putString(key.name(), value).commit();
		} else {
			// The key stays marked until a loadFromPreferences that runs with a context.
			NorratiaSettings.unsavedStringKeys.add(key);
		}
	}

	private static String getStringSetting(StringSetting key) {
		return NorratiaSettings.stringSettings.get(key);
	}

	private static void putIntSetting(IntSetting key, int value) {
		NorratiaSettings.intSettings.put(key, value);
		if (NorratiaSettings.appContext != null) {
			SharedPreferences prefs = NorratiaSettings.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(key.name(), value).commit();
		} else {
			NorratiaSettings.unsavedIntKeys.add(key);
		}
	}

	private static int getIntSetting(IntSetting key) {
		// Unboxing a null entry here would throw NullPointerException.
		return NorratiaSettings.intSettings.get(key);
	}

	private static void putBooleanSetting(BooleanSetting key, boolean value) {
		NorratiaSettings.booleanSettings.put(key, value);
		if (NorratiaSettings.appContext != null) {
			SharedPreferences prefs = NorratiaSettings.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(key.name(), value).commit();
		} else {
			NorratiaSettings.unsavedBooleanKeys.add(key);
		}
	}

	private static boolean getBooleanSetting(BooleanSetting key) {
		return NorratiaSettings.booleanSettings.get(key);
	}

	/**
	 * Constant names are the preference keys, so renaming a constant leaves its stored value under
	 * the old name, where it is no longer read.
	 */
	enum StringSetting {
		DEVELOPER_KEY,
		DEVELOPER_SECRET,
		APPLICATION_NAME,
		APPLICATION_LINK,
		DEFAULT_VIDEO_TITLE,
		DEFAULT_YOUTUBE_DESCRIPTION,
		DEFAULT_YOUTUBE_KEYWORDS,
		DEFAULT_FACEBOOK_DESCRIPTION,
		DEFAULT_TWEET,
		DEFAULT_TWITTER_DESCRIPTION,
		DEFAULT_EMAIL_BODY,
		DEFAULT_EMAIL_SUBJECT,
		DEFAULT_NICONICO_DESCRIPTION,
		DEFAULT_KAKAOTALK_TEXT
	}

	/**
	 * Names are stored keys as well, so they must match the defaults map in the static block.
	 */
	enum BooleanSetting {
		VOICE_OVERLAY_ENABLED,
		VOICE_RECORDING_ON,
		VIDEO_INCOMPLETE_WARNING_ON,
		AUTOMATIC_AUDIO_RECORDING_ON,
		DELAY_FRAMEBUFFER_ALLOCATION,
		DO_FOREGROUND_UPLOAD_SERVICE,
		USING_FMOD
	}

	/**
	 * Names are stored keys; every constant also needs an entry in intDefaults.
	 */
	enum IntSetting {
		VIDEO_QUALITY,
		SHARE_TARGET_1,
		SHARE_TARGET_2,
		SHARE_TARGET_3,
		SHARE_TARGET_4,
		FMOD_SAMPLE_RATE,
		VIDEO_FPS
	}
}
