package com.norratia.android.ui.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.Norratia;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.views.CustomWebView;

@SuppressLint("ValidFragment")
public class WebViewFragment extends a.a.a.a.KC_e
{
    protected CustomWebView webView;

    // Inflates the web view and loads the "url" argument when a connection is available.
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view =
                inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_web"),
                        container, false);
        webView = (CustomWebView) view.findViewById(Norratia.getResourceIdByName("id", "webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageLoadClient());
        webView.setBackgroundColor(Norratia.getColor("norratiaActivityBackground"));

        Bundle b = g();
        // Nothing is loaded without a "url" argument, leaving an empty web view.
        if (b != null && b.containsKey("url"))
        {
            if (!a.a.a.c.KC_a.a()) {
                new NoInternetDialog().show(h().getFragmentManager(), null);
            } else {
                // The overlay shown here is removed by PageLoadClient when the page finishes.
                TabBuilder.showLoadingOverlay(webView.getWebView());
                webView.loadUrl(b.getString("url"));
            }
        }
        return view;
    }

    @Override
    public final void e() {
        super.e();
        // The web view is destroyed here, so it must not be used after the view is torn down.
        webView.destroy();
    }

    static final class PageLoadClient extends WebViewClient
    {
        @Override
        public final void onPageFinished(WebView view, String url)
        {
            TabBuilder.hideLoadingOverlay(view);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView v, String url)
        {
            // Returning true stops the web view from following any link, keeping it on the first
            // page loaded.
            return true;
        }
    }
}
