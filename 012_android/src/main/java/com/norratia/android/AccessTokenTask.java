/*
 * Trades an authorization verifier, plus a request token when one is given, for an access token on
 * a background thread through OAuthService.requestToken. A received token goes to the auth center
 * together with its service; if none comes back, the service is disconnected.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;

final class AccessTokenTask extends AsyncTask<Void, Void, Void> {
	private OAuthService authService;
	private Verifier authCode;
	private OAuthToken requestToken;
	private OAuthToken accessToken;

	AccessTokenTask(OAuthService authService, Verifier authCode,
			OAuthToken requestToken) {
		this.authService = authService;
		this.authCode = authCode;
		this.requestToken = requestToken;
	}

	private Void fetchAccessToken() {

		try {
			this.accessToken = this.authService.requestToken(this.requestToken,
					this.authCode);

		} catch (Exception e) {
			// A failed request is only logged; accessToken stays null, so the check below takes
			// the disconnect branch instead of failing the task.
			e.printStackTrace();

		}

		// The auth center gets the token; without one the service is disconnected, so its
		// listeners hear of the failure.
		if (accessToken != null) {
			Norratia.getAuthCenter().tokenCompletion(this.accessToken, this.authService);
		} else {
			this.authService.disconnect();
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		return this.fetchAccessToken();
	}
}
