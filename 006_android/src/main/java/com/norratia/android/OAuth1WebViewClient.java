/*
 * Watches the URLs an OAuth 1 login page navigates to. When one begins with the callback URL, it
 * passes that full URL, the service and the request token to the auth center's auth1Completion and
 * finishes the host activity.
 */
package com.norratia.android;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

public class OAuth1WebViewClient extends WebViewClient {

  private String callbackUrl;
  private OAuthService oauthService;
  private OAuthToken requestToken;

  protected Activity activity;

  protected OAuth1WebViewClient(String callbackUrl, OAuthService oauthService, OAuthToken requestToken, Activity activity) {
    this.callbackUrl = callbackUrl;
    this.oauthService = oauthService;
    this.requestToken = requestToken;
    this.activity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Matching is by prefix, so a callback URL carrying query parameters still matches. Returning
    // true stops the WebView from loading the callback, while any other URL, including null,
    // returns false and loads normally.
    if (url != null && url.startsWith(callbackUrl)) {
      Norratia.getAuthCenter().auth1Completion(url, oauthService, requestToken);
      activity.finish();
      return true;
    }
    else {
      return false;
    }
  }
}
