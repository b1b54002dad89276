/*
 * Shows a login page in the inherited webView when the fragment arguments carry a loginUrl. The
 * "oauth" argument picks the flow: "2.0" builds a client with a scope and installs a code-handling
 * web client, while "1.0" builds one without a scope and passes the request token stored under
 * "token" to a verifier-handling client. With no network it shows a dialog and disconnects the
 * client instead of loading. Otherwise it shows a progress indicator, which the web clients below
 * hide once a page finishes. The activity saved in onAttach is handed to those clients.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.norratia.android.ui.util.TabBuilder;
import app.util.NorratiaUtils;

public final class LoginFragment extends TabContent {
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is ready when
     * the web clients are built.
     */
    private Activity hostActivity;
    private com.norratia.oauth.OAuthService authService;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.webView.setBackgroundColor(Color.WHITE);

        Bundle bundle = getArguments();
        // Without arguments or a loginUrl, nothing is built or loaded and the view from the
        // superclass is returned as it is.
        if (bundle != null && bundle.containsKey("loginUrl")) {
            String oauth = bundle.getString("oauth");
            // A null oauth value skips client setup, yet the URL below is still loaded when
            // online; an unknown value only logs an error.
            if (oauth != null) {
                if (oauth.equals("2.0")) {
                    this.authService = new com.norratia.android.server.api.OAuthClientBuilder()
                                            .provider((Class) bundle.getSerializable("class"))
                                            .apiKey(bundle.getString("apiKey"))
                                            .apiSecret(bundle.getString("apiSecret"))
                                            .scope(bundle.getString("scope"))
                                            .callback(bundle.getString("callback"))
                                            .build();
                    this.webView.setWebViewClient(new OAuth2WebViewClient(bundle.getString("callback"), this.authService, this.hostActivity));
                } else if (oauth.equals("1.0")) {
                    this.authService = new com.norratia.android.server.api.OAuthClientBuilder()
                                            .provider((Class) bundle.getSerializable("class"))
                                            .apiKey(bundle.getString("apiKey"))
                                            .apiSecret(bundle.getString("apiSecret"))
                                            .callback(bundle.getString("callback"))
                                            .build();
                    com.norratia.oauth.client.model.OAuthToken token = (com.norratia.oauth.client.model.OAuthToken) bundle.getSerializable("token");
                    this.webView.setWebViewClient(new OAuth1WebViewClient(bundle.getString("callback"), this.authService, token, this.hostActivity));
                } else {
                    Norratia.Logger.error("Error: unknown oauth version " + oauth);
                }
            }

            // The dialog goes to the activity's fragment manager with no tag, and
            // cancelAuthorization disconnects whatever client was just built.
            if (!NorratiaUtils.isNetworkAvailable()) {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getActivity().getFragmentManager(), null);
                cancelAuthorization();
            } else {
                TabBuilder.showProgress(this.webView.getWebView());
                this.webView.loadUrl(bundle.getString("loginUrl"));
            }
        }

        return view;
    }

    /**
     * The null check is needed because authService stays null when no recognized oauth version was
     * given.
     */
    final void cancelAuthorization() {
        if (this.authService != null) {
            this.authService.disconnect();
        }
    }

    final class OAuth1WebViewClient extends OAuthVerifierWebViewClient {
        OAuth1WebViewClient(String callbackUrl, com.norratia.oauth.OAuthService authService, com.norratia.oauth.client.model.OAuthToken token, Activity activity) {
            super(callbackUrl, authService, token, activity);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // The base client handles the finished page first; only then is the progress indicator
            // hidden.
            super.onPageFinished(view, url);
            TabBuilder.hideProgress(view);
        }
    }

    final class OAuth2WebViewClient extends OAuthCodeWebViewClient {
        OAuth2WebViewClient(String callbackUrl, com.norratia.oauth.OAuthService authService, Activity activity) {
            super(callbackUrl, authService, activity);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            TabBuilder.hideProgress(view);
        }
    }
}
