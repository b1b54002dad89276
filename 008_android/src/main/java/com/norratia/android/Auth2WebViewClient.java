/*
 * Watches WebView navigation for the callback URL of the second-style authorization flow. On a
 * match it passes that URL and the service to the auth center's auth2Completion and finishes the
 * calling activity.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.oauth.OAuthService;

class Auth2WebViewClient extends WebViewClient {

    Auth2WebViewClient(String callbackUrlPrefix, OAuthService service, Activity callingActivity) {
        super();
        this.callbackUrlPrefix = callbackUrlPrefix;
        this.service = service;
        this.activity = callingActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any other URL, or null, returns false so the WebView loads it as usual.
        if(url != null && url.startsWith(this.callbackUrlPrefix)) {
            Norratia.getAuthCenter().auth2Completion(url, service);
            activity.finish();
            return true;
        } else {
            return false;
        }
    }

    private OAuthService service;
    private String callbackUrlPrefix;
    private Activity activity;
}
