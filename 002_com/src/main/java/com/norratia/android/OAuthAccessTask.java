package com.norratia.android;

import android.os.AsyncTask;

import org.scribe.model.Verifier;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

/**
 * An asynchronous task that requests an access token from the authorization
 * service provider.
 */
final class OAuthAccessTask extends AsyncTask<Void, Void, Void> {
	private OAuthService authProvider;
	private OAuthToken pendingToken;
	private OAuthToken accessToken;
	private Verifier verifier;

	OAuthAccessTask(OAuthService authProvider, Verifier verifier, OAuthToken pendingToken) {
		this.authProvider = authProvider;
		this.verifier = verifier;
		this.pendingToken = pendingToken;
	}

	/**
	 * Runs on the background thread. Any exception from the request is printed and leaves
	 * accessToken null, which warns and disconnects the service, so its listeners hear of the failure.
	 */
	private Void runOAuth() {
		try {

			this.accessToken = this.authProvider.requestToken(this.pendingToken,
					verifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (accessToken != null) {
			Norratia.getAuthCenter().tokenCompletion(accessToken, authProvider);
		} else {
			Norratia.Logger.warn("Unable to complete OAuthAccessTask. Please "
					+ "make sure your developer key and developer secret are set " + "correctly for each share target.");
			authProvider.disconnect();
		}
		return null;
	}

	protected final Void doInBackground(Void[] dontcares) {
		return runOAuth();
	}
}
