package com.norratia.android.ui.components;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.NorratiaUtils;

import com.norratia.android.ui.util.TabBuilder;

/**
 * Injects padding CSS into each loaded page and keeps links from navigating.
 */
public final class PaddedWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true blocks every navigation, so links inside the page never open.
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		TabBuilder.hideProgress(view);
		// The dimension is in pixels; a web view's CSS pixels are density-independent, so it is
		// turned back into dip.
		float pad		= NorratiaUtils.getDimenPixelSize("norratiaWatchPadding");
		pad 			= pad / view.getResources().getDisplayMetrics().density;
		// Appends a style block to the loaded page once loading finishes. The padding value is
		// spliced directly into the JavaScript string.
		view.loadUrl(
			"javascript:document.getElementsByTagName('html')[0].innerHTML+='"
			+"<style>"
			+ "body{background-color:#555;padding:0px " + pad + "px}"
			+"</style>';"
		);
	}
}
