/*
 * Intercepts WebView navigation in the first-style authorization flow. A URL starting with the
 * redirect prefix goes to the auth center's auth1Completion, together with the service and request
 * token kept from construction, and the calling activity is then finished.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

class Auth1WebViewClient extends WebViewClient {

    Auth1WebViewClient(String redirectUrlPrefix, OAuthService service, OAuthToken requestToken, Activity callingActivity) {
        super();
        this.redirectUrlPrefix = redirectUrlPrefix;
        this.service = service;
        this.requestToken = requestToken;
        this.activity = callingActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the redirect; a null or non-matching URL
        // returns false and loads normally.
        if(url != null && url.startsWith(this.redirectUrlPrefix)) {
            Norratia.getAuthCenter().auth1Completion(url, service, requestToken);
            activity.finish();
            return true;
        } else {
            return false;
        }
    }

    private OAuthService service;
    private OAuthToken requestToken;
    private String redirectUrlPrefix;
    private Activity activity;
}
