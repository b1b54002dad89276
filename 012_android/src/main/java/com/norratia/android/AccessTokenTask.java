package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.auth.oauth.model.AuthToken;
import com.norratia.auth.oauth.model.TokenRequest;
import com.norratia.auth.oauth.service.AuthManager;

/**
 * Runs the token exchange off the UI thread and hands any access token to the auth center.
 */
final class AccessTokenTask extends AsyncTask<Void, Void, Void> {
	private AuthManager authService;
	private TokenRequest authCode;
	private AuthToken requestToken;
	private AuthToken accessToken;

	AccessTokenTask(AuthManager authService, TokenRequest authCode,
			AuthToken requestToken) {
		this.authService = authService;
		this.authCode = authCode;
		this.requestToken = requestToken;
	}

	private Void fetchAccessToken() {

		try {
			this.accessToken = this.authService.getAccessToken(this.requestToken,
					this.authCode);

		} catch (Exception e) {
			e.printStackTrace();

		}

		// The auth center is told only when a token was actually obtained.
		if (accessToken != null) {
			Norratia.getAuthCenter().onAccessTokenReceived(this.accessToken, this.authService);
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		return this.fetchAccessToken();
	}
}
