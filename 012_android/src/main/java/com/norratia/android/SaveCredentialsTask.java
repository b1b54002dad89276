/*
 * Runs in the background to exchange the Verifier for a token with refreshToken, then writes the
 * resulting credential map into Norratia's shared preferences, except for "youtube_refresh_token".
 * If refreshing throws, the error is printed and nothing is written. If the service returns no
 * map, disconnect is called and the editor is applied with no changes.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;

import java.util.HashMap;
import java.util.Map;

public final class SaveCredentialsTask extends AsyncTask<Void, Void, Void> {

    private OAuthService authManager;
    private Verifier tokenRequest;
    private OAuthToken authToken;

    public SaveCredentialsTask(OAuthService authManager, Verifier tokenRequest) {
        this.authManager = authManager;
        this.tokenRequest = tokenRequest;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        try {
            authToken = authManager.refreshToken(tokenRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (authToken != null) {
            Norratia.getAuthCenter();
            SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
            HashMap<String, String> credentials = authManager.toCredentialsMap(authToken);
            if (credentials != null) {
                for (Map.Entry<String, String> entry : credentials.entrySet()) {
                    // The refresh token is not written to shared preferences
                    if (!entry.getKey().equals("youtube_refresh_token")) {
                        editor.putString(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                authManager.disconnect();
            }
            // apply saves the edits asynchronously without blocking this worker thread.
            editor.apply();
        }
        return null;
    }
}
