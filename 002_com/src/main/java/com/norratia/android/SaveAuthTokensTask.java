/*
 * Refreshes an OAuth access token on an AsyncTask background thread and writes the provider's
 * credential map into Norratia's shared preferences. doInBackground only delegates to
 * saveAuthTokens. A refresh that throws is printed and writes nothing, while a null credential map
 * disconnects the provider.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.scribe.model.Verifier;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

import java.util.HashMap;
import java.util.Map;

/**
 * An asynchronous task that refreshes an access token from the authorization
 * service provider and stores its values in the shared preferences.
 */
public final class SaveAuthTokensTask extends AsyncTask<Void, Void, Void> {
	private OAuthService authProvider;
	private OAuthToken accessToken;
	private Verifier verifier;

	public SaveAuthTokensTask(OAuthService authProvider, Verifier verifier) {
		this.authProvider = authProvider;
		this.verifier = verifier;
	}

	private Void saveAuthTokens() {
		try {
			accessToken = this.authProvider.refreshToken(verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (accessToken != null) {
			Norratia.getAuthCenter();
			SharedPreferences prefs = Norratia.getSharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			HashMap<String, String> tokenMap = authProvider.toCredentialsMap(accessToken);
			if (tokenMap != null) {
				// The refresh token itself is not stored here.
				for (Map.Entry<String, String> entry : tokenMap.entrySet()) {
					// The "youtube_refresh_token" entry is skipped. Every other entry overwrites
					// any stored value with the same key.
					if (!entry.getKey().equals("youtube_refresh_token")) {
						editor.putString(entry.getKey(), entry.getValue());
					}
				}
			} else {
				authProvider.disconnect();
			}
			// apply writes asynchronously. When the map was null, this applies an editor with no
			// changes.
			editor.apply();
		}
		return null;
	}

	protected final Void doInBackground(Void[] dontcares) {
		return saveAuthTokens();
	}
}
