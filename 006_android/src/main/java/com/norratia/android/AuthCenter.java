package com.norratia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.android.social.TwitterService;
import com.norratia.oauth.providers.TwitterOAuth;
import org.scribe.model.OAuthRequest;
import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AuthCenter tracks the user's authentication states and provides authorization via OAuth for social services.
 *
 * Authentication tokens are persisted to the SharedPreferences settings file, and registered listeners are
 * notified of authentication and username changes.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AuthCenter {

    /**
     * Listeners are kept without duplicates; addListener checks membership before adding, so each
     * listener is notified once per event.
     */
    private ArrayList<AuthListener> listeners = new ArrayList<AuthListener>();

    private Context context;

	/**
	 * Constructs an AuthCenter.
	 *
	 * @param context
	 *            The android Context used to start the Web Authorization Activity
	 */
	public AuthCenter(Context context) {
		this.context = context;
	}

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addListener(AuthListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(AuthListener l) {
        listeners.remove(l);
    }

    /**
	 * Clears the stored token values of a service in SharedPreferences.
	 *
	 * @param service
	 *            The social network service whose auth is being invalidated.
	 */
    public void invalidateService(OAuthService service) {
        // Every storage key the service reports for an empty token is set to null in one editor,
        // and the editor is applied once after the loop.
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        HashMap<String, String> storageKeys = service.toCredentialsMap(service.createEmptyToken());
        // A service that reports no storage keys leaves the preferences as they were, though the
        // editor is still applied.
        if (storageKeys != null) {
            for (Map.Entry<String, String> entry : storageKeys.entrySet()) {
                editor.putString(entry.getKey(), null);
            }
        }
        editor.apply();
    }

    /**
     * Stores refreshed token values without changing the authentication state and without
     * notifying listeners.
     */
    public void refreshCompletion(OAuthToken token, OAuthService service) {
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        HashMap<String, String> storageKeys = service.toCredentialsMap(token);
        if (storageKeys != null) {
            for (Map.Entry<String, String> entry : storageKeys.entrySet()) {
                // The stored YouTube refresh token is never overwritten here, so a refresh
                // response cannot replace the saved refresh token.
                if (!entry.getKey().equals("youtube_refresh_token")) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
            }
        } else {
            // Without storage keys nothing is written and the service is told the refresh failed.
            service.disconnect();
        }
        editor.apply();
    }

    public void requestTokenCompletion(OAuthToken requestToken, OAuthService service) {
        try {
            service.getAuthorizeUrl(requestToken);
            // The WebActivity receives this URL plus the request token, so it can hand the token
            // back when authorization finishes.
            String loginUrl = service.getAuthorizeUrl(requestToken);

            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("loginUrl", loginUrl);
            intent.putExtra("class", TwitterOAuth.class);
            intent.putExtra("apiKey", TwitterService.key);
            intent.putExtra("apiSecret", TwitterService.secret);
            intent.putExtra("callback", "http://localhost");
            intent.putExtra("oauth", "1.0");
            intent.putExtra("token", requestToken);
            context.startActivity(intent);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

	/**
	 * Called when an OAuth credential request has completed successfully. The method stores the new token information
	 * in the shared preferences file and changes the authentication state for this network.
	 *
	 * @param token
	 *            User authentication token
	 *
	 */
    public void tokenCompletion(OAuthToken token, OAuthService service) {
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // All values are staged and applied before authChange runs.
        HashMap<String, String> storageKeys = service.toCredentialsMap(token);
        if (storageKeys != null) {
            for (Map.Entry<String, String> entry : storageKeys.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
            authChange(service.getServiceName(), true);
            // The username lookup is signed with the new token and runs asynchronously, so it may
            // finish after this method returns.
            tryUpdateUsername(service, token);
        } else {
            service.disconnect();
        }
        editor.apply();
    }

    /**
     * Handles the verification URL of an OAuth1 authentication process. Extracts the verifier from the URL and
     * requests the access token from the OAuth server.
     *
     * @param url
     *            the verification URL
     */
    public void auth1Completion(String url, OAuthService service, OAuthToken requestToken) {
        // Takes the first oauth_verifier query value up to the next '&', then URL-decodes it; a
        // URL without it counts as a failure.
        Pattern pattern = Pattern.compile("oauth_verifier=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String verifierCode = matcher.group(1);
            String decoded = OAuthEncoder.decode(verifierCode);
            Verifier verifier = new Verifier(decoded);

            OAuthAccessTask accessTask = new OAuthAccessTask(service, verifier, requestToken);
            accessTask.execute();
        } else {
            service.disconnect();
        }
    }

    /**
     * Handles the verification URL of an OAuth2 authentication process. Extracts the code from the URL and
     * requests the access token from the OAuth server.
     *
     * @param url
     *            the verification URL
     */
    public void auth2Completion(String url, OAuthService service) {
        // Takes the first value after "code=" up to the next '&'; OAuth2 sends no request token,
        // so the access task gets null.
        Pattern pattern = Pattern.compile("code=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String verifierCode = matcher.group(1);
            String decoded = OAuthEncoder.decode(verifierCode);
            Verifier verifier = new Verifier(decoded);

            OAuthAccessTask accessTask = new OAuthAccessTask(service, verifier, null);
            accessTask.execute();
        } else {
            service.disconnect();
        }
    }

	/**
	 * Notifies all listeners of an authentication state change.
	 *
	 * @param service
	 *            Name of the network whose state changed
	 * @param enabled
	 *            The new authentication state for the network
	 */
	public void authChange(String service, boolean enabled) {
        // Listeners run in registration order on the calling thread.
        for (AuthListener l : listeners) {
            l.onAuthChange(service, enabled);
        }
	}

    public void usernameUpdated(String service) {
        for (AuthListener l : listeners) {
            l.onUsernameUpdate(service);
        }
    }

    /**
     * The request is signed before it is queued; the task reports the result through the service.
     */
    private void tryUpdateUsername(OAuthService service, OAuthToken token) {
        Norratia.Logger.verbose("Attempting to get username for service " + service.getServiceName());
        OAuthRequest request = new OAuthRequest(Verb.GET, service.getUserInfoUrl());
        service.addAuthHeaders(token, request);
        OAuthRequestUsernameTask usernameTask = new OAuthRequestUsernameTask(request, service);
        usernameTask.execute();

    }
}
