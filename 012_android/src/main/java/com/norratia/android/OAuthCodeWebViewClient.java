/*
 * Intercepts the WebView's redirect to the callback prefix at the end of an authorization-code
 * login. The URL-decoded code parameter is passed to an AccessTokenTask with no request token; a
 * redirect without it disconnects the service. The activity is finished either way, and any other
 * URL keeps loading.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.scribe.model.Verifier;
import com.norratia.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OAuthCodeWebViewClient extends WebViewClient {
	private Activity activity;
	private String callbackPrefix;
	private OAuthService callback;

	OAuthCodeWebViewClient(String callbackPrefix, OAuthService callback, Activity activity) {
		this.callbackPrefix = callbackPrefix;
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(callbackPrefix)) {
			Norratia.getAuthCenter();
			OAuthService callback = this.callback;
			// find takes the first 'code=' anywhere in the URL and captures up to the next '&'.
			Matcher matcher = Pattern.compile("code=([^&]+)").matcher(
					url);
			if (matcher.find()) {
				String code = OAuthEncoder.decode(matcher.group(1));
				Verifier tokenRequest = new Verifier(code);
				AccessTokenTask task = new AccessTokenTask(callback,
						tokenRequest, null);
				task.execute();
			} else {
				callback.disconnect();
			}
			activity.finish();
			return true;
		}
		return false;
	}

}
