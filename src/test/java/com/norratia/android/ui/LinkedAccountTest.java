/*
 * Links and unlinks three networks from the settings screen of the SDK's watch view. The
 * WebApiStandIn server starts and the demo game's init finishes before the OAuth providers are
 * started and given a Twitter user and a NicoNico app and user. Only after the SDK has the
 * NicoNico credentials and the share targets are the screens opened. Each step is checked on the
 * settings row text, in the shared preferences, and in the providers' request log and issued
 * tokens.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.norratia.android.Norratia;
import com.norratia.android.demo.AccountScenario;
import com.norratia.android.demo.DemoGameActivity;
import com.norratia.android.demo.DemoGlThread;
import com.norratia.android.demo.RecordScenario;
import com.norratia.android.demo.ScreensScenario;
import com.norratia.android.demo.WebApiScenario;
import com.norratia.android.testing.OAuthProvidersStandIn;
import com.norratia.android.ui.fragments.ProfileSettingsFragment;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.NorratiaUtils;

/**
 * Linked accounts in the settings: Twitter through OAuth 1.0a (a declined authorization first),
 * then Facebook and NicoNico through OAuth 2 (a refused code exchange first for NicoNico), each linked and unlinked. Robolectric's WebView loads nothing, so
 * AccountScenario plays the browser and hands the provider's redirect to the code's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountTest {
    @Test
    public void linkAndUnlinkTwitterFacebookAndNicoNico() throws Exception {
        WebApiScenario.start();
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        DemoGameActivity.awaitInit();
        AccountScenario.startProviders();
        OAuthProvidersStandIn providers = AccountScenario.providers;
        // The user is kept so the tokens issued to it can be looked up after linking.
        OAuthProvidersStandIn.User tweeter = providers.addUser(OAuthProvidersStandIn.TWITTER, "second_tweeter", "pass-2");
        // the game offers NicoNico in place of YouTube, with its NicoNico app
        providers.addApp(OAuthProvidersStandIn.NICONICO, "demo-nico-app", "demo-nico-secret");
        OAuthProvidersStandIn.User nico = providers.addUser(OAuthProvidersStandIn.NICONICO, "nico_player", "nico-pass");
        // The SDK gets the same app id and secret the providers registered; a wrong secret is set
        // later to make the code exchange fail.
        Norratia.setNicoNicoDeveloperCredentials("demo-nico-app", "demo-nico-secret");
        // Rows 1 to 3 follow this order of Twitter, Facebook and NicoNico, as the network checks
        // below show.
        Norratia.setShareTargets(new int[] {Norratia.ShareTarget.TWITTER, Norratia.ShareTarget.FACEBOOK, Norratia.ShareTarget.NICONICO, Norratia.ShareTarget.EMAIL});
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        Norratia.showWatchView();
        NorratiaActivity activity = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000)).get();
        ScreensScenario.tapTab(activity, 1);
        AccountScenario.click(activity, "profileSettings");
        assertTrue(AccountTest.top(activity) instanceof ProfileSettingsFragment);
        assertEquals("Twitter", AccountScenario.network(activity, 1));
        assertEquals("Facebook", AccountScenario.network(activity, 2));
        assertEquals("NicoNico", AccountScenario.network(activity, 3));
        // An unlinked row is the network name, a space, the no-account text and the sign-in action
        // in brackets.
        String unlinked = " " + NorratiaUtils.getString("norratiaNoAccountLinked") + " [" + NorratiaUtils.getString("norratiaSignIn") + "]";
        SharedPreferences prefs = Norratia.getSharedPreferences();

        // the user declines at Twitter: the callback has no verifier, the row stays unlinked
        assertTrue(AccountScenario.authorize(game, activity, 1, null, null).isFinishing());
        assertEquals("Twitter" + unlinked, AccountScenario.row(activity, 1));
        assertFalse(prefs.contains("twitter_token"));
        // No request to the providers mentions an access token, so the declined attempt never
        // reached the token exchange.
        assertFalse(String.valueOf(providers.requests()).contains("access_token"));

        AccountScenario.link(game, activity, 1, "second_tweeter", "pass-2");
        List<String> issued = providers.accessTokens(tweeter);
        // Exactly one access token was issued to the Twitter user, and the preferences hold it
        // together with the secret the providers paired with it.
        assertEquals(1, issued.size());
        assertEquals(issued.get(0), prefs.getString("twitter_token", null));
        assertEquals(providers.secretOf(issued.get(0)), prefs.getString("twitter_secret", null));
        assertEquals("@second_tweeter", prefs.getString("TwitterUsername", null));
        assertEquals("Twitter @second_tweeter [" + NorratiaUtils.getString("norratiaSignOut") + "]", AccountScenario.row(activity, 1));

        AccountScenario.signOut(activity, 1);
        assertEquals("Twitter" + unlinked, AccountScenario.row(activity, 1));
        // Signing out removes the token, the secret and the username together.
        assertFalse(prefs.contains("twitter_token") || prefs.contains("twitter_secret") || prefs.contains("TwitterUsername"));

        // Seconds since the epoch, taken before linking so the stored expiration can be compared
        // with it.
        long now = System.currentTimeMillis() / 1000;
        AccountScenario.link(game, activity, 2, "Demo Player", "face-pass");
        assertEquals("Facebook Demo Player [" + NorratiaUtils.getString("norratiaSignOut") + "]", AccountScenario.row(activity, 2));
        // The Graph API's me endpoint was called and answered 200.
        assertTrue(String.valueOf(providers.requests()).contains("GET /graph.facebook.com/me -> 200"));
        // the lifetime the token endpoint gave, stored as an absolute time
        long expiration = Long.parseLong(prefs.getString("facebook_expiration", "0"));
        // The stored expiration minus the start time must be within 60 seconds of 5183999, which
        // leaves room for the time the link took.
        assertTrue(String.valueOf(expiration - now), Math.abs(expiration - now - 5183999) < 60);
        AccountScenario.signOut(activity, 2);
        assertEquals("Facebook" + unlinked, AccountScenario.row(activity, 2));
        assertNull(prefs.getString("facebook_token", null));

        // NicoNico refuses the code exchange (the app's secret is wrong): the row goes back to unlinked
        Norratia.setNicoNicoDeveloperCredentials("demo-nico-app", "wrong-secret");
        AccountScenario.authorize(game, activity, 3, "nico_player", "nico-pass");
        // The refused exchange comes after the redirect, so the test waits for the row to read
        // unlinked again.
        AccountScenario.await(activity, () -> AccountScenario.row(activity, 3).equals("NicoNico" + unlinked));
        Norratia.setNicoNicoDeveloperCredentials("demo-nico-app", "demo-nico-secret");
        AccountScenario.link(game, activity, 3, "nico_player", "nico-pass");
        // The only token ever issued to the NicoNico user is the stored one, so the refused
        // exchange issued none.
        assertEquals(providers.accessTokens(nico), Collections.singletonList(prefs.getString("niconico_token", null)));
        // For NicoNico a refresh token and an expiration are stored beside the access token.
        assertTrue(prefs.contains("niconico_refresh_token") && prefs.contains("niconico_expiration"));
        assertEquals("NicoNico nico_player [" + NorratiaUtils.getString("norratiaSignOut") + "]", AccountScenario.row(activity, 3));
        AccountScenario.signOut(activity, 3);
        // Signing out removes the token, the refresh token and the NicoNico username.
        assertFalse(prefs.contains("niconico_token") || prefs.contains("niconico_refresh_token") || prefs.contains("NicoNicoUsername"));
        gl.quit();
    }
}
