/*
 * Reads the fragment arguments ("loginUrl", "oauth", "apiKey", "apiSecret", "scope", "callback",
 * "class", "token"), builds an OAuthService and installs a matching web view client, then loads
 * the login page. The host field holds the last two labels of the login URL's host. Both inner
 * clients compare each navigated URL against that value to decide whether to open it in an
 * external activity. A progress indicator is shown before the load and hidden by the clients'
 * onPageFinished.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.oauth.OAuthService;
import app.util.NorratiaUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows an OAuth 1.0 or 2.0 login page in a web view. Links that leave the
 * login page's domain, and market links, are opened in an external activity.
 */

public final class LoginFragment extends WebFragment {
    /**
     * Lazily skips leading labels and captures the last two dot-separated labels:
     * "accounts.example.com" gives "example.com" and "a.b.co.uk" gives "co.uk"; a host with no dot
     * does not match.
     */
    private static final Pattern domainPattern = Pattern.compile(".*?([^.]+\\.[^.]+)$");
    /**
     * Stays "" when the login host does not match, so the clients' equals checks never see null.
     */
    private String     host = "";
    /**
     * Null until loadUrl builds it; startAuthFlow checks for that.
     */
    private OAuthService oauthService;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final View onCreateView(LayoutInflater i, ViewGroup g, Bundle savedState) {
        View v = super.onCreateView(i, g, savedState);

        webView.setBackgroundColor(Color.WHITE);

        Bundle b = getArguments();
        // Without "loginUrl" no client is installed and nothing loads; only the bare view is
        // returned.
        if (b != null && b.containsKey("loginUrl")) {
            String loginUrl = b.getString("loginUrl");
            
            Uri loginUri = Uri.parse(loginUrl);
    
            Matcher matcher = domainPattern.matcher(loginUri.getHost());
            if (matcher.matches()) {
                host = matcher.group(1);
            }
            
            // Runs before any load so the first navigation already goes through the OAuth client.
            loadUrl(b);
            
            // When offline the page is not loaded; the dialog is shown and any service just built
            // is disconnected.
            if (!NorratiaUtils.isNetworkAvailable()) {
                new NoInternetDialog().show(getActivity().getFragmentManager(), null);
                startAuthFlow();
            } else {
                // Hidden again in the installed client's onPageFinished.
                TabBuilder.showProgress(webView.getWebView());
                webView.loadUrl(b.getString("loginUrl"));
            }
        }

        return v;
    }
    
    /**
     * Does nothing when no service was built, such as when "oauth" is absent or unknown.
     */
    public final void startAuthFlow() {
        if (oauthService != null)
            oauthService.disconnect();
    }

    /**
     * Edits the existing layout params in place; requestLayout makes the new size take effect.
     */
    public final void setWebViewSize(int width, int height) {
        ViewGroup.LayoutParams p = webView.getWebView().getLayoutParams();
        p.width = width;
        p.height = height;
        webView.getWebView().requestLayout();
    }

    /**
     * "2.0" passes a scope to the builder, while "1.0" omits it and passes a request token from
     * "token" to the client. A missing "oauth" leaves the default client, and an unknown value is
     * only logged.
     */
    protected void loadUrl(Bundle b) {
        String oauth = b.getString("oauth");

        if (oauth != null) {
            if (oauth.equals("2.0")) {
                oauthService = new OAuthClientBuilder()
                .provider((Class) b.getSerializable("class"))
                .apiKey(b.getString("apiKey"))
                .apiSecret(b.getString("apiSecret"))
                .scope(b.getString("scope"))
                .callback(b.getString("callback"))
                .build();

                webView.setWebViewClient(new OAuth2WebViewClient(b.getString("callback"),
                		oauthService, getActivity()));
            } else if (oauth.equals("1.0")) {
                oauthService = new OAuthClientBuilder()
                .provider((Class) b.getSerializable("class"))
                .apiKey(b.getString("apiKey"))
                .apiSecret(b.getString("apiSecret"))
                .callback(b.getString("callback"))
                .build();

                OAuthToken requestToken = (OAuthToken) b.getSerializable("token");

                webView.setWebViewClient(new OAuth1WebViewClient(b.getString("callback"), 
                        oauthService, requestToken, getActivity()));
            } else {
                Norratia.Logger.error("Error: unknown oauth version " + oauth);
            }
        }
    }

    final class OAuth1WebViewClient extends com.norratia.android.OAuth1WebViewClient {
        /**
         * Enclosing fragment, used to reach its activity, web view and stored host.
         */
        private LoginFragment owner;

        OAuth1WebViewClient(final String callbackUrl, final OAuthService oauthService, 
                               final OAuthToken requestToken, final Activity activity) {
            super(callbackUrl, oauthService, requestToken, activity);
            this.owner = LoginFragment.this;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            TabBuilder.hideProgress(view);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            InputMethodManager inputManager = (InputMethodManager) owner.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(owner.webView.getWindowToken(), 0);

            // The base client handles the URL first, and the domain check runs only if it
            // declines. With stored host "example.com", a link to "help.other.org" yields
            // "other.org". That differs and has no "oauth" substring, so it opens externally and
            // returns true. Returning false lets the web view load the URL itself.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                String host = "";
                Uri uri = Uri.parse(url);

                // A URI without a host is matched as "", which fails, so host stays "" and is
                // compared as such.
                Matcher matcher = domainPattern.matcher(uri.getHost() != null ? uri.getHost() : "");
                if (matcher.matches()) {
                    host = matcher.group(1);
                }
                // Any "market" URL goes to an external activity whatever its domain.
                if (uri.getScheme().equals("market") 
                        || (!host.equals(owner.host) && !uri.toString().contains("oauth"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            }
        }
    }

    final class OAuth2WebViewClient extends com.norratia.android.OAuth2WebViewClient {
        private LoginFragment owner;

        OAuth2WebViewClient(final String callbackUrl, final OAuthService oauthService, final Activity activity) {
            super(callbackUrl, oauthService, activity);
            this.owner = LoginFragment.this;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A disabled view consumes every navigation, so no page changes while it is disabled.
            if (!view.isEnabled()) {
                return true;
            }
            InputMethodManager inputManager = (InputMethodManager) owner.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(owner.webView.getWindowToken(), 0);

            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                String host = "";
                Uri uri = Uri.parse(url);

                Matcher matcher = domainPattern.matcher(uri.getHost() != null ? uri.getHost() : "");
                if (matcher.matches()) {
                    host = matcher.group(1);
                }
                // Same rule as the OAuth 1.0 client: market links, or other domains whose URL
                // lacks "oauth", open externally.
                if (uri.getScheme().equals("market")
                        || (!host.equals(owner.host) && !uri.toString().contains("oauth"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    this.activity.startActivity(intent);
                    return true;
                }
                return false;
            }
        }
        
        /**
         * Pairs with showProgress in onCreateView once each page finishes.
         */
        @Override
        public final void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            TabBuilder.hideProgress(webView);
        }
    }
}
