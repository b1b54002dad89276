package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TabBuilder;
import com.norratia.android.ui.views.CustomWebView;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

/**
 * 
 * Displays a web page given a URL.
 * 
 */
@SuppressLint("ValidFragment")
public class WebFragment extends BaseFragment
{
	protected CustomWebView webView;

	/**
	 * Inflates the web view and loads the URL passed in the arguments, or
	 * shows a dialog when no network is available.
	 * 
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater,
		final ViewGroup container, final Bundle savedInstanceState)
	{
		View v = inflater.inflate(
			NorratiaUtils.getResourceId("layout", "z_norratia_fragment_web"), container,
			false);
		webView = (CustomWebView) v.findViewById(NorratiaUtils.getResourceId("id",
			"webView"));

		// Enabled because loaded pages may need scripts to render.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new UrlLoadingWebViewClient());
		webView.setBackgroundColor(NorratiaUtils.getColor("norratiaActivityBackground"));

		final Bundle args = getArguments();
		// Without a url argument the view is returned blank with nothing loaded.
		if (args != null && args.containsKey("url"))
		{
			// With no network a dialog replaces the load, and the progress indicator is never
			// shown.
			if (!NorratiaUtils.isNetworkAvailable())
			{
				NoInternetDialog noInternetDialog = new NoInternetDialog();
				noInternetDialog.show(getActivity().getFragmentManager(), null);
			}
			else
			{
				TabBuilder.showProgress(webView.getWebView());
				webView.loadUrl(args.getString("url"));
			}
		}

		return v;
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		// Destroys the web view together with the fragment's view so the page stops loading and
		// running scripts.
		webView.destroy();
	}

	/**
	 * A WebViewClient that hides the progress indicator once a page has
	 * finished and ignores navigation to other pages.
	 * 
	 */
	static final class UrlLoadingWebViewClient extends WebViewClient
	{
		/**
		 * Blocks navigation away from the loaded page.
		 * 
		 * @return Always true, so the url is not loaded.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// Returning true cancels every navigation started from within the page, including link
			// taps, so only the url passed in loadUrl is ever shown.
			return true;
		}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			// Pairs with the showProgress call made before loadUrl.
			TabBuilder.hideProgress(view);
		}
	}
}
