package com.norratia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public final class AuthManager {

    private Context context;

    public AuthManager(Context context) {
        this.context = context;
    }

    private ArrayList<AuthListener> listeners = new ArrayList<AuthListener>();

    /**
     * Duplicates are ignored so one listener is never notified twice per event.
     */
    public final void addListener(AuthListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes null for every key the service reports, clearing stored values while keeping the key
     * names.
     */
    public static void clearCredentials(com.norratia.a.a.e.c service) {
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor settingsEditor = settings.edit();
        HashMap<String, String> loginKeys = service.a(com.norratia.a.a.d.b_2.a);
        if (loginKeys != null) {
            for (Map.Entry<String, String> entry : loginKeys.entrySet()) {
                settingsEditor.putString(entry.getKey(), null);
            }
        }
        settingsEditor.apply();
    }

    public final void startLogin(com.norratia.a.a.d.j token, com.norratia.a.a.e.c service) {
        try {
            service.b(token);
            // Only this second call's result is used to build the login URL.
            final String authUrl = service.b(token);
            final Intent browserIntent = new Intent(context, WebActivity.class);
            browserIntent.putExtra("loginUrl", authUrl);
            browserIntent.putExtra("class", com.norratia.a.a.a.a.f.class);
            browserIntent.putExtra("apiKey", "YOUR_API_KEY");
            browserIntent.putExtra("apiSecret", "YOUR_API_SECRET");
            browserIntent.putExtra("callback", "http://localhost");
            browserIntent.putExtra("oauth", service.e());
            browserIntent.putExtra("token", token);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success stores each returned value, notifies listeners, then fetches the username
     * asynchronously; with no values the service is reset instead.
     */
    public final void completeLogin(com.norratia.a.a.d.j token, com.norratia.a.a.e.c service) {
        SharedPreferences settings = Norratia.getSharedPreferences();
        SharedPreferences.Editor settingsEditor = settings.edit();
        HashMap<String, String> tokenValues = service.a(token);
        if (tokenValues != null) {
            for (Map.Entry<String, String> entry : tokenValues.entrySet()) {
                settingsEditor.putString(entry.getKey(), (String) entry.getValue());
            }
            // Listeners hear of the login before the settings edit is applied at the end of this
            // method.
            notifyLogin(service.b(), true);
            Norratia.logger.verbose(String.format("Attempting to get username for service %s", service.b()));
            final com.norratia.a.a.d.c username_request = new com.norratia.a.a.d.c(com.norratia.a.a.d.k.GET,
                    service.c());
            service.a(token, username_request);
            final FetchUsernameTask fetch_username_task = new FetchUsernameTask(username_request, service);
            fetch_username_task.execute();
        } else {
            service.a();
        }
        // Applied in both branches, though the else branch has queued no changes.
        settingsEditor.apply();
    }

    /**
     * Listeners run on the caller's thread in the order they were added.
     */
    public final void notifyLogin(String service, boolean fetchUsername) {
        for (AuthListener l : listeners) {
            l.onLogin(service, fetchUsername);
        }
    }

    public final void notifyLogout(String service) {
        for (AuthListener l : listeners) {
            l.onLogout(service);
        }
    }
}
