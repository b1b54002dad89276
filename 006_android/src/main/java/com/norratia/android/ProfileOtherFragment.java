/*
 * Shows another user's profile or follow list as a web page, using the "apiKey" and "targetUser"
 * arguments that the kc-web link handlers put into its Bundle. Both onCreateView and reload send
 * target_user to ApiUtils.loadPage under that key, after checking the network with NorratiaUtils.
 * Its link client turns kc-web links into another ProfileOtherFragment and kc-player links into a
 * PlaylistFragment, and adds either one to the current tab instead of pushing it onto the tab
 * stack. Any other kc- link type is ignored.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

/**
 * This class shows another user's profile.
 */
public class ProfileOtherFragment extends TabContent {
	private NorratiaActivity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (NorratiaActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		View view = super.onCreateView(inflater, container, args);
		
		Bundle bundle = getArguments();
		// Without both keys nothing is loaded and no link client is attached, so the view stays as
		// the superclass built it.
		if (bundle.containsKey("apiKey") && bundle.containsKey("targetUser")) {
			String apiKey = bundle.getString("apiKey");
			String targetUser = bundle.getString("targetUser");
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("target_user", targetUser));
			
			webView.setWebViewClient(new ProfileOtherWebViewClient());
			// The network test here is NorratiaUtils.isNetworkAvailable rather than
			// Connectivity.isConnected used by the other fragments.
			if (!NorratiaUtils.isNetworkAvailable()) {
				NoInternetDialogFragment dialog = new NoInternetDialogFragment();
				dialog.show(activity.getFragmentManager(), null);
			} else {
				ApiUtils.loadPage(webView, apiKey, pairs);
			}
		}
		
		return view;
	}
	
	public void reload() {
		// This reload shows the same page and target_user pair as onCreateView.
		Bundle bundle = getArguments();
		// The keys are read without the containsKey test used in onCreateView.
		String apiKey = bundle.getString("apiKey");
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("target_user", bundle.getString("targetUser")));
		// A fresh client is attached on every reload, replacing the one set in onCreateView.
		webView.setWebViewClient(new ProfileOtherWebViewClient());
		if (!NorratiaUtils.isNetworkAvailable()) {
			NoInternetDialogFragment dialog = new NoInternetDialogFragment();
			dialog.show(activity.getFragmentManager(), null);
		} else {
			ApiUtils.loadPage(webView, apiKey, pairs);
		}
	}
	
	final class ProfileOtherWebViewClient extends PageLoadClient {

		private ProfileOtherFragment fragment = ProfileOtherFragment.this;
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find() && matcher.group(1).length() > 0) {
				Norratia.Logger.verbose("Link of type kc-" + matcher.group(2) + " clicked.");
				Norratia.Logger.verbose("  with content " + matcher.group(3));
				
				Fragment transitionFragment = null;
				
				if (matcher.group(2).equals("web")) {
					/*
					 * Transitioning into a user's profile or following/follower lists
					 */
					String urlStr = matcher.group(3);
					Pattern innerPattern = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
					Matcher innerMatcher = innerPattern.matcher(urlStr);
					// Both the page path and the query must be non-empty, so "h/api/profile/?"
					// finds no user and opens nothing.
					if (innerMatcher.find() && innerMatcher.group(1).length() > 0 && innerMatcher.group(2).length() > 0) {
						String page = innerMatcher.group(1);
						String apiKey = "";
						
						// Pages other than the three listed keep an empty apiKey, which still goes
						// into the new fragment.
						if ("profile/".equals(page))
							apiKey = "profile";
						else if ("follow/followinglist/".equals(page))
							apiKey = "following";
						else if ("follow/followerlist/".equals(page))
							apiKey = "followers";
						
						for (String s : innerMatcher.group(2).split("&")) {
							// A "target_user" with no "=" value is skipped.
							String[] keyValue = s.split("="); 
							String key = keyValue[0];
							
							// The first target_user pair with a value wins; later pairs are
							// ignored.
							if ("target_user".equals(key) && keyValue.length > 1) {
								String targetUser = keyValue[1];
								transitionFragment = new ProfileOtherFragment();
								Bundle args = new Bundle();
								args.putString("apiKey", apiKey);
								args.putString("targetUser", targetUser);
								transitionFragment.setArguments(args);
								break;
							}
						}
					}
				} else if(matcher.group(2).equals("player")) {
					String jsonString = matcher.group(3);
					
					try {
						// The content is URL-decoded before parsing, e.g. "%7B%7D" becomes "{}",
						// which still makes a PlaylistFragment.
						String decoded = URLDecoder.decode(jsonString, "UTF-8");
						JSONObject videoMetadata = new JSONObject(decoded);
						transitionFragment = new PlaylistFragment();
						
						Bundle args = new Bundle();
						args.putString("jsonString", videoMetadata.toString());
						transitionFragment.setArguments(args);
					} catch (JSONException e) {
						// A parse or decoding failure leaves transitionFragment null, so the link
						// is dropped.
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
								
				if (transitionFragment != null) {
					// Unlike ProfileFragment, every transition here needs the network.
					if (!NorratiaUtils.isNetworkAvailable()) {
						NoInternetDialogFragment dialog = new NoInternetDialogFragment();
						dialog.show(fragment.activity.getFragmentManager(), null);
					} else {
						// The new screen goes into the current tab through addToCurrentTab, not
						// addToStack.
						fragment.activity.getTabFragmentManager().addToCurrentTab(transitionFragment);
					}
				}
												
			}
			
			// Every URL is consumed here, so the web view never navigates by itself.
			return true;
		}
	}
	
}
