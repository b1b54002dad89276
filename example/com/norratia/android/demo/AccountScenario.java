package com.norratia.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.Norratia;
import com.norratia.android.WebActivity;
import com.norratia.android.social.TwitterService;
import com.norratia.android.testing.OAuthProvidersStandIn;
import com.norratia.android.ui.NorratiaActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.NorratiaUtils;

/**
 * The player's account, from the profile tab of the watch view (-Ddemo.account=true): creates a
 * profile (a taken username and an invalid email first get the screen's own messages), switches the
 * voice overlay on and signs out in the settings, signs in (a wrong password first), changes the
 * password in Edit profile and signs in with the new one (the old one refused), then links a
 * Twitter account (OAuth 1.0a) and a Facebook account (OAuth 2) in the settings and unlinks them.
 * The web API stand-in (WebApiScenario) holds the accounts; OAuthProvidersStandIn answers the
 * providers' endpoints. The SDK's Twitter app key is set on TwitterService (the code has no setter
 * for it); the game hands its Facebook app to Norratia.setFacebookDeveloperCredentials. The
 * provider's sign-in page opens in the code's WebActivity/LoginFragment, where Robolectric's WebView
 * loads nothing: this class plays the browser, fetching the page the WebView was asked to load and
 * posting the provider user's name and password to it, and hands the redirect the provider answers
 * (callback with oauth_verifier or code) to the code's own WebViewClient.shouldOverrideUrlLoading,
 * as the WebView would.
 */
public class AccountScenario {
    public static final String TWITTER_APP_KEY = "demo-twitter-app", TWITTER_APP_SECRET = "demo-twitter-app-secret",
            FACEBOOK_APP_ID = "demo-facebook-app", FACEBOOK_APP_SECRET = "demo-facebook-app-secret";
    public static OAuthProvidersStandIn providers;

    /**
     * The OAuth providers' stand-in with a Twitter and a Facebook user; the SDK's Twitter app and the
     * game's Facebook app (the game hands its credentials to the SDK) registered with it.
     */
    public static void startProviders() throws Exception {
        providers = new OAuthProvidersStandIn().start();
        System.setProperty("norratia.oauth.endpoint", providers.url());
        providers.addApp(OAuthProvidersStandIn.TWITTER, TWITTER_APP_KEY, TWITTER_APP_SECRET);
        providers.addUser(OAuthProvidersStandIn.TWITTER, "demo_tweeter", "tweet-pass");
        // Static fields, set directly.
        TwitterService.key = TWITTER_APP_KEY;
        TwitterService.secret = TWITTER_APP_SECRET;
        providers.addApp(OAuthProvidersStandIn.FACEBOOK, FACEBOOK_APP_ID, FACEBOOK_APP_SECRET);
        providers.addUser(OAuthProvidersStandIn.FACEBOOK, "Demo Player", "face-pass");
        Norratia.setFacebookDeveloperCredentials(FACEBOOK_APP_ID, FACEBOOK_APP_SECRET);
    }

    public static void run(Activity game) throws Exception {
        // The providers must be up before the screens open.
        startProviders();
        // the settings rows follow the game's share targets: Twitter and Facebook first
        Norratia.setShareTargets(new int[] {Norratia.ShareTarget.TWITTER, Norratia.ShareTarget.FACEBOOK,
                Norratia.ShareTarget.YOUTUBE, Norratia.ShareTarget.EMAIL});
        // another player already has this name
        WebApiScenario.server.addAccount("demo_rival", "rival-pass", "rival@example.com");
        // Quit in the finally block, even when a step throws.
        DemoGlThread gl = new DemoGlThread(RecordScenario.WIDTH, RecordScenario.HEIGHT);
        gl.start();
        try {
            Norratia.showWatchView();
            // Waits up to 10000 ms for the activity that showWatchView starts.
            ActivityController<NorratiaActivity> screens = ScreensScenario.open(ScreensScenario.awaitStartedActivity(game, 10000));
            NorratiaActivity activity = screens.get();
            // Tab 1 is the profile tab.
            ScreensScenario.tapTab(activity, 1);
            System.out.println("profile tab: " + ScreensScenario.where(activity) + ", signed in: " + signedIn());

            // create a profile
            click(activity, "createProfile");
            System.out.println("tapped Create profile: " + ScreensScenario.where(activity));
            type(activity, "username", "demo_rival");
            leave(activity, "username");
            // The username check finishes on the main looper, so its error is waited for.
            await(activity, () -> field(activity, "username").getError() != null);
            type(activity, "email", "player-at-example");
            leave(activity, "email");
            System.out.println("  username 'demo_rival': \"" + field(activity, "username").getError() + "\"");
            System.out.println("  email 'player-at-example': \"" + field(activity, "email").getError() + "\"");
            type(activity, "username", "demo_player");
            type(activity, "password", "first-pass");
            type(activity, "email", "player@example.com");
            click(activity, "createProfile");
            // The confirm dialog is the latest alert after the tap.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("  confirm: \"" + ScreensScenario.dialogTitle(confirm) + "\" " + message(confirm));
            press(activity, confirm, AlertDialog.BUTTON_POSITIVE);
            // Signed in once the user token is stored in the preferences.
            await(activity, AccountScenario::signedIn);
            settle(activity);
            System.out.println("  created: " + ScreensScenario.where(activity) + ", signed in as " + pref("NorratiaUsername") + " (" + pref("NorratiaUserId") + ")");

            // the settings: voice overlay (the game offers it), then sign out
            Norratia.setVoiceOverlayEnabled(true);
            click(activity, "profileSettings");
            System.out.println("tapped settings: " + ScreensScenario.where(activity) + ", rows " + rows(activity));
            System.out.println("  voice overlay: " + voiceOverlay(activity));
            // Taken before the tap, so newDialog finds only the dialog the tap opens.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click(activity, "voice_overlay_button");
            AlertDialog enable = newDialog(before);
            System.out.println("  tapped " + ((TextView) view(activity, "voice_overlay_button")).getText() + ": \"" + ScreensScenario.dialogTitle(enable) + "\" " + message(enable));
            press(activity, enable, AlertDialog.BUTTON_POSITIVE);
            System.out.println("  enabled: " + voiceOverlay(activity));
            // Row 0 is the player's own account. Rows 1 and 2 are Twitter and Facebook, the first
            // two share targets.
            signOut(activity, 0);
            System.out.println("  signed out: signed in " + signedIn() + ", rows " + rows(activity));
            back(activity);

            // sign in: a wrong password, then the right one
            click(activity, "signIn");
            System.out.println("tapped Sign in: " + ScreensScenario.where(activity));
            System.out.println("  wrong password: " + signIn(activity, "demo_player", "wrong-pass"));
            System.out.println("  right password: " + signIn(activity, "demo_player", "first-pass") + " -> " + ScreensScenario.where(activity) + ", signed in as " + pref("NorratiaUsername"));

            // change the password
            click(activity, "profileSettings");
            click(activity, "editProfileLayout");
            click(activity, "changePasswordLayout");
            System.out.println("Edit profile > Change password: " + ScreensScenario.where(activity));
            System.out.println("  wrong current password: " + changeCredentials(activity, "wrong-pass", "second-pass"));
            System.out.println("  right current password: " + changeCredentials(activity, "first-pass", "second-pass"));
            // Two backs leave Change password and Edit profile, ending on the settings for the
            // sign out.
            back(activity);
            back(activity);
            signOut(activity, 0);
            // Back to the profile screen, where Sign in is.
            back(activity);
            click(activity, "signIn");
            System.out.println("  old password: " + signIn(activity, "demo_player", "first-pass"));
            System.out.println("  new password: " + signIn(activity, "demo_player", "second-pass") + ", signed in as " + pref("NorratiaUsername"));

            // link a Twitter account (OAuth 1.0a) and a Facebook account (OAuth 2), each unlinked again
            click(activity, "profileSettings");
            System.out.println("settings: rows " + rows(activity));
            link(game, activity, 1, "demo_tweeter", "tweet-pass");
            System.out.println("  linked Twitter: twitter_token " + pref("twitter_token") + ", twitter_secret " + pref("twitter_secret") + ", rows " + rows(activity));
            signOut(activity, 1);
            System.out.println("  unlinked Twitter: twitter_token " + pref("twitter_token") + ", rows " + rows(activity));
            link(game, activity, 2, "Demo Player", "face-pass");
            System.out.println("  linked Facebook: facebook_token " + pref("facebook_token") + ", rows " + rows(activity));
            signOut(activity, 2);
            System.out.println("  unlinked Facebook: facebook_token " + pref("facebook_token") + ", rows " + rows(activity));
            System.out.println("web API requests:");
            for (String request : WebApiScenario.server.requests()) {
                // Only the account and validate calls are printed.
                if (request.matches(".*/sdk/v1/(account|validate)/[a-z]*( .*)?")) System.out.println("  " + request);
            }
            System.out.println("OAuth provider requests:");
            for (String request : providers.requests()) System.out.println("  " + request);
            ScreensScenario.close(screens);
        } finally {
            gl.quit();
        }
    }

    // ---- the steps, for the scenario and the tests

    /** Taps Sign out on the settings row, confirms, and waits until the row shows the account signed out. */
    public static void signOut(NorratiaActivity activity, int row) throws Exception {
        // Taken before the tap, so older alerts are not mistaken for the confirm dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        toggle(activity, row).performClick();
        settle(activity);
        AlertDialog dialog = newDialog(before);
        press(activity, dialog, AlertDialog.BUTTON_POSITIVE);
        // the toggle's own label flips on the tap; the row says "no account" once the account is signed out
        await(activity, () -> row(activity, row).contains(" " + NorratiaUtils.getString("norratiaNoAccountLinked") + " [" + NorratiaUtils.getString("norratiaSignIn")));
    }

    /** Signs in on the sign-in screen; returns "signed in" (and the notice that follows, if any) or the alert's title and message. */
    public static String signIn(NorratiaActivity activity, String username, String password) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(activity, "username", username);
        type(activity, "password", password);
        click(activity, "signIn");
        // Waits for either outcome, then settles once more, since a notice can follow a sign-in.
        await(activity, () -> signedIn() || newDialog(before) != null);
        settle(activity);
        AlertDialog alert = newDialog(before);
        if (signedIn() && alert == null) return "signed in";
        if (signedIn()) {
            // the server says this device shared videos before anyone signed in
            String notice = "signed in, then \"" + ScreensScenario.dialogTitle(alert) + "\" " + message(alert);
            // Alerts here are closed with the neutral button.
            press(activity, alert, AlertDialog.BUTTON_NEUTRAL);
            return notice;
        }
        String text = "\"" + ScreensScenario.dialogTitle(alert) + "\" " + message(alert);
        press(activity, alert, AlertDialog.BUTTON_NEUTRAL);
        return text;
    }

    /** Fills the change-credentials form; returns the dialog's title and message. */
    public static String changeCredentials(NorratiaActivity activity, String current, String value) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(activity, "currentPasswordEditText", current);
        type(activity, "newCredEditText", value);
        type(activity, "newCredAgainEditText", value);
        click(activity, "changeCredButton");
        await(activity, () -> newDialog(before) != null);
        AlertDialog alert = newDialog(before);
        String text = "\"" + ScreensScenario.dialogTitle(alert) + "\" " + message(alert);
        press(activity, alert, AlertDialog.BUTTON_NEUTRAL);
        return text;
    }

    /**
     * Taps Sign in on the account's settings row and signs in at the provider (a null user
     * declines), then waits for the linked row with the account's username.
     */
    public static void link(Activity game, NorratiaActivity activity, int row, String user, String password) throws Exception {
        authorize(game, activity, row, user, password);
        // The preference key is the row's network name plus "Username", e.g. a row named Twitter
        // gives TwitterUsername.
        String username = network(activity, row) + "Username";
        // Waits for both the stored username and the row showing it with Sign out.
        await(activity, () -> pref(username) != null && row(activity, row).contains(pref(username) + " [" + NorratiaUtils.getString("norratiaSignOut")));
    }

    /**
     * Taps Sign in on the account's settings row; the code gets ready (an OAuth 1 request token)
     * and starts WebActivity, which the harness builds from the recorded intent. The browser's part:
     * the page the LoginFragment's WebView was asked to load is fetched, the user's name and
     * password posted to it, and the provider's redirect handed to the code's WebViewClient, as the
     * WebView would. Returns the WebActivity, taken down.
     */
    public static WebActivity authorize(Activity game, NorratiaActivity activity, int row, String user, String password) throws Exception {
        toggle(activity, row).performClick();
        Intent intent = ScreensScenario.awaitStartedActivity(game, 10000);
        // Robolectric only records the started intent, so the activity is built from it here.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // Idling the main looper lets the LoginFragment ask its WebView to load the page.
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = webView(web.get().getWindow().getDecorView());
        String page = shadowOf(view).getLastLoadedUrl();
        String redirect = browserSignIn(page, user, password);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The code's own handler decides what to do with the redirect, and it may finish the
        // activity.
        boolean handled = client.shouldOverrideUrlLoading(view, redirect);
        System.out.println("  " + intent.getComponent().getShortClassName() + " loaded " + page.replace(providers.url(), "") + "; the provider redirected to "
                + redirect.replaceAll("=[^&]+", "=…") + " (handled " + handled + ", finishing " + web.get().isFinishing() + ")");
        // The activity is taken through its lifecycle to destroy; get still returns the instance
        // afterward.
        web.pause().stop().destroy();
        settle(activity);
        return web.get();
    }

    /**
     * The browser and the user at the provider: loads the page, posts the form with the user's name
     * and password (a null user presses Cancel where the page has one), returns the redirect.
     */
    public static String browserSignIn(String page, String user, String password) throws Exception {
        String html = http(page, null)[1];
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        if (!action.find()) throw new IllegalStateException("no sign-in form at " + page + ": " + html);
        StringBuilder form = new StringBuilder();
        // Group 2 is the optional type, group 3 the name and group 5 the optional value.
        Matcher input = Pattern.compile("<input (type=\"(\\w+)\" )?name=\"([^\"]+)\"( value=\"([^\"]*)\")?>").matcher(html);
        while (input.find()) {
            String type = input.group(2), name = input.group(3);
            // With a user, no submit field is sent. With a null user, each submit's name and value
            // are sent, and text fields go empty.
            if ("submit".equals(type) && user != null) continue;
            // Hidden and submit fields keep the page's value; password fields get the password;
            // any other field gets the user name.
            String value = "hidden".equals(type) || "submit".equals(type) ? input.group(5) : user == null ? "" : "password".equals(type) ? password : user;
            form.append(form.length() == 0 ? "" : "&").append(OAuthProvidersStandIn.form(name, value));
        }
        String[] answer = http(providers.url() + action.group(1), form.toString());
        // No Location header means the provider answered with a page, not a redirect.
        if (answer[2] == null) throw new IllegalStateException("the provider did not redirect: " + answer[1]);
        return answer[2];
    }

    /** {status, body, Location} of a GET (body null) or a form POST, without following redirects. */
    static String[] http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be read.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For 4xx and 5xx codes getInputStream throws, so the body is read from the error stream.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
        }
        // The third element is null when there is no Location header.
        return new String[] {String.valueOf(code), body.toString("UTF-8"), c.getHeaderField("Location")};
    }

    // ---- helpers

    public static boolean signedIn() {
        SharedPreferences p = Norratia.getSharedPreferences();
        // Signed in means the token key exists, whatever its value.
        return p.contains("NorratiaUserToken");
    }

    public static String pref(String key) {
        String value = Norratia.getSharedPreferences().getString(key, null);
        // Keys containing "token" or "secret" are shortened to 6 characters plus "…", e.g.
        // "abcdefghij" becomes "abcdef…". The match is case-sensitive, so "NorratiaUserToken" is
        // not shortened.
        return value == null || !key.contains("token") && !key.contains("secret") ? value : value.substring(0, Math.min(6, value.length())) + "…";
    }

    /** The view with this id name on the current tab's top screen (a list's header is there once the list is laid out). */
    public static View view(NorratiaActivity activity, String id) {
        // Looks up to 101 times, settling in between, then throws.
        for (int tries = 0; ; tries++) {
            // Looked up again on each pass, because the top fragment can change while settling.
            int page = activity.getViewPager().getCurrentItem();
            Fragment top = activity.getTabFragmentManager().topOfTab(page);
            View found = top.getView().findViewById(NorratiaUtils.getResourceId("id", id));
            if (found != null) return found;
            if (tries == 100) throw new IllegalStateException("no view '" + id + "' on " + top.getClass().getSimpleName());
            settle(activity);
        }
    }

    public static EditText field(NorratiaActivity activity, String id) {
        return (EditText) view(activity, id);
    }

    public static void click(NorratiaActivity activity, String id) {
        view(activity, id).performClick();
        settle(activity);
    }

    public static void type(NorratiaActivity activity, String id, String text) {
        EditText field = field(activity, id);
        // Focus is taken first, so a later clearFocus in leave is a real focus change.
        field.requestFocus();
        field.setText(text);
    }

    /** Moves the focus away from a field, as the next tap does. */
    public static void leave(NorratiaActivity activity, String id) {
        field(activity, id).clearFocus();
        settle(activity);
    }

    public static void back(NorratiaActivity activity) {
        activity.getTabFragmentManager().back();
        settle(activity);
    }

    public static void press(NorratiaActivity activity, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle(activity);
    }

    /** The alert shown since the one given, or null. */
    public static AlertDialog newDialog(AlertDialog before) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The same instance as before means no new alert; alerts no longer showing are ignored.
        return latest != before && latest != null && latest.isShowing() ? latest : null;
    }

    public static String message(AlertDialog dialog) {
        return "\"" + ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage() + "\"";
    }

    /** The settings screen's account row: its toggle. */
    public static ToggleButton toggle(NorratiaActivity activity, int row) {
        // Account rows sit at even child indexes, 2 × row.
        ViewGroup line = (ViewGroup) ((ViewGroup) view(activity, "settings_items")).getChildAt(2 * row);
        // The toggle is the row's third child; the second holds the name texts.
        return (ToggleButton) line.getChildAt(2);
    }

    /** The settings screen's account row: network name, username, toggle text. */
    public static String row(NorratiaActivity activity, int row) {
        ViewGroup line = (ViewGroup) ((ViewGroup) view(activity, "settings_items")).getChildAt(2 * row);
        ViewGroup names = (ViewGroup) line.getChildAt(1);
        return ((TextView) names.getChildAt(0)).getText() + " " + ((TextView) names.getChildAt(1)).getText() + " [" + toggle(activity, row).getText() + "]";
    }

    /** The settings screen's voice overlay: status and toggle text. */
    public static String voiceOverlay(NorratiaActivity activity) {
        return ((TextView) view(activity, "voice_overlay_status_text")).getText() + " [" + ((TextView) view(activity, "voice_overlay_button")).getText() + "]";
    }

    /** The network name the settings row shows. */
    public static String network(NorratiaActivity activity, int row) {
        ViewGroup line = (ViewGroup) ((ViewGroup) view(activity, "settings_items")).getChildAt(2 * row);
        return ((TextView) ((ViewGroup) line.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    static String rows(NorratiaActivity activity) {
        StringBuilder b = new StringBuilder();
        // Half the child count, matching the 2 × row indexing; an odd count drops the last child.
        int n = ((ViewGroup) view(activity, "settings_items")).getChildCount() / 2;
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : " | ").append(row(activity, i));
        return b.toString();
    }

    static WebView webView(View view) {
        // Depth-first search returning the first WebView found, or null if there is none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs what the screens posted, and the next frame (layout). */
    public static void settle(NorratiaActivity activity) {
        ScreensScenario.settle(activity);
        // Idles 20 ms of main-looper time, so posts delayed to the next frame run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (the code's AsyncTasks post their results there). */
    public static void await(NorratiaActivity activity, Callable<Boolean> condition) throws Exception {
        // A 10 s real-time limit. Each pass settles, checks, then sleeps 20 ms so background work
        // can post its result.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle(activity);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new IllegalStateException("timed out on " + ScreensScenario.where(activity));
    }
}
