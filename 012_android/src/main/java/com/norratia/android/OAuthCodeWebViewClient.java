package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.auth.oauth.model.TokenRequest;
import com.norratia.auth.oauth.service.AuthManager;
import com.norratia.auth.oauth.utils.UrlCodec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches the OAuth redirect carrying an authorization code and exchanges it for an access token
 * with no request token.
 */
class OAuthCodeWebViewClient extends WebViewClient {
	private Activity activity;
	private String callbackPrefix;
	private AuthManager callback;

	OAuthCodeWebViewClient(String callbackPrefix, AuthManager callback, Activity activity) {
		this.callbackPrefix = callbackPrefix;
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(callbackPrefix)) {
			Norratia.getAuthCenter();
			AuthManager callback = this.callback;
			// The first match wins, and "code=" also matches inside a longer parameter name ending
			// in "code".
			Matcher matcher = Pattern.compile("code=([^&]+)").matcher(
					url);
			if (matcher.find()) {
				String code = UrlCodec.decode(matcher.group(1));
				TokenRequest tokenRequest = new TokenRequest(code);
				AccessTokenTask task = new AccessTokenTask(callback,
						tokenRequest, null);
				task.execute();
			} else {
				callback.onAuthorizationFailed();
			}
			// Finishes the activity on both success and failure paths.
			activity.finish();
			return true;
		}
		return false;
	}

}
