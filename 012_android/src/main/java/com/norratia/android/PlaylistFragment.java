/*
 * Plays either one video or a list from videoJson, with a web page showing under the player that
 * is posted with the current video_id. The base class calls initVideoData, which picks the mode
 * from the "videos" key, fills in title, URL and id, wires the previous and next buttons, and sets
 * up and loads bottomWebView. playNext and playPrevious move videoIndex, reread that entry, reset
 * and prepare the media player, then reload the bottom page; going past the end triggers back
 * navigation once. Links with "kc-" schemes in the bottom page are caught and turned into
 * fragments or dialogs. Fullscreen hides the tab bar and the bottom page and enlarges the
 * norratia_main view, saving its old size so it can be restored.
 */
package com.norratia.android;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.NorratiaUtils;

// Norratia fragment for displaying a playlist or individual video the user wants to see.
@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends VideoPlayerFragment {

    final class PlaylistWebViewClient extends TabContent.PageLoadClient {

        private PlaylistFragment playlistFragment;

        /**
         * Keeps the outer fragment; it is used to reach the hosting activity for the sign-in
         * dialog.
         */
        PlaylistWebViewClient() {
            super();
            playlistFragment = PlaylistFragment.this;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
            Matcher m = p.matcher(url);

            if (m.find()) {
                if (m.group(1).length() > 0) {
                    Norratia.Logger.verbose("Link of type kc-" + m.group(2) + " clicked.");
                    Norratia.Logger.verbose("  with content " + m.group(3));


                    Fragment fragment = null;
                    if (m.group(2).equals("web")) {
                        // kc-web links to user API pages open a follow list fragment
                        Pattern webLinkPattern = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
                        // Group 1 is the path between "/api/" and "?", and group 2 is the query:
                        // "h/api/follow/followerlist/?target_user=7&x=1" gives
                        // "follow/followerlist/" and "target_user=7&x=1".
                        Matcher webLinkMatcher = webLinkPattern.matcher(m.group(3));

                        if (webLinkMatcher.find()) {
                            if (webLinkMatcher.group(1).length() > 0 && webLinkMatcher.group(2).length() > 0) {

                                // Any other API path leaves apiKey empty, and it is still passed
                                // to the fragment when target_user is present.
                                String apiKey = "";
                                String webUrl = webLinkMatcher.group(1);

                                if ("profile/".equals(webUrl)) {
                                    apiKey = "profile";
                                } else if ("follow/followinglist/".equals(webUrl)) {
                                    apiKey = "following";
                                } else if ("follow/followerlist/".equals(webUrl)) {
                                    apiKey = "followers";
                                }

                                // Intercept utility pages as needed
                                for (String nvp : webLinkMatcher.group(2).split("&")) {
                                    // split drops trailing empty parts, and a value holding "=" is
                                    // cut: "target_user=a=b" yields the value "a".
                                    String[] nvpParts = nvp.split("=");
                                    // Only the first target_user parameter is used. One given with
                                    // no "=" value is skipped.
                                    if ("target_user".equals(nvpParts[0]) && nvpParts.length > 1) {
                                        fragment = new FollowListFragment();
                                        Bundle arguments = new Bundle();
                                        arguments.putString("apiKey", apiKey);
                                        arguments.putString("targetUser", nvpParts[1]);
                                        fragment.setArguments(arguments);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (m.group(2).equals("require-signin")) {
                        // The rest of the link is URL-decoded for display, so "Please%20sign%20in"
                        // becomes "Please sign in".
                        String norratiaMessage = Uri.decode(m.group(3));
                        SignInDialog signInDialog = new SignInDialog(playlistFragment.activity, norratiaMessage);
                        signInDialog.show(activity.getSupportFragmentManager(), null);
                    }

                    // Only kc-web links with target_user set a fragment, and the video is paused
                    // before the new fragment is added.
                    if (fragment != null) {
                        if (mediaPlayer.canPause()) {
                            mediaPlayer.pause();
                        }

                        // When offline, the built fragment is dropped and only the no-internet
                        // dialog is shown.
                        if (NorratiaUtils.isNetworkAvailable()) {
                            activity.getTabFragmentManager().addToCurrentTab(fragment);
                        } else {
                            NoInternetDialog newNoInternetDialog = new NoInternetDialog();
                            newNoInternetDialog.show(getActivity().getFragmentManager(), null);
                        }
                    }
                }
            }

            // Returns true for every URL, kc- or not, so the WebView itself never loads a link
            // clicked in the bottom page.
            return true;
        }
    }


    /**
     * Hold norratia_main's layout size while in fullscreen; 0 means nothing is saved.
     */
    private int savedWidth = 0;
    private int savedHeight = 0;

    /**
     * Set in onAttach and null before it.
     */
    NorratiaActivity activity;

    // Keeps a typed reference to the hosting activity.
    @Override
    public final void onAttach(Activity activity1) {
        super.onAttach(activity1);
        // The cast throws if the hosting activity is not a NorratiaActivity.
        activity = (NorratiaActivity) activity1;
    }

    @Override
    protected final boolean initVideoData() {

        boolean hasVideosArray = videoJson.has("videos");
        try {
            if (hasVideosArray) {
                // start_pos is used directly as the array index; an out-of-range value makes
                // getJSONObject throw, which is handled below.
                videoIndex = videoJson.getInt("start_pos");
                videoCount = videoJson.getJSONArray("videos").length();

                JSONObject currentVideo = videoJson.getJSONArray("videos").getJSONObject(videoIndex);

                title = currentVideo.getString("title");
                videoUrl = currentVideo.getString("video_url");
                videoId = currentVideo.getString("video_id");

                // Previous and next buttons step through the list; the third listener is left
                // null.
                getPlayerControls().setListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPrevious();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playNext();
                    }
                }, null);

            } else {
                // Unsetting relevant states for playlist
                videoIndex = -1;
                videoCount = 0;

                title = videoJson.getString("title");
                videoUrl = videoJson.getString("video_url");
                videoId = videoJson.getString("video_id");
            }
        } catch (JSONException je) {
            // Any missing key ends up here; returning false makes onCreateView stop before it adds
            // touch handling and sets up the player.
            je.printStackTrace();
            new MessageDialogFragment("No Video Available", "That video can't be loaded right now.")
                    .show(getActivity().getSupportFragmentManager(), "");
            return false;
        }

        if (videoJson.has("videos")) {
            // With videoIndex 2 of 5 videos, the title reads "Intro - 3/5" for a video titled
            // "Intro".
            getPlayerControls().setVideoTitle(title + " - " + (videoIndex + 1) + "/" + videoCount);
        } else {
            getPlayerControls().setVideoTitle(title);
        }

        getPlayerControls().setIncludeTitle(false);
        mediaPlayer.disableFullscreen(false);

        bottomWebView = (CustomWebView) fragmentView.findViewById(NorratiaUtils.getResourceId("id", "intermediateBottom"));

        bottomWebView.setWebViewClient(new PlaylistWebViewClient());
        bottomWebView.getSettings().setJavaScriptEnabled(true);
        bottomWebView.setVisibility(WebView.VISIBLE);
        bottomWebView.watchLayoutChanges();

        // When offline, the page is not loaded, but true is still returned so the player setup
        // continues.
        if (NorratiaUtils.isNetworkAvailable()) {
            loadPlayerPage();
        } else {
            NoInternetDialog newNoInternetDialog = new NoInternetDialog();
            newNoInternetDialog.show(activity.getFragmentManager(), null);
        }

        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Norratia.Logger.verbose("PlaylistFragment.onStart()");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Norratia.Logger.verbose("PlaylistFragment.onResume()");
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Leaving the view brings the tab bar back and exits fullscreen, undoing what
        // onFullscreenChanged may have done.
        activity.getTabBar().show();
        if (mediaPlayer.isFullScreen()) {
            mediaPlayer.toggleFullScreen();
        }
    }

    @Override
    protected final void onFullscreenChanged(boolean fullscreen) {
        // Despite the variable name, these params are applied to the video container at the end of
        // this method.
        LinearLayout.LayoutParams bottomWebViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
        );

        View norratiaDialog = activity.findViewById(NorratiaUtils.getResourceId("id", "norratia_main"));
        ViewGroup.LayoutParams dialogLayoutParams = norratiaDialog.getLayoutParams();
        if (fullscreen) {
            activity.getTabBar().hide();
            bottomWebView.setVisibility(View.GONE);
            getPlayerControls().setIncludeTitle(true);
            bottomWebViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomWebViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The current size is saved before it is overwritten with MATCH_PARENT.
            savedWidth = dialogLayoutParams.width;
            savedHeight = dialogLayoutParams.height;
            dialogLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            activity.getTabBar().show();
            bottomWebView.setVisibility(View.VISIBLE);
            getPlayerControls().setIncludeTitle(false);
            bottomWebViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // A height of 0 with weight 3 lets the parent LinearLayout size the container by
            // weight.
            bottomWebViewParams.height = 0;
            bottomWebViewParams.weight = 3;
            // A saved dimension of 0 counts as nothing saved, and the saved values are cleared
            // once restored.
            if (savedWidth != 0 && savedHeight != 0) {
                dialogLayoutParams.width = savedWidth;
                dialogLayoutParams.height = savedHeight;
                savedWidth = 0;
                savedHeight = 0;
            }
        }
        norratiaDialog.setLayoutParams(dialogLayoutParams);
        getVideoContainer().setLayoutParams(bottomWebViewParams);
    }

    @Override
    protected final void onPlayerReady() {
        // In playlist mode, readiness is handed to playNext, which moves one index forward or, at
        // the last index, goes back.
        if (videoJson.has("videos")) {
            playNext();
        } else {
            // just show player
            playerControls.show(0);
            if (mediaPlayer.isFullScreen()) {
                mediaPlayer.toggleFullScreen();
            }
        }
    }

    /**
     * Makes sure onBackPressed runs only once, however often playNext is called at the end of the
     * list.
     */
    private boolean finishing = false;

    /**
     * Synchronized on the fragment so that previous and next calls do not interleave their index
     * change and load.
     */
    public final synchronized void playPrevious() {
        if (videoIndex > 0) {
            videoIndex -= 1;
            playCurrentVideo();
        }
    }

    public final synchronized void playNext() {
        // With 5 videos, the indexes run from 0 to 4, and a call at index 4 goes back. In single
        // mode (index -1, count 0) it goes back at once.
        if (videoIndex < videoCount - 1) {
            videoIndex += 1;
            playCurrentVideo();
        } else if (!finishing) {
            finishing = true;
            getActivity().onBackPressed();
        }
    }

    private void playCurrentVideo() {
        // When offline, videoIndex keeps the value the caller already set, but nothing is
        // reloaded.
        if (!NorratiaUtils.isNetworkAvailable()) {
            NoInternetDialog newNoInternetDialog = new NoInternetDialog();
            newNoInternetDialog.show(activity.getFragmentManager(), null);
            return;
        }

        try {
            // If the entry cannot be read, the error is printed and the previous title, URL and id
            // are used.
            title = videoJson.getJSONArray("videos").getJSONObject(videoIndex).getString("title");
            videoUrl = videoJson.getJSONArray("videos").getJSONObject(videoIndex).getString("video_url");
            videoId = videoJson.getJSONArray("videos").getJSONObject(videoIndex).getString("video_id");
            Norratia.Logger.verbose("  playing video...");
            Norratia.Logger.verbose("    index: " + videoIndex);
            Norratia.Logger.verbose("    title: " + title);
            Norratia.Logger.verbose("    url: " + videoUrl);
            Norratia.Logger.verbose("    id: " + videoId);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        try {
            // Pending control messages are cleared before the player is reset and prepared again
            // with the new source.
            playerControls.removeHandlerMessages();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            new MessageDialogFragment("Media Player Error", "The video data could not be read.")
                    .show(getActivity().getSupportFragmentManager(), "");
        } catch (IllegalStateException e) {
            // An IllegalStateException leads back out, though the title update and page load below
            // still run.
            activity.onBackPressed();
        }
        playerControls.setVideoTitle(title + " - " + (videoIndex + 1) + "/" + videoCount);

        loadPlayerPage();
    }

    public void reload() {
        loadPlayerPage();
    }

    private void loadPlayerPage() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // video_id is the only parameter posted to the bottom page.
        params.add(new BasicNameValuePair("video_id", videoId));

        ApiRequests.postToWebViewWithParams(bottomWebView, "intermediateBottom", params);
    }
}
