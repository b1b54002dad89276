/*
 * OAuth 2.0 account kept in shared preferences, where a stored token counts only if its stored
 * expiration, in epoch seconds UTC, is more than 20 minutes ahead. login returns early when a
 * valid token exists; otherwise it opens WebActivity with the authorize URL and client settings.
 * logout removes the token, expiration and username keys and reports the change to the auth
 * center. fetchUsername sends a signed user-info request from a background task. share does
 * nothing.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.android.OAuthRequestUsernameTask;
import com.norratia.android.Norratia;
import com.norratia.android.social.SocialService;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.WebActivity;
import com.norratia.oauth.providers.FacebookCredentials;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import com.norratia.oauth.OAuthService;
import com.norratia.oauth.client.model.OAuthToken;

import java.util.Calendar;
import java.util.TimeZone;

import app.sdk.common.ui.BaseFragment;

public final class FacebookShare extends SocialService {
    private static FacebookShare instance = null;

    private FacebookShare() {}

    static FacebookShare getInstance() {
        if (instance == null) {
            instance = new FacebookShare();
        }
        return instance;
    }

    @Override
    public void login(Context activity) {
        SharedPreferences preferences = Norratia.getSharedPreferences();
        String token = preferences.getString("facebook_token", null);
        if (token != null) {
            String expiration = preferences.getString("facebook_expiration", null);
            if (expiration != null) {
                try {
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // already logged in with at least 20 minutes left on the token
                    if (Long.parseLong(expiration) > now.getTimeInMillis() / 1000L + 1200L) {
                        return;
                    }
                } catch (Exception e) {
                    System.out.println("Could not parse expiration: " + expiration);
                }
            }
        }
        OAuthService oAuthClient = buildOAuthClient();
        Intent intent = new Intent(activity, WebActivity.class);
        // The cast on null picks the OAuthToken overload of getAuthorizeUrl.
        intent.putExtra("loginUrl", oAuthClient.getAuthorizeUrl((OAuthToken) null));
        // These extras repeat the provider, key, secret, scope and callback set in
        // buildOAuthClient; keep both in step when changing either.
        intent.putExtra("class", FacebookCredentials.class);
        intent.putExtra("apiKey", FacebookCredentials.key);
        intent.putExtra("apiSecret", FacebookCredentials.secret);
        intent.putExtra("scope", "publish_actions");
        intent.putExtra("callback", "http://videoshare.example/");
        intent.putExtra("oauth", "2.0");
        activity.startActivity(intent);
    }

    @Override
    public void logout() {
        Norratia.getSharedPreferences().edit()
                .remove("facebook_token")
                .remove("facebook_expiration")
                .remove(getName() + "Username")
                .apply();
        Norratia.getAuthCenter().authChange(getName(), false);
    }

    @Override
    public boolean isLoggedIn() {
        // Uses the same 20-minute margin, so a token close to expiry already reads as logged out.
        return getAccessToken() != null;
    }

    @Override
    public void share(BaseFragment fragment, String norratiaVideoUrl, ShareModel shareSettings) {

    }

    @Override
    public void fetchUsername() {
        OAuthToken accessToken = getAccessToken();
        if (accessToken != null) {
            Norratia.Logger.verbose("Attempting to get username for social service " + getName());
            OAuthService oAuthClient = buildOAuthClient();
            OAuthRequest req = new OAuthRequest(Verb.GET, oAuthClient.getUserInfoUrl());
            oAuthClient.addAuthHeaders(accessToken, req);
            // The request runs asynchronously; the username result is handled inside the task.
            new OAuthRequestUsernameTask(req, oAuthClient).execute();
        } else {
            Norratia.Logger.error("Attempted to get username for social platform " + getName() + " without access token!");
        }
    }

    @Override
    public String getName() { return "Facebook"; }

    public static OAuthToken getAccessToken() {
        SharedPreferences preferences = Norratia.getSharedPreferences();

        // Starts invalid, so a missing expiration gives null even when a token is stored.
        boolean tokenInvalid = true;
        String expiration = preferences.getString("facebook_expiration", null);
        if (expiration != null) {
            try {
                long expirationSeconds = Long.parseLong(expiration);
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long nowSeconds = now.getTimeInMillis() / 1000;
                if (expirationSeconds > (nowSeconds + 60 * 20)) { // at least 20 minutes left on the token
                    tokenInvalid = false;
                }
            } catch (Exception e) {
                System.out.println("Could not parse expiration: " + expiration);
                tokenInvalid = true;
            }
        }

        if (tokenInvalid) {
            return null;
        }
        // The token is read only after the expiration check passes; the secret part is left empty.
        return new OAuthToken(preferences.getString("facebook_token", ""), "");
    }

    /**
     * A new client is built on every call, with no caching between calls.
     */
    private static OAuthService buildOAuthClient() {
        return new OAuthClientBuilder()
                .provider(FacebookCredentials.class)
                .apiKey(FacebookCredentials.key)
                .apiSecret(FacebookCredentials.secret)
                .scope("publish_actions")
                .callback("http://videoshare.example/")
                .build();
    }

    @Override
    public ShareModel.Source getSource() {return ShareModel.Source.FACEBOOK;}
}
