package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.android.UsernameFetchTask;
import com.norratia.android.Norratia;
import com.norratia.android.server.service.OAuthRequestBuilder;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.WebActivity;
import com.norratia.thirdparty.oauth.builder.api.FacebookCredentials;
import com.norratia.thirdparty.oauth.model.AccessToken;
import com.norratia.thirdparty.oauth.model.OAuthRequest;
import com.norratia.thirdparty.oauth.model.Verb;
import com.norratia.thirdparty.oauth.service.OAuthClient;

import java.util.Calendar;
import java.util.TimeZone;

import support.app.fragment.compat.BaseFragment;

public final class FacebookShare extends LinkedAccount {
    private static FacebookShare instance = null;

    private FacebookShare() {}

    static FacebookShare getInstance() {
        if (instance == null) {
            instance = new FacebookShare();
        }
        return instance;
    }

    @Override
    public void startLogin(Context activity) {
        SharedPreferences preferences = Norratia.getSharedPreferences();
        String token = preferences.getString("facebook_token", null);
        // Skips the web login only when both a token and a parseable expiry more than 20 minutes
        // away are stored; any other state starts a new login.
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
        OAuthClient oAuthClient = buildOAuthClient();
        Intent intent = new Intent(activity, WebActivity.class);
        // WebActivity is given the same key, secret, scope and callback that buildOAuthClient
        // uses, so the two places must change together.
        intent.putExtra("loginUrl", oAuthClient.getLoginUrl((AccessToken) null));
        intent.putExtra("class", FacebookCredentials.class);
        intent.putExtra("apiKey", FacebookCredentials.apiKey);
        intent.putExtra("apiSecret", FacebookCredentials.apiSecret);
        intent.putExtra("scope", "publish_actions");
        intent.putExtra("callback", "http://videoshare.example/");
        intent.putExtra("oauth", oAuthClient.getOAuthParams());
        activity.startActivity(intent);
    }

    @Override
    public void logout() {
        // Removes both token keys and the cached username, then clears the logged-in state held by
        // the auth center.
        Norratia.getSharedPreferences().edit()
                .remove("facebook_token")
                .remove("facebook_expiration")
                .remove(getName() + "Username")
                .apply();
        Norratia.getAuthCenter().setLoggedIn(getName(), false);
    }

    @Override
    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    @Override
    public void share(BaseFragment fragment, String norratiaVideoUrl, ShareModel shareSettings) {

    }

    @Override
    public void fetchUsername() {
        AccessToken accessToken = getAccessToken();
        if (accessToken != null) {
            Norratia.NorratiaLog.verbose("Attempting to get username for social service " + getName());
            OAuthClient oAuthClient = buildOAuthClient();
            OAuthRequest req = new OAuthRequest(Verb.GET, oAuthClient.getRequestUrl());
            oAuthClient.signRequest(accessToken, req);
            new UsernameFetchTask(req, oAuthClient).execute();
        } else {
            Norratia.NorratiaLog.error("Attempted to get username for social platform " + getName() + " without access token!");
        }
    }

    @Override
    public String getName() { return "Facebook"; }

    /**
     * Returns null when the expiry is missing, cannot be parsed, or is within 20 minutes; a valid
     * token therefore has at least 20 minutes left. The token itself is not checked, so a missing
     * token gives an empty-string token.
     */
    public static AccessToken getAccessToken() {
        SharedPreferences preferences = Norratia.getSharedPreferences();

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
        // The second argument to AccessToken is an empty secret.
        return new AccessToken(preferences.getString("facebook_token", ""), "");
    }

    private static OAuthClient buildOAuthClient() {
        return new OAuthRequestBuilder()
                .provider(FacebookCredentials.class)
                .apiKey(FacebookCredentials.apiKey)
                .apiSecret(FacebookCredentials.apiSecret)
                .scope("publish_actions")
                .callback("http://videoshare.example/")
                .build();
    }

    @Override
    public ShareModel.Source getSource() {return ShareModel.Source.FACEBOOK;}
}
