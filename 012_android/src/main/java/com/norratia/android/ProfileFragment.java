/*
 * Shows the profile page by posting the "profile" API key to the inherited web view, and turns
 * in-page kc- links into fragments pushed onto the current tab. onCreateView installs
 * ProfileLinkClient before the first load; reload only posts again and reuses that client. create,
 * signin and settings links open their screens directly. player and web links parse their content
 * first, and only they check the network before opening.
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

import android.support.v4.app.Fragment;
import app.util.NorratiaUtils;

public class ProfileFragment extends TabContent
{
	private NorratiaActivity activity;
	
	@Override
	public final void onAttach(Activity context)
	{
		super.onAttach(context);
		
		// Cast fails for any host activity that is not a NorratiaActivity; link handling below
		// depends on this field.
		activity = (NorratiaActivity)context;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
	{
		View r = super.onCreateView(inflater, container, savedInstance);
		
		webView.setWebViewClient(new ProfileLinkClient());
		
		if (!NorratiaUtils.isNetworkAvailable()) {
			// Uses getActivity() here, while the link client uses the activity field set in
			// onAttach.
			new NoInternetDialog().show(getActivity().getFragmentManager(), null);
		}
		else {
			ApiRequests.postToWebView(webView, "profile");
		}
		
		return r;
	}

    /**
     * Sets no web view client, so it relies on the one onCreateView installed.
     */
    public void reload() {
		if (!NorratiaUtils.isNetworkAvailable()) {
			new NoInternetDialog().show(getActivity().getFragmentManager(), null);
		}
		else {
			ApiRequests.postToWebView(webView, "profile");
		}
    }

	final class ProfileLinkClient extends PageLoadClient
	{
		private ProfileFragment owner;
		
		ProfileLinkClient()
		{
			owner = ProfileFragment.this;
		}
		
		// Opens kc-<type>:// links as fragments inside the app
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher m = p.matcher(url);
			if (m.find()) {
				if (m.group(1).length() > 0) {
					Norratia.Logger.info("Link of type kc-" + m.group(2) + " clicked.");
					Norratia.Logger.info("  with content " + m.group(3));
					
					Fragment nextFragment = null;
					// Despite its name, this flag only decides whether the network check below
					// applies. It is set for player and web links.
					boolean requiresLogin = false;
					
					if (m.group(2).equals("create")) {
						nextFragment = new CreateProfileFragment();
					}
					else if (m.group(2).equals("signin")) {
						nextFragment = new SignInFragment();
					}
					else if (m.group(2).equals("settings")) {
						nextFragment = new SettingsFragment();
					}
					else if (m.group(2).equals("player")) {
						requiresLogin = true;
						try {
							// If decoding or JSON parsing fails, nextFragment stays null and the
							// click does nothing.
							JSONObject json = new JSONObject(URLDecoder.decode(m.group(3), "UTF-8"));
							nextFragment = new PlaylistFragment();
							Bundle args = new Bundle();
							args.putString("jsonString", json.toString());
							nextFragment.setArguments(args);
						}
						catch (JSONException e) {
							Norratia.Logger.error("Error parsing json from kc-player link.");
							e.printStackTrace();
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else if (m.group(2).equals("web")) {
						requiresLogin = true;
						// Takes the path after the first "/api/" up to the "?", and the query
						// after it. For example, "h/api/follow/followinglist/?target_user=7" maps
						// to apiKey "following".
						Pattern p2 = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
						Matcher m2 = p2.matcher(m.group(3));
						if (m2.find()) {
							if (m2.group(1).length() > 0 && m2.group(2).length() > 0) {
								String path = m2.group(1);
								// An unrecognised path leaves the key empty while the fragment is
								// still created.
								String apiKey = "";
								if ("profile/".equals(path)) {
									apiKey = "profile";
								}
								else if ("follow/followinglist/".equals(path)) {
									apiKey = "following";
								}
								else if ("follow/followerlist/".equals(path)) {
									apiKey = "followers";
								}
								
								for (String param : m2.group(2).split("&")) {
									// The first target_user parameter with a value wins.
									String[] pair = param.split("=");
									if (pair.length > 1 && "target_user".equals(pair[0])) {
										nextFragment = new FollowListFragment();
										Bundle args = new Bundle();
										args.putString("apiKey", apiKey);
										args.putString("targetUser", pair[1]);
										nextFragment.setArguments(args);
										break;
									}
								}
							}
						}
					}
					
					if (nextFragment != null) {
						// create, signin and settings open even when offline.
						if (requiresLogin && !NorratiaUtils.isNetworkAvailable()) {
							new NoInternetDialog().show(owner.activity.getFragmentManager(), null);
						}
						else {
							owner.activity.getTabFragmentManager().addToCurrentTab(nextFragment);
						}
					}
				}
			}
			// Every URL is consumed, whether or not it was handled.
			return true;
		}
	}
}
