/*
 * Shows a web page in a tab and switches to a native playlist when the page follows a "kc-player"
 * link. onCreateView puts a hidden playlist container before the web view and installs the inner
 * client. The client intercepts every link whose scheme starts with "kc-". For "kc-player" links,
 * it decodes the rest of the URL as JSON, adds a PlaylistFragment holding it into that container
 * and swaps visibility. hidePlaylist swaps it back.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

@SuppressLint("ValidFragment")
public class WatchFragment extends TabContent {

	public boolean watching = false;
	private LinearLayout playlistContainer;
	private ClickCorrectWebView webView;

	public WatchFragment() {
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout ll = (LinearLayout)inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);

		// for playlist
		playlistContainer = new LinearLayout(ll.getContext());
		playlistContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		playlistContainer.setVisibility(LinearLayout.GONE);
		// The container needs a fixed id because the fragment transaction in
		// shouldOverrideUrlLoading adds the playlist by this id.
		playlistContainer.setId(12345);

		// The playlist container goes first, before the web view
		ll.addView(playlistContainer, 0);

		// The inflated view must be a ClickCorrectWebView or this cast throws; its inner WebView
		// is what gets the initial page load.
		webView = (ClickCorrectWebView)ll.findViewById(NorratiaUtils.getResourceId("id", "webView"));
		webView.setWebViewClient(new PlaylistLinkClient());
		webView.setBackgroundColor(Color.argb(255, 128, 128, 128));
		webView.getSettings().setJavaScriptEnabled(true);
		WatchApiClient.loadPage(webView.getWebView(), 0, 0);
		webView.setVisibility(LinearLayout.VISIBLE);

		return ll;
	}

	public void hidePlaylist() {
		playlistContainer.setVisibility(LinearLayout.GONE);
		webView.setVisibility(LinearLayout.VISIBLE); // View.VISIBLE
	}

	public void showPlaylist() {
		webView.setVisibility(LinearLayout.GONE);
		playlistContainer.setVisibility(LinearLayout.VISIBLE);
	}

	final class PlaylistLinkClient extends WebViewClient {

		private WatchFragment fragment;

		PlaylistLinkClient() {
			fragment = WatchFragment.this;
		}

		@Override
		public final void onPageFinished(WebView webView, String url) {
			// Clears the spinner overlay once a page loads; if no overlay was inserted this does
			// nothing.
			WaitingProgressBarInserter.removeFrom(webView);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher m = p.matcher(url);
			if ((m.find()) && (m.group(1).length() > 0)) {
				Norratia.Logger.verbose("Link of type kc-" + m.group(2) + " clicked.");
				if (m.group(2).equals("player")) {
					try {
						String jsonEncoded = m.group(3);
						jsonEncoded = URLDecoder.decode(jsonEncoded, "UTF-8");
						JSONObject playlist = new JSONObject(jsonEncoded);
						PlaylistFragment fragment = new PlaylistFragment();
						Bundle args = new Bundle();
						args.putString("jsonString", playlist.toString());
						fragment.setArguments(args);
						this.fragment.showPlaylist();
						this.fragment.getActivity().getSupportFragmentManager().beginTransaction().add(this.fragment.playlistContainer.getId(), fragment, "norratia_intermediate_view").commit();
						this.fragment.watching = true;
					} catch (JSONException e) {
						// A malformed payload is only printed; the method still returns true, so
						// the page stays where it is.
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Any kc- link is consumed here, even one whose type is not "player"; such links
				// are only logged.
				return true;
			}

			// All other URLs load normally inside the web view.
			return false;
		}
	}
}
