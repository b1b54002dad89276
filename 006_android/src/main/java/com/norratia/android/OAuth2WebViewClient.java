/*
 * Watches the URLs an OAuth 2 login page navigates to. When one begins with the callback URL, it
 * hands that URL and the service to the auth center's auth2Completion and finishes the host
 * activity.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.oauth.OAuthService;

public class OAuth2WebViewClient extends WebViewClient {

  private String callbackUrl;
  private OAuthService oauthService;

  protected Activity activity;

  protected OAuth2WebViewClient(String callbackUrl, OAuthService oauthService, Activity activity) {
    this.callbackUrl = callbackUrl;
    this.oauthService = oauthService;
    this.activity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // A prefix match on the callback returns true so the WebView does not load it; any other URL,
    // or null, returns false and loads normally.
    if (url != null && url.startsWith(callbackUrl)) {
      Norratia.getAuthCenter().auth2Completion(url, oauthService);
      activity.finish();
      return true;
    }
    else {
      return false;
    }
  }
}
