/*
 * Keeps per-service OAuth credentials in the app's shared preferences and tells registered
 * listeners when a login state changes. startLogin opens WebActivity on the service's authorize
 * URL; completeLogin later writes the token's credential map, notifies listeners with
 * fetchUsername set, and starts a signed request for the user's name. clearCredentials removes the
 * same keys, using an empty token only to learn which keys a service writes.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.oauth.OAuthService;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.providers.TwitterOAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public final class AuthManager {

    private Context context;

    public AuthManager(Context context) {
        this.context = context;
    }

    /**
     * addListener refuses duplicates and keeps registration order, so each listener hears an event
     * once.
     */
    private ArrayList<AuthListener> listeners = new ArrayList<AuthListener>();

    public final void addListener(AuthListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * Putting null through SharedPreferences.Editor removes the key, so every key in the service's
     * credential map is deleted. A null map leaves preferences untouched apart from an empty
     * apply.
     */
    public static void clearCredentials(OAuthService service) {
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor settingsEditor = settings.edit();
        HashMap<String, String> loginKeys = service.toCredentialsMap(service.createEmptyToken());
        if (loginKeys != null) {
            for (Map.Entry<String, String> entry : loginKeys.entrySet()) {
                settingsEditor.putString(entry.getKey(), null);
            }
        }
        settingsEditor.apply();
    }

    /**
     * The activity receives the authorize URL, fixed provider settings and the token as extras.
     * Any failure, including building the URL, is only printed, and no listener is told.
     */
    public final void startLogin(OAuthToken token, OAuthService service) {
        try {
            service.getAuthorizeUrl(token);
            final String authUrl = service.getAuthorizeUrl(token);
            final Intent browserIntent = new Intent(context, WebActivity.class);
            browserIntent.putExtra("loginUrl", authUrl);
            browserIntent.putExtra("class", TwitterOAuth.class);
            browserIntent.putExtra("apiKey", "YOUR_API_KEY");
            browserIntent.putExtra("apiSecret", "YOUR_API_SECRET");
            browserIntent.putExtra("callback", "http://localhost");
            browserIntent.putExtra("oauth", "1.0");
            browserIntent.putExtra("token", token);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null credential map means the token gave no values to store, so the service is
     * disconnected and listeners are not notified.
     */
    public final void completeLogin(OAuthToken token, OAuthService service) {
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor settingsEditor = settings.edit();
        HashMap<String, String> tokenValues = service.toCredentialsMap(token);
        if (tokenValues != null) {
            for (Map.Entry<String, String> entry : tokenValues.entrySet()) {
                settingsEditor.putString(entry.getKey(), entry.getValue());
            }
            // The settings edit is applied before listeners hear of the login.
            settingsEditor.apply();
            notifyLogin(service.getServiceName(), true);
            Norratia.Logger.verbose(String.format("Attempting to get username for service %s", service.getServiceName()));
            // The user-info GET is signed with the token's auth headers before the task runs, so
            // the request carries the new credentials.
            final org.scribe.model.OAuthRequest username_request = new org.scribe.model.OAuthRequest(org.scribe.model.Verb.GET,
                    service.getUserInfoUrl());
            service.addAuthHeaders(token, username_request);
            final OAuthRequestUsernameTask fetch_username_task = new OAuthRequestUsernameTask(username_request, service);
            fetch_username_task.execute();
        } else {
            service.disconnect();
        }
        settingsEditor.apply();
    }

    /**
     * Listeners are walked with a for-each loop, so one that adds or removes a listener inside
     * onAuthChange makes the list iterator throw ConcurrentModificationException.
     */
    public final void notifyLogin(String service, boolean fetchUsername) {
        for (AuthListener l : listeners) {
            l.onAuthChange(service, fetchUsername);
        }
    }

    /**
     * Logout reuses onAuthChange with fetchUsername false, so a listener can't tell it apart from
     * a login notified with false.
     */
    public final void notifyLogout(String service) {
        for (AuthListener l : listeners) {
            l.onAuthChange(service, false);
        }
    }
}
