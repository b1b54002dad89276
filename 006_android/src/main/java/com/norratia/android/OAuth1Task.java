/*
 * Fetches an OAuth request token off the main thread, then, in onPostExecute on the main thread,
 * hands it with its service to the auth center's requestTokenCompletion. A fetch that throws is
 * only printed, leaves the token null and triggers no completion.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

public class OAuth1Task extends AsyncTask<Void, Void, Void>
{
    private OAuthService service;
    private OAuthToken token;
    
    public OAuth1Task(OAuthService service)
    {
        this.service = service;
    }
    
    @Override protected Void doInBackground(Void... params) {
        try {
            token = service.getRequestToken();
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
        return null;
    }
    
    @Override protected void onPostExecute(Void result) {
        if( token != null ) {
            Norratia.getAuthCenter().requestTokenCompletion(token, service);
        }
    }
}
