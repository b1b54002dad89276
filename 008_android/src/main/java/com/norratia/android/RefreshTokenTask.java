/*
 * Asks the service for a refreshed token on a background thread, using the verifier. If one comes
 * back, it hands the token and the service to the auth center's refreshCompletion from that same
 * thread.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;

final class RefreshTokenTask extends AsyncTask<Void, Void, Void> {
    private OAuthService service;
    private Verifier verifier;
    private OAuthToken refreshedToken;

    RefreshTokenTask(OAuthService service, Verifier verifier) {
        this.service = service;
        this.verifier = verifier;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // An exception is only printed; the token stays null and nothing else is done.
            this.refreshedToken = this.service.refreshToken(verifier);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(refreshedToken != null) {
            Norratia.getAuthCenter().refreshCompletion(refreshedToken, service);
        }

        return null;
    }
}
