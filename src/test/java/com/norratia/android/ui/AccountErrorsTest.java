/*
 * Drives the account screens inside the watch view against the WebApiScenario server, which
 * already holds one account. Sign-in with empty fields flags both fields, and sign-in while
 * offline shows the no-internet dialog; neither sends a login request. Creating a profile with the
 * existing account's email gets an error dialog, and no account is created. A
 * ForgotPasswordFragment pushed onto the current tab reports an unknown name and then sends the
 * reset mail. Its final OK returns to the profile screen.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norratia.android.Norratia;
import com.norratia.android.demo.AccountScenario;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.testing.WebApiStandIn;
import com.norratia.android.ui.fragments.ForgotPasswordFragment;
import com.norratia.android.ui.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.NorratiaUtils;

/**
 * Where the account screens stop before or after the server: empty fields and no network on
 * sign-in, a profile the server refuses, and a forgotten password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {
    @Test
    public void signInCreateProfileAndForgotPasswordErrors() throws Exception {
        WebApiScenario.start();
        WebApiStandIn server = WebApiScenario.server;
        // This account's email is reused later, so the server refuses the new profile.
        server.addAccount("demo_rival", "rival-pass", "rival@example.com");
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        Norratia.showWatchView();
        // Waits up to 10 s for the watch view's activity to start, then opens it.
        NorratiaActivity activity = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000)).get();
        ScreensScenario.tapTab(activity, 1);

        // sign-in checks both fields, then the network, before it sends anything
        AccountScenario.click(activity, "signIn");
        // Both clicks are made with empty fields; the errors on both fields show that nothing was
        // sent.
        AccountScenario.click(activity, "signIn");
        assertEquals(NorratiaUtils.getString("norratiaUsernameEnter"), AccountScenario.field(activity, "username").getError().toString());
        assertEquals(NorratiaUtils.getString("norratiaPasswordEnter"), AccountScenario.field(activity, "password").getError().toString());
        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline check.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline to the sign-in check.
        shadowOf(network).setActiveNetworkInfo(null);
        AccountScenario.type(activity, "username", "demo_rival");
        AccountScenario.type(activity, "password", "rival-pass");
        AccountScenario.click(activity, "signIn");
        assertEquals(NorratiaUtils.getString("norratiaNoInternet"), ScreensScenario.dialogTitle(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(network).setActiveNetworkInfo(online);
        // No login request reached the server, so the network check came before any call.
        assertFalse(String.valueOf(server.requests()).contains("/account/login"));
        assertFalse(AccountScenario.signedIn());

        // the forgot-password link opens the web page in the browser
        AccountScenario.click(activity, "forgotPassword");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page is built from the SDK's base URL with users/forgot_password appended.
        assertEquals(Norratia.norratiaBaseUrl + "users/forgot_password", browser.getDataString());
        AccountScenario.back(activity);

        // the server refuses a taken email when the profile is submitted
        AccountScenario.click(activity, "createProfile");
        AccountScenario.type(activity, "username", "demo_player");
        AccountScenario.type(activity, "password", "first-pass");
        AccountScenario.type(activity, "email", "rival@example.com");
        AccountScenario.click(activity, "createProfile");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the profile submission; only then is the server contacted.
        AccountScenario.press(activity, confirm, AlertDialog.BUTTON_POSITIVE);
        // Waits until a dialog other than the confirmation appears, which is the server's answer.
        AccountScenario.await(activity, () -> AccountScenario.newDialog(confirm) != null);
        AlertDialog refused = AccountScenario.newDialog(confirm);
        assertEquals(NorratiaUtils.getString("norratiaProfileErrorTitle"), ScreensScenario.dialogTitle(refused));
        // The error text comes back wrapped in double quotes.
        assertEquals("\"" + NorratiaUtils.getString("norratiaEmailInUse") + "\"", AccountScenario.message(refused));
        assertFalse(AccountScenario.signedIn());
        // The refused profile left no account under the new username.
        assertEquals(null, server.account("demo_player"));
        AccountScenario.press(activity, refused, AlertDialog.BUTTON_NEUTRAL);
        AccountScenario.back(activity);

        // ForgotPasswordFragment: nothing in 1.6.5 opens it (the link above opens the web page), so the test pushes it
        activity.getTabFragmentManager().pushToCurrentTab(new ForgotPasswordFragment());
        AccountScenario.settle(activity);
        // A name the server does not know makes the reset fail with the invalid-name message.
        AccountScenario.type(activity, "usernameOrEmail", "nobody_here");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AccountScenario.click(activity, "resetPassword");
        AccountScenario.await(activity, () -> AccountScenario.newDialog(before) != null);
        AlertDialog notSent = AccountScenario.newDialog(before);
        assertEquals(NorratiaUtils.getString("norratiaEmailNotSent"), ScreensScenario.dialogTitle(notSent));
        assertEquals("\"" + NorratiaUtils.getString("norratiaInvalidUsernameOrPassword") + "\"", AccountScenario.message(notSent));
        AccountScenario.press(activity, notSent, AlertDialog.BUTTON_NEUTRAL);
        AccountScenario.type(activity, "usernameOrEmail", "rival@example.com");
        AccountScenario.click(activity, "resetPassword");
        AccountScenario.await(activity, () -> AccountScenario.newDialog(notSent) != null);
        AlertDialog sent = AccountScenario.newDialog(notSent);
        assertEquals(NorratiaUtils.getString("norratiaEmailSent"), ScreensScenario.dialogTitle(sent));
        // The server recorded a reset mail addressed to the known account's email.
        assertEquals("rival@example.com", server.events("forgotpassword").get(0).get("to").getAsString());
        // OK leaves the screen
        AccountScenario.press(activity, sent, AlertDialog.BUTTON_NEUTRAL);
        // After the sent dialog is confirmed, the profile screen is back on top.
        assertTrue(AccountTest.top(activity) instanceof ProfileFragment);
        // Stopped only at the end, because the screens need the GL thread running while they are
        // in use.
        gl.quit();
    }
}
