/*
 * Shows the signed-in user's profile as a web page loaded under the "profile" key, and turns "kc-"
 * links on that page into screens pushed onto the tab stack. The link types create, signin and
 * settings open their screens directly; player decodes URL-encoded JSON into a PlaylistFragment;
 * web parses an API path and target_user into a ProfileOtherFragment. The connection is checked
 * before each page load and before the player and web transitions.
 */
package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows the current user's profile.
 */
public class ProfileFragment extends WebFragment {
	private NorratiaActivity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (NorratiaActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		View view = super.onCreateView(inflater, container, args);
		
		// The client is attached before the first load so links on the first page are already
		// caught.
		webView.setWebViewClient(new ProfileWebViewClient());
		if (!Connectivity.isConnected(getActivity())) {
			NoInternetDialogFragment fragment = new NoInternetDialogFragment();
			fragment.show(getActivity().getFragmentManager(), null);
		} else {
			// Offline, only the dialog is shown and the web view stays empty until reload is
			// called.
			ApiUtils.loadPage(webView, "profile");
		}
				
		return view;
	}
	
	public void reload() {
		if (!Connectivity.isConnected(getActivity())) {
			NoInternetDialogFragment fragment = new NoInternetDialogFragment();
			fragment.show(getActivity().getFragmentManager(), null);
		} else {
			ApiUtils.loadPage(webView, "profile");
		}
	}
	
	final class ProfileWebViewClient extends WebViewClient2 {

		private ProfileFragment fragment = (ProfileFragment) ProfileFragment.this;
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find() && matcher.group(1).length() > 0) {
				Norratia.Log.v("Link of type kc-" + matcher.group(2) + " clicked.");
				Norratia.Log.v("  with content " + matcher.group(3));
				
				a.a.a.a.e transitionFragment = null;
				// Only player and web links set this, so create, signin and settings are pushed
				// even offline.
				boolean requiresConnection = false;
				
				if (matcher.group(2).equals("create")) {
					transitionFragment = new CreateProfileFragment();
				} else if (matcher.group(2).equals("signin")) {
					transitionFragment = new SignInFragment();
				} else if (matcher.group(2).equals("settings")) {
					transitionFragment = new ProfileSettingsFragment();
				} else if (matcher.group(2).equals("player")) {
					String jsonString = matcher.group(3);
					
					try {
						// For example, content "%7B%22title%22%3A%22A%22%7D" decodes to
						// {"title":"A"}, which is parsed and handed on as a string under
						// "jsonString".
						String decoded = URLDecoder.decode(jsonString, "UTF-8");
						JSONObject videoMetadata = new JSONObject(decoded);
						transitionFragment = new PlaylistFragment();
						requiresConnection = true;
						
						Bundle args = new Bundle();
						args.putString("jsonString", videoMetadata.toString());
						transitionFragment.setArguments(args);
					} catch (JSONException e) {
						Norratia.Log.e("Error parsing json from kc-player link.");
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						// Bad JSON or a decoding failure leaves transitionFragment null, so the
						// link does nothing.
						e.printStackTrace();
					}
				} else if (matcher.group(2).equals("web")) {
					/*
					 * Transitioning into a user's profile or following/follower lists
					 */
					String urlStr = matcher.group(3);
					Pattern innerPattern = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
					Matcher innerMatcher = innerPattern.matcher(urlStr);
					if (innerMatcher.find() && innerMatcher.group(1).length() > 0 && innerMatcher.group(2).length() > 0) {
						String page = innerMatcher.group(1);
						// Pages other than the three listed keep an empty apiKey, which is still
						// passed to ProfileOtherFragment.
						String apiKey = "";
						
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
							
							// The first target_user pair with a value wins; the loop stops there.
							if ("target_user".equals(key) && keyValue.length > 1) {
								String targetUser = keyValue[1];
								transitionFragment = new ProfileOtherFragment();
								Bundle args = new Bundle();
								args.putString("apiKey", apiKey);
								args.putString("targetUser", targetUser);
								transitionFragment.setArguments(args);
								requiresConnection = true;
								break;
							}
						}
					}
				}
								
				if (transitionFragment != null) {
					if (requiresConnection && !Connectivity.isConnected(fragment.activity)) {
						NoInternetDialogFragment dialog = new NoInternetDialogFragment();
						dialog.show(fragment.activity.getFragmentManager(), null);
					} else {
						fragment.activity.getTabFragmentManager().addToStack(transitionFragment);
					}
				}
												
			}
			
			// Every URL is consumed here, so the web view never follows a link by itself.
			return true;
		}
	}
	
}
