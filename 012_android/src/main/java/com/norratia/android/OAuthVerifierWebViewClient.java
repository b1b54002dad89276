/*
 * Intercepts the WebView's redirect to the callback prefix that ends an OAuth 1.0a style
 * authorization, where exchanging the verifier needs the request token given to the constructor. A
 * found oauth_verifier is URL-decoded and passed with that token to an AccessTokenTask; without
 * one, the service is disconnected. The activity is finished either way.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OAuthVerifierWebViewClient extends WebViewClient {
	private String callbackPrefix;
	private OAuthService callback;
	private OAuthToken requestToken;
	private Activity activity;
	
	OAuthVerifierWebViewClient(String callbackPrefix, OAuthService callback, OAuthToken requestToken, Activity activity) {
		this.callbackPrefix = callbackPrefix;
		this.callback = callback;
		this.requestToken = requestToken;
		this.activity = activity;
	}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	if (url != null && url.startsWith(callbackPrefix)) {
			Norratia.getAuthCenter();
			OAuthService callback = this.callback;
			OAuthToken requestToken = this.requestToken;
    		// Captures the first oauth_verifier value up to the next '&'; for
    		// '...?oauth_token=a&oauth_verifier=b' the group is 'b'.
    		Matcher matcher = Pattern.compile("oauth_verifier=([^&]+)").matcher(url);
    		if(matcher.find()) {
    			String verifier = OAuthEncoder.decode(matcher.group(1));
    			Verifier tokenRequest = new Verifier(verifier);
        		AccessTokenTask task = new AccessTokenTask(callback, tokenRequest, requestToken);
        		task.execute();
    		}else {
    			callback.disconnect();
    		}
    		activity.finish();
    		// Returning true keeps the WebView from loading the callback URL itself.
    		return true;
    	}
    	return false;
    }

}
