/*
 * Shows a tab as a fragment hosting a JavaScript-enabled web view with the themed background. It
 * loads the URL passed in its "url" argument, or shows a no-internet dialog when the network is
 * unavailable. PageLoadClient keeps every link click inside the current page and hides the
 * progress indicator when a page finishes.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

@SuppressLint({"ValidFragment"})
public class TabContent extends BaseFragment
{
  CustomWebView webView;

  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Layout and view ids are looked up by name at runtime through NorratiaUtils.
    View view = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);
    webView = (CustomWebView)view.findViewById(
NorratiaUtils.getResourceId("id", "webView"));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new PageLoadClient());

    webView.setBackgroundColor(NorratiaUtils.getColor("norratiaActivityBackground"));

    Bundle bundle = getArguments();
    // Nothing loads without a "url" argument; with one, progress is shown before loading starts.
    if ((bundle != null) && (bundle.containsKey("url")))
      if (!NorratiaUtils.isNetworkAvailable())
        new NoInternetDialog().show(getActivity().getFragmentManager(), null);
      else
      {
        TabBuilder.showProgress(webView.getWebView());
        webView.loadUrl(bundle.getString("url"));
      }
    return view;
  }

  // Returning true from shouldOverrideUrlLoading stops the WebView from following clicked links
  // itself.
  static class PageLoadClient extends WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      TabBuilder.hideProgress(view); }
  }
}
