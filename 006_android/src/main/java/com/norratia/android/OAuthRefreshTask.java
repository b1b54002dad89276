/*
 * Refreshes an OAuth token with the given verifier and passes a non-null result with its service
 * to the auth center's refreshCompletion. Both steps run inside doInBackground, so the completion
 * call happens on the worker thread. A refresh that throws is only printed and reports nothing.
 */
package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;

public class OAuthRefreshTask extends AsyncTask<Void, Void, Void> {
    private OAuthService service;
    private Verifier verifier;
    private OAuthToken token;
    public OAuthRefreshTask(OAuthService service, Verifier v)
    {
        this.service = service;
        verifier = v;
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
        try {
            token = service.refreshToken(verifier);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        if( token != null ) {
            Norratia.getAuthCenter().refreshCompletion(token, service);
        }
        return null;
    }
}
