/*
 * Keeps the SDK's settings in three static maps, one per value type, keyed by enum constants and
 * filled with defaults by the static block. Values are persisted in the private preferences file
 * named by prefsName, each under its enum constant's name. Every setter updates its map and, once
 * a context is known, commits that one key at once, while saveSettings and loadSettings write or
 * read all keys together. setActivity or setContext must run first for anything to reach storage;
 * before then, changes live only in memory.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class NorratiaSettings {

    /**
     * Held weakly, so this static holder does not keep the activity alive; getActivity can return
     * null after the activity is collected or before one is set.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	/**
	 * Class of the last activity passed to setActivity, kept strongly; null until then.
	 */
	private static Class<? extends Activity> activityClass = null;
	/**
	 * Application context used for all persistence; while null, every save and load is skipped.
	 */
	private static Context appContext = null;

	/**
	 * Constant names are the preference keys, so renaming a constant leaves its saved value under
	 * the old key and it is no longer read.
	 */
	enum IntSetting{VIDEO_QUALITY, SHARE_TARGET_1, SHARE_TARGET_2, SHARE_TARGET_3, SHARE_TARGET_4, FMOD_SAMPLE_RATE}
	enum BooleanSetting{VOICE_OVERLAY_ENABLED, VOICE_RECORDING_ON, VIDEO_INCOMPLETE_WARNING_ON, AUTOMATIC_AUDIO_RECORDING_ON, DELAY_FRAMEBUFFER_ALLOCATION, DO_FOREGROUND_UPLOAD_SERVICE, USING_FMOD}
	enum StringSetting{DEVELOPER_KEY, DEVELOPER_SECRET, APPLICATION_NAME, APPLICATION_LINK, DEFAULT_VIDEO_TITLE, DEFAULT_YOUTUBE_DESCRIPTION, DEFAULT_YOUTUBE_KEYWORDS, DEFAULT_FACEBOOK_DESCRIPTION, DEFAULT_TWEET, DEFAULT_TWITTER_DESCRIPTION, DEFAULT_EMAIL_BODY, DEFAULT_EMAIL_SUBJECT, DEFAULT_NICONICO_DESCRIPTION}
	/**
	 * After the static block every constant has an entry; string entries may hold null, boolean
	 * and int entries hold a default.
	 */
	private static HashMap<StringSetting, String> stringValues = new HashMap<StringSetting, String>();
	private static HashMap<BooleanSetting, Boolean> boolValues = new HashMap<BooleanSetting, Boolean>();
	private static HashMap<IntSetting, Integer> intValues = new HashMap<IntSetting, Integer>();

    /**
     * Name of the private preferences file all settings share.
     */
    private static String prefsName = "norratiaDeveloperSettings";

	static {
		// This block explicitly defines developers settings (including default values).
        // Values saved in the shared preferences replace these upon a call to loadSettings().

		HashMap<BooleanSetting, Boolean> defaultBoolValues = new HashMap<BooleanSetting, Boolean>();
		defaultBoolValues.put(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON,   	true);
		defaultBoolValues.put(BooleanSetting.VOICE_OVERLAY_ENABLED,          	false);
		defaultBoolValues.put(BooleanSetting.VOICE_RECORDING_ON,            	false);
		defaultBoolValues.put(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION,		false);
		defaultBoolValues.put(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE,		true);
		defaultBoolValues.put(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON,       false);
		defaultBoolValues.put(BooleanSetting.USING_FMOD,       false);

		HashMap<IntSetting, Integer> defaultIntValues = new HashMap<IntSetting, Integer>();
		defaultIntValues.put(IntSetting.VIDEO_QUALITY, 0);
		defaultIntValues.put(IntSetting.SHARE_TARGET_1, 1);
        defaultIntValues.put(IntSetting.SHARE_TARGET_2, 0);	
        defaultIntValues.put(IntSetting.SHARE_TARGET_3, 2);
		defaultIntValues.put(IntSetting.SHARE_TARGET_4, 3);
		defaultIntValues.put(IntSetting.FMOD_SAMPLE_RATE, 24000);

        // string settings start unset

        for (StringSetting setting : StringSetting.values())
        {
            // Strings have no default, so their getters return null until a value is set or
            // loaded.
            stringValues.put(setting, null);
        }

		// Everything explicitly defined in defaultValues is guaranteed to be defined in our
		// actual settings table.

		for (BooleanSetting setting : BooleanSetting.values())
		{
			// A constant with no default would get null here, and getBoolean or saveSettings would
			// then throw when unboxing it, so each new constant needs a default above.
			boolValues.put(setting, defaultBoolValues.get(setting));
		}
		for (IntSetting setting : IntSetting.values())
		{
			intValues.put(setting, defaultIntValues.get(setting));
		}
	}

	
	/**
	 * Save the Norratia settings out to a XML file in the Android application's private storage area.
	 */
	public static void saveSettings()
	{
        // Without a context this does nothing and the in-memory values stay unsaved.
        if (appContext != null)
        {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edits = prefs.edit();

            for (StringSetting mySetting : StringSetting.values())
            {
                // A null string given to putString removes the key instead of storing a value, so
                // unset strings leave no entry in the file.
                edits.putString(mySetting.name(), stringValues.get(mySetting));
            }

            for (BooleanSetting mySetting : BooleanSetting.values())
            {
                edits.putBoolean(mySetting.name(), boolValues.get(mySetting));
            }

            for (IntSetting mySetting : IntSetting.values())
            {
                edits.putInt(mySetting.name(), intValues.get(mySetting));
            }

            // commit writes to disk synchronously on the calling thread.
            edits.commit();
        }
	}

    /**
     * Loads the Norratia settings saved in the Android application's private storage area,
     * replacing the values held in memory for every setting that was saved.
     */
    public static void loadSettings()
    {
        // Only keys present in the file are read; any setting never saved keeps its in-memory
        // value, default or otherwise.
        if (appContext != null)
        {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            for (StringSetting mySetting : StringSetting.values())
            {
                // The contains check means the fallback passed to getString is not what decides
                // the value; a missing key simply leaves the map entry as it is.
                if (prefs.contains(mySetting.name()))
                {
                    stringValues.put(mySetting, prefs.getString(mySetting.name(), stringValues.get(mySetting)));
                }
            }

            for (BooleanSetting mySetting : BooleanSetting.values())
            {
                if (prefs.contains(mySetting.name()))
                {
                    boolValues.put(mySetting, prefs.getBoolean(mySetting.name(), boolValues.get(mySetting)));
                }
            }

            for (IntSetting mySetting : IntSetting.values())
            {
                if (prefs.contains(mySetting.name()))
                {
                    intValues.put(mySetting, prefs.getInt(mySetting.name(), intValues.get(mySetting)));
                }
            }
        }
	}


	public static Activity getActivity()
	{
        // Returns null if no activity was set or it has been garbage collected.
        return activityRef.get();
	}

    /**
     * Also captures the application context and the activity's class; the activity must not be
     * null. Settings are not loaded here, so loadSettings needs its own call.
     */
    public static void setActivity(Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
        appContext = activity.getApplicationContext();
        activityClass = activity.getClass();
    }

	public static Context getContext()
	{
		return appContext;
	}

    /**
     * Stores the application context rather than the one given, so an activity or service context
     * passed in is not retained; the activity and its class stay unchanged.
     */
    public static void setContext(Context context)
    {
        appContext = context.getApplicationContext();
    }

	/**
	 * Null until setActivity has run.
	 */
	public static Class<? extends Activity> getActivityClass()
	{
		return activityClass;
	}

	// Getters
	public static String getDeveloperKey()               { return getString(StringSetting.DEVELOPER_KEY); }
	/**
	 * Each string getter reads the map only; it returns null until the setting is set or loaded.
	 */
	public static String getDeveloperSecret()            { return getString(StringSetting.DEVELOPER_SECRET); }
	public static String getApplicationName()            { return getString(StringSetting.APPLICATION_NAME); }
    public static String getDefaultVideoTitle()          { return getString(StringSetting.DEFAULT_VIDEO_TITLE); }
    public static String getDefaultYoutubeDescription()  { return getString(StringSetting.DEFAULT_YOUTUBE_DESCRIPTION); }
    public static String getDefaultFacebookDescription() { return getString(StringSetting.DEFAULT_FACEBOOK_DESCRIPTION); }
    public static String getDefaultTweet()               { return getString(StringSetting.DEFAULT_TWEET); }
    public static String getDefaultTwitterDescription()  { return getString(StringSetting.DEFAULT_TWITTER_DESCRIPTION); }
    public static String getDefaultEmailBody()           { return getString(StringSetting.DEFAULT_EMAIL_BODY); }
    public static String getDefaultEmailSubject()        { return getString(StringSetting.DEFAULT_EMAIL_SUBJECT); }
    public static String getDefaultNiconicoDescription() { return getString(StringSetting.DEFAULT_NICONICO_DESCRIPTION); }

	// Setters
    public static void setDeveloperKey(String key)                         { putString(StringSetting.DEVELOPER_KEY, key); }
    /**
     * Each setter stores the value in memory and, when a context exists, commits that single key
     * to the preferences file.
     */
    public static void setDeveloperSecret(String key)                      { putString(StringSetting.DEVELOPER_SECRET, key); }
    public static void setApplicationName(String name)                     { putString(StringSetting.APPLICATION_NAME, name); }
    public static void setApplicationLink(String link)                     { putString(StringSetting.APPLICATION_LINK, link); }
    public static void setDefaultVideoTitle(String title)                  { putString(StringSetting.DEFAULT_VIDEO_TITLE, title); }
    public static void setDefaultYoutubeDescription(String description)    { putString(StringSetting.DEFAULT_YOUTUBE_DESCRIPTION, description); }
    public static void setDefaultYoutubeKeywords(String keywords)          { putString(StringSetting.DEFAULT_YOUTUBE_KEYWORDS, keywords); }
    public static void setDefaultFacebookDescription(String description)   { putString(StringSetting.DEFAULT_FACEBOOK_DESCRIPTION, description); }
    public static void setDefaultTweet(String description)                 { putString(StringSetting.DEFAULT_TWEET, description); }
    public static void setDefaultTwitterDescription(String description)    { putString(StringSetting.DEFAULT_TWITTER_DESCRIPTION, description); }
    public static void setDefaultEmailBody(String body)                     { putString(StringSetting.DEFAULT_EMAIL_BODY, body); }
    public static void setDefaultEmailSubject(String subject)              { putString(StringSetting.DEFAULT_EMAIL_SUBJECT, subject); }
    public static void setDefaultNiconicoDescription(String description)  { putString(StringSetting.DEFAULT_NICONICO_DESCRIPTION, description); }

	// Getters
    public static boolean isVoiceOverlayEnabled()                { return getBoolean(BooleanSetting.VOICE_OVERLAY_ENABLED); }
    public static boolean isVoiceRecordingOn()                   { return getBoolean(BooleanSetting.VOICE_RECORDING_ON); }
    public static boolean isVideoIncompleteWarningOn()           { return getBoolean(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON); }
    public static boolean isAutomaticAudioRecordingOn()          { return getBoolean(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON); }
    public static boolean isUsingFmod()  						 { return getBoolean(BooleanSetting.USING_FMOD); }
    public static int  getFmodSampleRate()  					 { return getInt(IntSetting.FMOD_SAMPLE_RATE); }

    public static boolean isDelayFramebufferAllocation()         { return getBoolean(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION); }
    public static boolean isDoForegroundUploadService()          { return getBoolean(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE); }

	// Setters
	public static void setVoiceOverlayEnabled(boolean newState)  { putBoolean(BooleanSetting.VOICE_OVERLAY_ENABLED, newState); }
	public static void setVoiceRecordingOn(boolean newState)     { putBoolean(BooleanSetting.VOICE_RECORDING_ON, newState); }
	public static void setVideoIncompleteWarningOn(boolean newState)     { putBoolean(BooleanSetting.VIDEO_INCOMPLETE_WARNING_ON, newState); }
	public static void setAutomaticAudioRecordingOn(boolean newState)     { putBoolean(BooleanSetting.AUTOMATIC_AUDIO_RECORDING_ON, newState); }
    public static void setUsingFmod(boolean newState)     { putBoolean(BooleanSetting.USING_FMOD, newState); }
    /**
     * The rate is stored as given, with no range check.
     */
    public static void setFmodSampleRate(int newRate)     { putInt(IntSetting.FMOD_SAMPLE_RATE, newRate); }


    // Special setters:

    public static void setDelayFramebufferAllocation(boolean newState)     { putBoolean(BooleanSetting.DELAY_FRAMEBUFFER_ALLOCATION, newState); }
    public static void setDoForegroundUploadService(boolean newState)     { putBoolean(BooleanSetting.DO_FOREGROUND_UPLOAD_SERVICE, newState); }

	// Getters
	public static int getVideoQuality() { return getInt(IntSetting.VIDEO_QUALITY); }
	public static int getShareTarget1() { return getInt(IntSetting.SHARE_TARGET_1); }
	public static int getShareTarget2() { return getInt(IntSetting.SHARE_TARGET_2); }
	public static int getShareTarget3() { return getInt(IntSetting.SHARE_TARGET_3); }
	public static int getShareTarget4() { return getInt(IntSetting.SHARE_TARGET_4); }

	// Setters
	public static void setVideoQuality(int quality) { putInt(IntSetting.VIDEO_QUALITY, quality); }
	public static void setShareTarget1(int shareTarget) { putInt(IntSetting.SHARE_TARGET_1, shareTarget); }
	public static void setShareTarget2(int shareTarget) { putInt(IntSetting.SHARE_TARGET_2, shareTarget); }
	public static void setShareTarget3(int shareTarget) { putInt(IntSetting.SHARE_TARGET_3, shareTarget); }
	public static void setShareTarget4(int shareTarget) { putInt(IntSetting.SHARE_TARGET_4, shareTarget); }

	/**
	 * The map is updated first, so the value is readable even when no context exists to persist
	 * it; a null value removes the key from the file.
	 */
	private static void putString(StringSetting key, String val)
	{
		stringValues.put(key, val);
        if (appContext != null)
        {
            // One commit per call, synchronous on the calling thread.
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key.name(), val).commit();
        }
	}

	private static String getString(StringSetting key) 
	{
		return stringValues.get(key);
	}

	private static void putInt(IntSetting key, int val)
	{
		intValues.put(key, val);
        if (appContext != null)
        {
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key.name(), val).commit();
        }
	}

	private static int getInt(IntSetting key) 
	{
		// Unboxes the stored Integer; safe only because the static block gives every int constant
		// a default.
		return intValues.get(key);
	}

	private static void putBoolean(BooleanSetting key, boolean val)
	{
		boolValues.put(key, val);
        if (appContext != null)
        {
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key.name(), val).commit();
        }
	}

	private static boolean getBoolean(BooleanSetting key) 
	{
		return boolValues.get(key);
	}

}
