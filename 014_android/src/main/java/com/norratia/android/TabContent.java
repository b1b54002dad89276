package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import vendor.ui.app.fragment.BaseFragment;
import vendor.ui.app.web.WebSession;

/**
 * Hosts a web view. The "url" argument is loaded only for a logged-in user; otherwise a login
 * prompt is shown and nothing loads.
 */
@SuppressLint({"ValidFragment"})
public class TabContent extends BaseFragment
{
  ClickCorrectWebView webView;

  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_web"), container, false);
    webView = (ClickCorrectWebView)view.findViewById(Norratia.getResourceIdByName("id", "webView"));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new PageLoadClient());

    webView.setBackgroundColor(Norratia.getColor2("norratiaActivityBackground"));

    Bundle bundle = getArguments();
    if ((bundle != null) && (bundle.containsKey("url")))
      if (!WebSession.isLoggedIn(getActivity()))
        new LoginPromptDialog().show(getActivity().getFragmentManager(), null);
      else
      {
        WebSession.prepare(webView.getWebView());
        webView.loadUrl(bundle.getString("url"));
      }
    return view;
  }

  static class PageLoadClient extends WebViewClient {
    /**
     * Returning true blocks every in-page navigation. Subclasses override this method to act on
     * specific links.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      WebSession.pageFinished(view); }
  }
}
