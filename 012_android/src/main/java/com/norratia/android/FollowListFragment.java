/*
 * Shows a user's profile, following list or follower list in the inherited web view by posting an
 * API key and a target_user parameter. Both onCreateView and reload install a FollowLinkClient and
 * then post the request; when there is no network they show a no-internet dialog instead.
 * FollowLinkClient turns in-page kc-web and kc-player links into new fragments that are pushed
 * onto the current tab. The client reaches the hosting activity through the activity field that
 * onAttach sets.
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
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;
import app.util.NorratiaUtils;

public final class FollowListFragment extends TabContent
{
	/**
	 * Set in onAttach. The inner client reads it through owner, so link handling only works once
	 * the fragment is attached.
	 */
	private NorratiaActivity activity;
	
	@Override
	public final void onAttach(Activity context)
	{
		super.onAttach(context);
		
		activity = (NorratiaActivity)context;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
	{
		View r = super.onCreateView(inflater, container, savedInstance);
		
		Bundle args = getArguments();
		// If either argument is missing, the view comes back without a link client and with
		// nothing loaded.
		if (args.containsKey("apiKey") && args.containsKey("targetUser")) {
			String apiKey = args.getString("apiKey");
			String targetUser = args.getString("targetUser");

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The request body holds only the target user. apiKey is a key such as "profile",
			// "following" or "followers", as chosen by the link handler below.
			nvps.add(new BasicNameValuePair("target_user", targetUser));
			
			// The client is installed before the post so that links on the first loaded page are
			// already intercepted.
			webView.setWebViewClient(new FollowLinkClient());
			
			if (!NorratiaUtils.isNetworkAvailable()) {
				new NoInternetDialog().show(activity.getFragmentManager(), null);
			}
			else {
				ApiRequests.postToWebViewWithParams(webView, apiKey, nvps);
			}
		}
		
		return r;
	}

    /**
     * Reads apiKey and targetUser straight from the arguments, without the presence check that
     * onCreateView does first.
     */
    public final void reload()
    {
		// Like onCreateView, reload posts the list's apiKey with the target_user parameter.
		webView.setWebViewClient(new FollowLinkClient());
		
		if (!NorratiaUtils.isNetworkAvailable()) {
			new NoInternetDialog().show(activity.getFragmentManager(), null);
		}
		else {
			Bundle args = getArguments();
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("target_user", args.getString("targetUser")));
			ApiRequests.postToWebViewWithParams(webView, args.getString("apiKey"), nvps);
		}
    }

	final class FollowLinkClient extends PageLoadClient
	{
		private FollowListFragment owner;
		
		FollowLinkClient()
		{
			owner = FollowListFragment.this;
		}
		
		// Opens kc-web and kc-player links as fragments inside the app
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
					
					if (m.group(2).equals("web")) {
						// Splits the content at the first "/api/" and the first "?" after it. For
						// example, "h/api/follow/followerlist/?target_user=42&x=1" gives path
						// "follow/followerlist/" and query "target_user=42&x=1".
						Pattern p2 = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
						Matcher m2 = p2.matcher(m.group(3));
						if (m2.find()) {
							if (m2.group(1).length() > 0 && m2.group(2).length() > 0) {
								String path = m2.group(1);
								// Any other path keeps this empty string, yet a FollowListFragment
								// still opens if target_user is present.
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
								
								// Stops at the first target_user that has a value. The value is
								// stored undecoded, and "target_user=a=b" keeps only "a".
								for (String param : m2.group(2).split("&")) {
									String[] pair = param.split("=");
									if ("target_user".equals(pair[0]) && pair.length > 1) {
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
					else if (m.group(2).equals("player")) {
						try {
							// The content must URL-decode as UTF-8 into a JSON object. On either
							// exception nextFragment stays null and nothing opens.
							JSONObject json = new JSONObject(URLDecoder.decode(m.group(3), "UTF-8"));
							nextFragment = new PlaylistFragment();
							Bundle args = new Bundle();
							args.putString("jsonString", json.toString());
							nextFragment.setArguments(args);
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					
					// The network is checked only when a link produced a fragment to show.
					if (nextFragment != null) {
						if (!NorratiaUtils.isNetworkAvailable()) {
							new NoInternetDialog().show(owner.activity.getFragmentManager(), null);
						}
						else {
							owner.activity.getTabFragmentManager().addToCurrentTab(nextFragment);
						}
					}
				}
			}
			// Returns true for every URL, so the web view never navigates by itself. Ordinary
			// links and unknown kc types are simply dropped.
			return true;
		}
	}
}
