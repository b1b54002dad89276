/*
 * Checks where the SDK's settings come from and where they land: values an earlier run stored in
 * the norratiaDeveloperSettings preferences, calls made before init, and calls made after it,
 * which the test reads back from that same file. It also checks that bad share-target arrays are
 * refused as a whole, and that the log level and the logging switch filter what the logger writes.
 */
package com.norratia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norratia.android.Norratia;
import com.norratia.android.Norratia.ShareTarget;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.WebApiScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The game's settings calls, before and after init, and where the SDK keeps and reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsArePersistedAndReadBack() throws Exception {
        // an earlier run of the game left settings in the SDK's preferences
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("norratiaDeveloperSettings", Context.MODE_PRIVATE);
        // Stored ahead of init: 24 fps, the overlay enabled and ShareTarget.LINE as the first
        // target; of these, the game overrides only the fps below.
        stored.edit().putInt("VIDEO_FPS", 24).putBoolean("VOICE_OVERLAY_ENABLED", true).putInt("SHARE_TARGET_1", ShareTarget.LINE).commit();
        // before init there is no context to store them in: the game's values are kept and win over the stored ones
        Norratia.setVideoFPS(60);
        Norratia.setVoiceOverlayActivated(true);
        WebApiScenario.start();
        Robolectric.buildActivity(DemoGameActivity.class).setup();
        DemoGameActivity.awaitInit();
        // The 60 from the call made before init beats the stored 24.
        assertEquals(60, NorratiaSettings.getVideoFps());
        assertTrue(NorratiaSettings.getVoiceRecordingOn());
        // Neither call made before init sets these two, so they come from the stored values.
        assertTrue(NorratiaSettings.getVoiceOverlayEnabled());
        assertEquals(ShareTarget.LINE, NorratiaSettings.getShareTarget1());

        // after init each call is stored at once
        Norratia.setVideoQuality(1);
        Norratia.setForegroundUploadService(false);
        Norratia.setAutomaticAudioRecording(false);
        Norratia.setDefaultEmailSubject("My run");
        Norratia.setShareTargets(new int[] { ShareTarget.EMAIL, ShareTarget.KAKAOTALK, ShareTarget.BLANK, ShareTarget.BLANK });
        assertEquals(5000000, Norratia.getVideoBitRate());
        // Read through the preferences handle opened above, so these show the SDK wrote each value
        // at once.
        assertEquals(1, stored.getInt("VIDEO_QUALITY", 0));
        assertFalse(stored.getBoolean("DO_FOREGROUND_UPLOAD_SERVICE", true));
        assertFalse(stored.getBoolean("AUTOMATIC_AUDIO_RECORDING_ON", true));
        assertEquals("My run", stored.getString("DEFAULT_EMAIL_SUBJECT", null));
        // The targets as stored ints: EMAIL is 3, KAKAOTALK is 7 and each BLANK is -1, as the
        // expected string shows.
        assertEquals("3 7 -1 -1", stored.getInt("SHARE_TARGET_1", 0) + " " + stored.getInt("SHARE_TARGET_2", 0) + " "
                + stored.getInt("SHARE_TARGET_3", 0) + " " + stored.getInt("SHARE_TARGET_4", 0));
        // Quality picks the bit rate: 1 gave 5000000 above, and 0 gives 2500000.
        Norratia.setVideoQuality(0);
        assertEquals(2500000, Norratia.getVideoBitRate());
    }

    @Test
    public void invalidShareTargetsChangeNothing() {
        int[] before = { NorratiaSettings.getShareTarget1(), NorratiaSettings.getShareTarget2(), NorratiaSettings.getShareTarget3(), NorratiaSettings.getShareTarget4() };
        // Three calls, each expected to be refused as a whole: one with a repeated target, one
        // with an array of three, and one with the raw value 4 in a slot.
        Norratia.setShareTargets(new int[] { ShareTarget.TWITTER, ShareTarget.TWITTER, ShareTarget.BLANK, ShareTarget.BLANK });
        Norratia.setShareTargets(new int[] { ShareTarget.TWITTER, ShareTarget.EMAIL, ShareTarget.BLANK });
        Norratia.setShareTargets(new int[] { ShareTarget.TWITTER, 4, ShareTarget.BLANK, ShareTarget.BLANK });
        int[] after = { NorratiaSettings.getShareTarget1(), NorratiaSettings.getShareTarget2(), NorratiaSettings.getShareTarget3(), NorratiaSettings.getShareTarget4() };
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(after));
    }

    @Test
    public void theLoggingLevelDropsLowerMessages() {
        // At WARN, verbose and info are dropped while warn and error are kept, so the tag has 2
        // entries; disabling logging then drops even an error.
        Norratia.setLoggingLevel(Log.WARN);
        ShadowLog.clear();
        Norratia.Logger.verbose("dropped");
        Norratia.Logger.info("dropped");
        Norratia.Logger.warn("kept");
        Norratia.Logger.error("kept");
        assertEquals(2, ShadowLog.getLogsForTag("Norratia").size());
        Norratia.setLoggingEnabled(false);
        Norratia.Logger.error("dropped");
        assertEquals(2, ShadowLog.getLogsForTag("Norratia").size());
        // Turns logging back on before the test ends.
        Norratia.setLoggingEnabled(true);
    }
}
