/*
 * Hosts an OAuth login page in the inherited WebView. onCreateView reads the fragment arguments,
 * builds an OAuthService for version "1.0" or "2.0" and installs a matching WebViewClient, then
 * loads the login URL or, when offline, shows a dialog and reports the login as closed. Each
 * client removes the waiting progress bar once a page finishes.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratia.org.scribe.builder.ServiceBuilder;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

import org.json.JSONObject;

public class LoginFragment extends WebFragment {
	private Activity hostActivity;
	private OAuthService oauthService;

	@Override
	public void onAttach(Activity paramActivity) {
		super.onAttach(paramActivity);
		// The activity is kept for the WebView clients built in onCreateView.
		this.hostActivity = paramActivity;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public android.view.View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		View localView = super.onCreateView(paramLayoutInflater, paramViewGroup,
				paramBundle);
		// -1 is 0xFFFFFFFF, opaque white.
		webView.setBackgroundColor(-1);
		Bundle localBundle;
		// Nothing is set up or loaded unless the arguments include a loginUrl.
		if (((localBundle = getArguments()) != null)
				&& (localBundle.containsKey("loginUrl"))) {
			String oauth = localBundle.getString("oauth");

			if (oauth != null) {
				// Only OAuth 2.0 passes a scope; version 1.0 instead needs the token stored in the
				// arguments.
				if (oauth.equals("2.0")) {
					this.oauthService = new ServiceBuilder()
							.provider((Class) localBundle
									.getSerializable("class"))
							.apiKey(localBundle.getString("apiKey"))
							.apiSecret(localBundle.getString("apiSecret"))
							.scope(localBundle.getString("scope"))
							.callback(localBundle.getString("callback"))
							.build();
					webView.setWebViewClient(new OAuth2LoginClient(
							localBundle.getString("callback"),
							this.oauthService, this.hostActivity));
				} else if (oauth.equals("1.0")) {
					this.oauthService = new ServiceBuilder()
							.provider((Class) localBundle
									.getSerializable("class"))
							.apiKey(localBundle.getString("apiKey"))
							.apiSecret(localBundle.getString("apiSecret"))
							.callback(localBundle.getString("callback"))
							.build();
					Token token = (Token) localBundle.getSerializable("token");
					webView.setWebViewClient(new OAuth1LoginClient(
							localBundle.getString("callback"),
							this.oauthService, token, this.hostActivity));
				} else {
					// An unknown version leaves the default client and a null service, yet the
					// login URL is still loaded below.
					Norratia.Log.e("Error: unknown oauth version " + oauth);
				}
			}

			if (!Connectivity.isConnected(getActivity())) {
				new NoInternetDialogFragment().show(getActivity().getFragmentManager(), null);
				// The closed login is reported right away, since no page will load.
				reportClosed();
			} else {
				WaitingProgressBarMarshal.insertInto(webView);
				webView.loadUrl(localBundle.getString("loginUrl"));
			}
		}
		return localView;
	}

	/**
	 * Tracks a closed-login event and then notifies the service of failure. If oauthService is
	 * null, the first put throws, the exception is swallowed and an empty object is tracked.
	 */
	final void reportClosed() {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put((new StringBuilder("Shared on "))
					.append(oauthService.getNetworkName()).toString(), "Yes");
			jsonobject.put("Success", "No");
			jsonobject.put("Reason", "Closed webview");
		} catch (Exception exception) {

		}

		Norratia.track(
				"ShareCredentialsCompleted",
				jsonobject,
				com.norratia.android.NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
		
		if(oauthService != null){
			this.oauthService.notifyFailure();
		}
	}

	/**
	 * Both inner clients only add removal of the progress bar, which was inserted before loadUrl,
	 * after the parent's onPageFinished.
	 */
	final class OAuth1LoginClient extends OAuth1WebViewClient {

		OAuth1LoginClient(String paramString,
				OAuthService paramOAuthService, Token paramToken,
				Activity paramActivity) {
			super(paramString, paramOAuthService, paramToken, paramActivity);
		}

		@Override
		public final void onPageFinished(WebView paramWebView, String paramString) {
			super.onPageFinished(paramWebView, paramString);
			WaitingProgressBarMarshal.removeFrom(paramWebView);
		}
	}

	final class OAuth2LoginClient extends OAuth2WebViewClient {

		OAuth2LoginClient(String paramString,
				OAuthService paramOAuthService, Activity paramActivity) {
			super(paramString, paramOAuthService, paramActivity);
		}

		@Override
		public final void onPageFinished(WebView paramWebView, String paramString) {
			super.onPageFinished(paramWebView, paramString);
			WaitingProgressBarMarshal.removeFrom(paramWebView);
		}
	}
}
