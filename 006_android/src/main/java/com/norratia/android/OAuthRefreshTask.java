package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.model.Verifier;
import com.norratia.org.scribe.oauth.OAuthService;

/**
 * Refreshes an OAuth access token in the background.
 */
public class OAuthRefreshTask extends AsyncTask<Void, Void, Void> {
    private OAuthService service;
    private Verifier verifier;
    private Token token;
    public OAuthRefreshTask(OAuthService service, Verifier v)
    {
        this.service = service;
        verifier = v;
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            token = service.refreshAccessToken(verifier);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // Unlike the request-token task, the completion callback runs here on the background
        // thread, not in onPostExecute.
        if( token != null ) {
            Norratia.getAuthCenter().refreshCompletion(token, service);
        }
        return null;
    }
}
