package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.auth.oauth.model.AuthToken;
import com.norratia.auth.oauth.model.TokenRequest;
import com.norratia.auth.oauth.service.AuthManager;
import com.norratia.auth.oauth.utils.UrlCodec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches the OAuth 1 redirect, pulls the verifier from the callback URL and trades it with the
 * request token for an access token.
 */
class OAuthVerifierWebViewClient extends WebViewClient {
	private String callbackPrefix;
	private AuthManager callback;
	private AuthToken requestToken;
	private Activity activity;
	
	OAuthVerifierWebViewClient(String callbackPrefix, AuthManager callback, AuthToken requestToken, Activity activity) {
		this.callbackPrefix = callbackPrefix;
		this.callback = callback;
		this.requestToken = requestToken;
		this.activity = activity;
	}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Only URLs starting with the callback prefix are intercepted; returning false lets the
    	// WebView load every other URL itself.
    	if (url != null && url.startsWith(callbackPrefix)) {
			Norratia.getAuthCenter();
			AuthManager callback = this.callback;
			AuthToken requestToken = this.requestToken;
    		// Takes the first oauth_verifier value, stopping at the next '&', then URL-decodes it.
    		Matcher matcher = Pattern.compile("oauth_verifier=([^&]+)").matcher(url);
    		if(matcher.find()) {
    			String verifier = UrlCodec.decode(matcher.group(1));
    			TokenRequest tokenRequest = new TokenRequest(verifier);
        		AccessTokenTask task = new AccessTokenTask(callback, tokenRequest, requestToken);
        		task.execute();
    		}else {
    			callback.onAuthorizationFailed();
    		}
    		// The activity is finished whether or not a verifier was found, after the token task
    		// has been started.
    		activity.finish();
    		return true;
    	}
    	return false;
    }

}
