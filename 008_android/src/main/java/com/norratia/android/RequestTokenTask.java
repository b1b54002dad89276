/*
 * Fetches an OAuth request token off the UI thread. When one is obtained, onPostExecute, which
 * AsyncTask runs on the UI thread, reports it with the service to the auth center.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

final class RequestTokenTask extends AsyncTask<Void, Void, Void> {
    private OAuthService service;
    private OAuthToken requestToken;

    RequestTokenTask(OAuthService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            this.requestToken = this.service.getRequestToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A failed request leaves the token null and reports nothing.
        if(requestToken != null) {
            Norratia.getAuthCenter().requestTokenCompletion(requestToken, service);
        }
    }
}
