package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Exchanges the request token and verifier for an access token. The completion callback runs on
 * the background thread, not the UI thread; a failed exchange disconnects the service.
 */
final class AccessTokenTask extends AsyncTask<Void, Void, Void> {
    private OAuthService service;
    private Verifier verifier;
    private Token accessToken;
    private Token requestToken;

    AccessTokenTask(OAuthService service, Verifier verifier, Token requestToken) {
        this.service = service;
        this.verifier = verifier;
        this.requestToken = requestToken;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            this.accessToken = this.service.getAccessToken(requestToken, verifier);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(accessToken != null) {
            Norratia.getAuthCenter().tokenCompletion(accessToken, service);
        } else {
            service.disconnect();
        }

        return null;
    }
}
