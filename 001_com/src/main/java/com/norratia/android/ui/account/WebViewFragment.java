/*
 * Shows a single page in a JavaScript-enabled web view, loading the address given under the "url"
 * argument. Without a network connection it shows a no-internet dialog instead, and without that
 * argument nothing is loaded. A loading overlay covers the inner web view from the start of the
 * load until PageLoadClient reports that the page has finished.
 */
package com.norratia.android.ui.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.Norratia;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.android.ui.views.CustomWebView;
import app.util.NorratiaUtils;

@SuppressLint("ValidFragment")
public class WebViewFragment extends Fragment
{
    protected CustomWebView webView;

    // Inflates the web view and loads the "url" argument when a connection is available.
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view =
                inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_web"),
                        container, false);
        webView = (CustomWebView) view.findViewById(NorratiaUtils.getResourceId("id", "webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageLoadClient());
        webView.setBackgroundColor(NorratiaUtils.getColor("norratiaActivityBackground"));

        Bundle b = getArguments();
        if (b != null && b.containsKey("url"))
        {
            if (!NorratiaUtils.isNetworkAvailable()) {
                new NoInternetDialog().show(getActivity().getFragmentManager(), null);
            } else {
                TabBuilder.showLoadingOverlay(webView.getWebView());
                webView.loadUrl(b.getString("url"));
            }
        }
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Destroys this web view along with the fragment's view; onCreateView inflates a new one
        // next time.
        webView.destroy();
    }

    /**
     * Removes the overlay that onCreateView added once a page finishes loading.
     */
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
            // Returning true tells the web view not to load the link itself, so tapping a link
            // leaves the current page in place.
            return true;
        }
    }
}
