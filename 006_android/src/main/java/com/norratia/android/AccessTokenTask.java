/*
 * Exchanges an OAuth request token and verifier for an access token on a background thread, then
 * hands the token and service to the auth center, or disconnects the service when no token was
 * obtained.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

final class AccessTokenTask extends AsyncTask<Void, Void, Void> {

  private OAuthService oauthService;
  private Verifier verifier;
  private Token requestToken;
  private Token accessToken;

  AccessTokenTask(OAuthService oauthService, Verifier verifier, Token requestToken) {
    this.oauthService = oauthService;
    this.verifier = verifier;
    this.requestToken = requestToken;
  }

  private Void fetchAccessToken() {
    try {
      // Failures are printed; without a token the service is disconnected, so its listeners hear
      // of the failure.
      accessToken = oauthService.getAccessToken(requestToken, verifier);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // accessToken stays null when getAccessToken throws, so a failed exchange takes the disconnect
    // branch; the task itself returns null because it has no result.
    if (accessToken != null) {
      Norratia.getAuthCenter().tokenCompletion(accessToken, oauthService);
    } else {
      oauthService.disconnect();
    }
    return null;
  }

  @Override
  protected Void doInBackground(Void... params) {
    return fetchAccessToken();
  }
}
