/*
 * Loads a user's profile, following or followers page in the tab's web view by posting target_user
 * to the API named by the "apiKey" argument, and acts on links inside that page. A kc-web link
 * opens another ProfileWebFragment for the linked user, and a kc-player link opens PlayerFragment
 * with its JSON; either is pushed onto the current tab. Pull to refresh posts the same request
 * again, and refreshing stays off from the start of a reload until the page finishes.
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;
import app.util.NorratiaUtils;

public final class ProfileWebFragment extends TabContent implements CustomWebView.PullToRefreshListener {
    
    /**
     * Web view client tied to the enclosing fragment; owner is that outer instance.
     */
    final class ProfileWebViewClient extends PageLoadClient {
        private ProfileWebFragment owner;
        
        ProfileWebViewClient() {
            owner = ProfileWebFragment.this;
        }
        
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            owner.webView.setIsRefreshable(true);
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Pattern urlRegex = Pattern.compile("^(kc-(.*?)://)(.*)");
            Matcher urlMatcher = urlRegex.matcher(url);
            
            // A kc- link was clicked.
            if (urlMatcher.find() && urlMatcher.group(1).length() > 0) {
                Norratia.Logger.verbose("Link of type kc-" + urlMatcher.group(2) + " clicked.");
                Norratia.Logger.verbose("  with content " + urlMatcher.group(3));
                
                // This may be a fragment to push if valid.
                Fragment fragment = null;
                
                // The user (or other group of users) clicked a link that will take them to a user's
                // Profile, Following, or Followers page.
                if (urlMatcher.group(2).equals("web")) {
                    String uri = urlMatcher.group(3);
                    // Group 1 is the path between /api/ and the first ?, and group 2 is the query.
                    // In the example, group 1 is "profile/", so type becomes "profile", and the
                    // pair "target_user=ab" builds a fragment with apiKey "profile" and targetUser
                    // "ab". A path matching none of the three cases leaves type empty but still
                    // builds the fragment.
                    Matcher apiMatcher = Pattern.compile("^.*?/api/(.*?)\\?(.*)").matcher(uri);
                    if (apiMatcher.find() && apiMatcher.group(1).length() > 0
                            && apiMatcher.group(2).length() > 0) {
                        String context = apiMatcher.group(1);
                        String type = "";
                        if ("profile/".equals(context))
                            type = "profile";
                        else if ("follow/followinglist/".equals(context))
                            type = "following";
                        else if ("follow/followerlist/".equals(context))
                            type = "followers";
                        String[] parameters = apiMatcher.group(2).split("&");
                        // Only the first target_user pair that has a value is used; the loop stops
                        // there.
                        for (String pair : parameters) {
                            // A pair with no value gives a one-element array and is skipped; the
                            // value is used as it stands and is not URL-decoded.
                            String[] parsed = pair.split("=");
                            if ("target_user".equals(parsed[0]) && parsed.length > 1) {
                                ProfileWebFragment newFragment = new ProfileWebFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("apiKey", type);
                                bundle.putString("targetUser", parsed[1]);
                                newFragment.setArguments(bundle);
                                fragment = newFragment;
                                break;
                            }
                        }
                    }
                }
                else if (urlMatcher.group(2).equals("player")) {
                    // Group 3 is URL-decoded and parsed as JSON, which rejects malformed content,
                    // then serialized again into the arguments. On either exception the stack
                    // trace is printed and fragment stays null, so nothing opens.
                    try {
                        String jsonString = URLDecoder.decode(urlMatcher.group(3), "UTF-8");
                        JSONObject json = new JSONObject(jsonString);
                        PlayerFragment playerFragment = new PlayerFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("jsonString", json.toString());
                        playerFragment.setArguments(bundle);
                        fragment = playerFragment;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                
                // An unhandled kc- type leaves fragment null. A built fragment is pushed only when
                // online; otherwise NoInternetDialog is shown.
                if (fragment != null) {
                    if (NorratiaUtils.isNetworkAvailable())
                        owner.activity.getTabFragmentManager().addToCurrentTab(fragment);
                    else
                        new NoInternetDialog().show(owner.activity.getFragmentManager(), null);
                }
            }
            
            // Returning true for every URL stops the web view from loading any link itself, so a
            // link without a kc- scheme does nothing.
            return true;
        }
    }
    
    /**
     * Set in onAttach; the link handler and reload use it to reach the tab and fragment managers.
     */
    private NorratiaActivity activity;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (NorratiaActivity)activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        Bundle bundle = getArguments();
        // The client, the refresh listener and the first load are set up only when both keys are
        // present. So this fragment is registered for refresh only when its arguments hold what
        // reload reads.
        if (bundle.containsKey("apiKey") && bundle.containsKey("targetUser")) {
            String apiKey = bundle.getString("apiKey");
            String targetUser = bundle.getString("targetUser");
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("target_user", targetUser));
            
            webView.setWebViewClient(new ProfileWebViewClient());
            webView.addPullToRefreshListener(this);
            webView.setRefreshDistanceHeightFraction(0.4f);
                
            // Offline, nothing is posted and, unlike reload, no dialog is shown.
            if (NorratiaUtils.isNetworkAvailable()) {
                ApiRequests.postToWebViewWithParams(webView, apiKey, params);
            }
        }
                
        return view;
    }
    
    /**
     * Reloads with the apiKey and targetUser the fragment was opened with.
     */
    public final void reload() {
        if (!NorratiaUtils.isNetworkAvailable()) {
            new NoInternetDialog().show(activity.getFragmentManager(), null);
            return;
        }
        // Refresh is switched off before posting so a second pull cannot start another load;
        // onPageFinished switches it back on. The offline early return leaves it unchanged.
        webView.setIsRefreshable(false);
        Bundle bundle = getArguments();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("target_user", bundle.getString("targetUser")));
        ApiRequests.postToWebViewWithParams(webView, bundle.getString("apiKey"), params);
    }
    
    @Override
    public final void onRefresh() {
        reload();
    }
}
