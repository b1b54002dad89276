/*
 * Drives the SDK's account screens end to end under Robolectric against the WebApiStandIn server.
 * Each test starts that server, sets up the demo game and waits for its init, then starts a GL
 * thread before showWatchView opens the NorratiaActivity, and taps the profile tab.
 * AccountScenario helpers type, click, wait and read dialogs. Each outcome is checked on screen
 * and also on the server, in the shared preferences or through a live ApiClient call. The static
 * top helper, which LinkedAccountTest also uses, returns the fragment on top of the pager's
 * current tab.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.demo.AccountScenario;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.server.service.ApiClient;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.account.ChangeCredentialsFragment;
import com.norratia.android.ui.fragments.CreateProfileFragment;
import com.norratia.android.ui.fragments.ProfileFragment;
import com.norratia.android.ui.fragments.ProfileSettingsFragment;
import com.norratia.android.ui.fragments.SignInFragment;
import com.norratia.android.ui.views.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.util.NorratiaUtils;

/**
 * The player's Norratia account from the profile tab: create a profile, sign out, sign in, change
 * the password and sign in with the new one; a taken username, an invalid email and wrong
 * passwords get the screens' own messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void createProfileSignOutSignInAndChangeThePassword() throws Exception {
        // The server is started first because its field is read on the next line, and the account
        // checks below look things up on it.
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        // An existing account whose username the sign-up form is given first, so the form has to
        // report that name as taken.
        server.addAccount("demo_rival", "rival-pass", "rival@example.com");
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        // Nothing is driven until the SDK's init has finished.
        DemoGameActivity.awaitInit();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        // The GL thread must be drawing for showWatchView to open the screens; it is stopped at
        // the end of the test.
        gl.start();
        Norratia.showWatchView();
        // Waits, with the same limit WatchScenario.open uses, for the activity the game starts,
        // then hands it to ScreensScenario to drive.
        ActivityController<NorratiaActivity> screens = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
        NorratiaActivity activity = screens.get();
        // Tab 1 is the profile tab; with nobody signed in it offers creating a profile and signing
        // in.
        ScreensScenario.tapTab(activity, 1);

        AccountScenario.click(activity, "createProfile");
        assertTrue(top(activity) instanceof CreateProfileFragment);
        AccountScenario.type(activity, "username", "demo_rival");
        AccountScenario.leave(activity, "username");
        // The taken-name error arrives only after the server answers, so the test waits for it
        // instead of reading it at once.
        AccountScenario.await(activity, () -> AccountScenario.field(activity, "username").getError() != null);
        assertEquals(NorratiaUtils.getString("norratiaUsernameInUse"), AccountScenario.field(activity, "username").getError().toString());
        AccountScenario.type(activity, "email", "player-at-example");
        AccountScenario.leave(activity, "email");
        // The email error is read right after leaving the field with no wait, so it has to be set
        // without a server round trip.
        assertEquals(NorratiaUtils.getString("norratiaEmailInvalid"), AccountScenario.field(activity, "email").getError().toString());
        // A free username replaces the taken one before the form is sent.
        AccountScenario.type(activity, "username", "demo_player");
        AccountScenario.type(activity, "password", "first-pass");
        AccountScenario.type(activity, "email", "player@example.com");
        AccountScenario.click(activity, "createProfile");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Before creating, the form asks the player to confirm the email; the expected text is
        // norratiaEmailEntered with its %@ filled in, wrapped in double quotes the way
        // AccountScenario.message returns messages elsewhere in this class.
        assertEquals("\"" + NorratiaUtils.getString("norratiaEmailEntered").replace("%@", "player@example.com") + "\"", AccountScenario.message(confirm));
        AccountScenario.press(activity, confirm, AlertDialog.BUTTON_POSITIVE);
        // Creating the profile also signs the player in, and the wait ends once AccountScenario
        // reports a signed-in device.
        AccountScenario.await(activity, AccountScenario::signedIn);
        assertTrue(top(activity) instanceof ProfileFragment);
        WebApiStandIn.Account player = server.account("demo_player");
        assertEquals("player@example.com", player.email);
        // The preferences hold the server's id for the new account, alongside its email.
        assertEquals(player.id, AccountScenario.pref("NorratiaUserId"));
        assertEquals("player@example.com", AccountScenario.pref("NorratiaEmail"));
        // the token the sign-up stored is the one every request sends
        assertEquals(Status.ERROR_CODE_OK, ApiClient.getVideoFeed(VideoFeedType.RECENT, 0).status);

        // the settings: the voice overlay the game offers is switched on after a confirmation
        Norratia.setVoiceOverlayEnabled(true);
        AccountScenario.click(activity, "profileSettings");
        assertTrue(top(activity) instanceof ProfileSettingsFragment);
        // the terms page on a density-2 screen: norratiaWatchPadding is 8dp, a web view's CSS pixel one dip
        RuntimeEnvironment.setQualifiers("+xhdpi");
        // The terms of service open in a web view that Robolectric does not load, so the test
        // calls its client's onPageFinished itself with the last loaded URL.
        AccountScenario.click(activity, "termsOfServiceLayout");
        WebView page = ((CustomWebView) AccountScenario.view(activity, "webView")).getWebView();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The loaded URL is also the failure message, so a wrong padding shows the whole string.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("padding:0px 8.0px}"));
        // Density goes back to mdpi so the later screens are not laid out at density 2.
        RuntimeEnvironment.setQualifiers("+mdpi");
        AccountScenario.back(activity);
        // Back on the settings, the voice overlay row reads Off with Enable in brackets: offering
        // the overlay does not by itself switch recording on.
        assertEquals(NorratiaUtils.getString("norratiaOff") + " [" + NorratiaUtils.getString("norratiaEnable") + "]", AccountScenario.voiceOverlay(activity));
        AccountScenario.click(activity, "voice_overlay_button");
        AlertDialog enable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NorratiaUtils.getString("norratiaEnableVoiceOverlay"), ScreensScenario.dialogTitle(enable));
        AccountScenario.press(activity, enable, AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button turns voice recording on in NorratiaSettings, and the row
        // flips to On with Disable.
        assertTrue(NorratiaSettings.getVoiceRecordingOn());
        assertEquals(NorratiaUtils.getString("norratiaOn") + " [" + NorratiaUtils.getString("norratiaDisable") + "]", AccountScenario.voiceOverlay(activity));
        // Row 0 of the settings is the Norratia account itself; LinkedAccountTest uses rows 1 to 3
        // for the linked networks.
        AccountScenario.signOut(activity, 0);
        assertFalse(AccountScenario.signedIn());
        // The same feed call that passed after sign-up is now refused as not authorized.
        assertEquals(Status.ERROR_CODE_USER_NOT_AUTHORIZED, ApiClient.getVideoFeed(VideoFeedType.RECENT, 0).status);
        // Back to the profile tab, which offers signing in again.
        AccountScenario.back(activity);

        AccountScenario.click(activity, "signIn");
        assertTrue(top(activity) instanceof SignInFragment);
        // Built once for both wrong-password attempts: the dialog's title and message, each in
        // double quotes and separated by a space.
        String invalid = "\"" + NorratiaUtils.getString("norratiaSignInError") + "\" \"" + NorratiaUtils.getString("norratiaInvalidUsernameOrPassword") + "\"";
        assertEquals(invalid, AccountScenario.signIn(activity, "demo_player", "wrong-pass"));
        assertEquals("signed in", AccountScenario.signIn(activity, "demo_player", "first-pass"));
        assertTrue(top(activity) instanceof ProfileFragment);
        assertEquals(Status.ERROR_CODE_OK, ApiClient.getVideoFeed(VideoFeedType.RECENT, 0).status);

        AccountScenario.click(activity, "profileSettings");
        AccountScenario.click(activity, "editProfileLayout");
        // The password form is reached through settings, then edit profile, then change password.
        AccountScenario.click(activity, "changePasswordLayout");
        assertTrue(top(activity) instanceof ChangeCredentialsFragment);
        assertEquals("\"" + NorratiaUtils.getString("norratiaCouldntChangePassword") + "\" \"" + NorratiaUtils.getString("norratiaInvalidPassword") + "\"",
                AccountScenario.changeCredentials(activity, "wrong-pass", "second-pass"));
        // A refused change leaves the password on the server as it was.
        assertEquals("first-pass", player.password);
        assertEquals("\"" + NorratiaUtils.getString("norratiaSuccess") + "\" \"" + NorratiaUtils.getString("norratiaSuccessfullyChangedPassword") + "\"",
                AccountScenario.changeCredentials(activity, "first-pass", "second-pass"));
        // With the right current password, the change reaches the server.
        assertEquals("second-pass", player.password);
        // OK on the success dialog clears the form
        assertEquals("", AccountScenario.field(activity, "currentPasswordEditText").getText().toString());

        AccountScenario.back(activity);
        // Two backs leave the password form and the edit-profile screen, so signOut finds the
        // settings rows.
        AccountScenario.back(activity);
        AccountScenario.signOut(activity, 0);
        AccountScenario.back(activity);
        AccountScenario.click(activity, "signIn");
        // The old password is now refused with the same dialog as any wrong password.
        assertEquals(invalid, AccountScenario.signIn(activity, "demo_player", "first-pass"));
        assertEquals("signed in", AccountScenario.signIn(activity, "demo_player", "second-pass"));
        assertEquals("demo_player", AccountScenario.pref("NorratiaUsername"));
        assertEquals(Status.ERROR_CODE_OK, ApiClient.getVideoFeed(VideoFeedType.RECENT, 0).status);

        // the device turns while the success dialog shows: the screens and the dialog come back
        AccountScenario.click(activity, "profileSettings");
        AccountScenario.click(activity, "editProfileLayout");
        AccountScenario.click(activity, "changePasswordLayout");
        // The latest dialog before the change is kept so that newDialog can tell when the success
        // dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AccountScenario.type(activity, "currentPasswordEditText", "second-pass");
        AccountScenario.type(activity, "newCredEditText", "third-pass");
        AccountScenario.type(activity, "newCredAgainEditText", "third-pass");
        AccountScenario.click(activity, "changeCredButton");
        AccountScenario.await(activity, () -> AccountScenario.newDialog(before) != null);
        // recreate stands for a rotation and returns a new activity instance, which is used from
        // here on.
        NorratiaActivity turned = screens.recreate().get();
        AccountScenario.settle(turned);
        assertFalse(turned.isFinishing());
        // After recreation the latest dialog is the success message again, still showing and with
        // its text.
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(success.isShowing());
        assertEquals("\"" + NorratiaUtils.getString("norratiaSuccessfullyChangedPassword") + "\"", AccountScenario.message(success));
        // The neutral button is the OK that closes the message.
        AccountScenario.press(turned, success, AlertDialog.BUTTON_NEUTRAL);
        // Any failed lookup of a resource by name during the whole run fails the test, with the
        // log line as the failure message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, String.valueOf(item.msg).contains("No resource with name"));
        }
        gl.quit();
    }

    /** A rotation recreates the screens: a message keeps its text; the sign-out question, whose account is gone, closes. */
    @Test
    public void dialogsWhenTheScreensAreRecreated() throws Exception {
        WebApiScenario.start();
        // The account is put on the server directly, so this test signs in without the sign-up
        // form.
        WebApiScenario.server.addAccount("demo_player", "first-pass", "player@example.com");
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        Norratia.showWatchView();
        ActivityController<NorratiaActivity> screens = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
        ScreensScenario.tapTab(screens.get(), 1);
        AccountScenario.click(screens.get(), "signIn");
        // The dialog showing before the attempt is kept so the wait can see the error dialog
        // appear.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AccountScenario.type(screens.get(), "username", "demo_player");
        AccountScenario.type(screens.get(), "password", "wrong-pass");
        AccountScenario.click(screens.get(), "signIn");
        AccountScenario.await(screens.get(), () -> AccountScenario.newDialog(before) != null);
        // The activity is recreated while the error dialog is up.
        screens.recreate();
        AccountScenario.settle(screens.get());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NorratiaUtils.getString("norratiaSignInError"), ScreensScenario.dialogTitle(error));
        assertEquals("\"" + NorratiaUtils.getString("norratiaInvalidUsernameOrPassword") + "\"", AccountScenario.message(error));
        AccountScenario.press(screens.get(), error, AlertDialog.BUTTON_NEUTRAL);

        AccountScenario.click(screens.get(), "signIn");
        assertEquals("signed in", AccountScenario.signIn(screens.get(), "demo_player", "first-pass"));
        AccountScenario.click(screens.get(), "profileSettings");
        // Clicking the Norratia row's toggle opens the sign-out question and leaves it unanswered;
        // SignOutClickListener shows it as a DialogFragment on the activity's framework fragment
        // manager, the one checked below.
        AccountScenario.toggle(screens.get(), 0).performClick();
        AccountScenario.settle(screens.get());
        screens.recreate();
        AccountScenario.settle(screens.get());
        assertFalse(screens.get().isFinishing());
        // No fragment is left on that manager after recreation, so the question did not come back.
        assertTrue(screens.get().getFragmentManager().getFragments().isEmpty());
        // The unanswered question signed nobody out.
        assertTrue(AccountScenario.signedIn());
        gl.quit();
    }

    /**
     * Reads the tab the view pager shows and asks the tab fragment manager for the fragment on top
     * of it.
     */
    static Object top(NorratiaActivity activity) {
        return activity.getTabFragmentManager().topOfTab(activity.getViewPager().getCurrentItem());
    }
}
