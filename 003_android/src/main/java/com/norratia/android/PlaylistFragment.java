/*
 * Plays either one video or a list of videos described by the fragment's JSON, and shows a page
 * tied to the current video in the bottom CustomWebView. setUpContent, called by the base class,
 * reads the first video, wires previous and next buttons for lists and posts the video id to load
 * the page. playPrevious and playNext move currentIndex and reload both player and page through
 * loadCurrentVideo. Link clicks in the page are intercepted to open a profile fragment or a
 * sign-in dialog, and pull-to-refresh reposts the same request.
 */
package com.norratia.android;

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

@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends PlayerFragment implements CustomWebView.PullToRefreshListener {
  /**
   * 0 means no size is saved; set on entering fullscreen and cleared once restored.
   */
  private int savedWidth = 0;
  private int savedHeight = 0;
  /**
   * Guards playNext so the back action at the end of a list runs only once.
   */
  private boolean isFinishing = false;
  /**
   * Set on attach; every network check and dialog below uses it, so these methods need the
   * fragment attached.
   */
  NorratiaActivity activity;

  @Override
  public final void a(Activity act) {
    super.a(act);
    // The cast fails unless this fragment is attached to a NorratiaActivity.
    this.activity = (NorratiaActivity) act;
  }
  
  @Override
  protected final boolean setUpContent() {
    // A "videos" array marks a playlist; otherwise the JSON itself describes one video.
    boolean isPlaylist = json.has("videos");
    try {
      if (isPlaylist) {
        // playing a playlist
        currentIndex = json.getInt("start_pos");
        // The start_pos index read above is zero-based; if it lies outside this array,
        // getJSONObject throws and setup ends with the error dialog.
        videoCount = json.getJSONArray("videos").length();

        // set up content
        JSONObject video = json.getJSONArray("videos")
            .getJSONObject(currentIndex);
        title = video.getString("title");
        videoUrl = video.getString("video_url");
        videoId = video.getString("video_id");

        // hook up next and previous buttons
        controls.setPrevNextListeners(
            new View.OnClickListener() {
              public void onClick(View v) {
                playPrevious();
              }
            }, new View.OnClickListener() {
              public void onClick(View v) {
                playNext();
              }
            });
      } else {
        // playing a single video
        currentIndex = -1;
        // Index -1 with count 0 makes playPrevious do nothing and playNext go straight to leaving,
        // since -1 is not below -1.
        videoCount = 0;

        // set up content
        title = json.getString("title");
        videoUrl = json.getString("video_url");
        videoId = json.getString("video_id");
      }
    } catch (JSONException e) {
      e.printStackTrace();
      (new ErrorDialog("No Video Available",
          "That video can't be loaded right now.")).a(h().getSupportFragmentManager(), "");
      // Returning false makes the base class stop before touch handlers and playback are set up.
      return false;
    }
    if (json.has("videos")) {
      // Shows a one-based position, e.g. index 2 of 10 videos gives "title - 3/10".
      controls.setTitle(
          title + " - " + (currentIndex + 1) + "/" + videoCount);
    } else {
      controls.setTitle(title);
    }
    controls.setFullscreen(false);
    
    mediaController.setLooping(false);
    
    // find the bottom half webview
    webView = (CustomWebView) rootView.findViewById(Norratia.getResourceIdByName("id", "intermediateBottom"));
    // Pull-to-refresh stays off until this client's onPageFinished turns it on.
    webView.setWebViewClient(new PlaylistWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setVisibility(View.VISIBLE);
    webView.watchLayoutChanges();
    webView.addPullToRefreshListener(this);
    // A drag covering 60% of the view's height triggers onRefresh.
    webView.setRefreshDistanceHeightFraction(0.6f);
    // When this check on the activity returns false, a NetworkErrorDialog replaces the page load,
    // and setup still reports success.
    if (!a.a.a.c.KC_a.a(activity)) {
      new NetworkErrorDialog().show(activity.getFragmentManager(), null);
    } else {
      loadWebContent();
    }
    return true;
  }

  /**
   * Handles every link click in the page and turns pull-to-refresh back on after each page load.
   */
  final class PlaylistWebViewClient extends WebViewClients.WebViewClientBase {
    private PlaylistFragment playlist;
    PlaylistWebViewClient() {
      playlist = PlaylistFragment.this;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Paired with onRefresh, which turns refresh off, so a new refresh has to wait for the
      // previous load to finish.
      webView.setIsRefreshable(true);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Pattern pattern, pattern2;
      Matcher matcher, matcher2;
      pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
      matcher = pattern.matcher(url);
      if (matcher.find() && matcher.group(1).length() > 0) {
        Norratia.NorratiaLog.verbose("Link of type kc-" + matcher.group(2) + " clicked.");
        Norratia.NorratiaLog.verbose("  with content " + matcher.group(3));
        a.a.a.a.KC_e nextFrag = null;
        if (matcher.group(2).equals("web")) {
          // For that content, group 1 is the API path "profile/" and group 2 is the query
          // "target_user=42".
          pattern2 = Pattern.compile("^.*?/api/(.*?)\\?(.*)");
          matcher2 = pattern2.matcher(matcher.group(3));
          if (matcher2.find() && matcher2.group(1).length() > 0 && matcher2.group(2).length() > 0) {
            String apiPath = matcher2.group(1);
            String apiKey = "";
            // An unrecognised path leaves apiKey empty, yet a target_user still opens a
            // ProfileFragment.
            if ("profile/".equals(apiPath)) {
              apiKey = "profile";
            } else if ("follow/followinglist/".equals(apiPath)) {
              apiKey = "following";
            } else if ("follow/followerlist/".equals(apiPath)) {
              apiKey = "followers";
            }
            for (String s : matcher2.group(2).split("&")) {
              String[] queryParts = s.split("=");
              // Only the first target_user pair with a value is used; one with no "=" value is
              // skipped.
              if ("target_user".equals(queryParts[0]) && queryParts.length > 1) {
                nextFrag = new ProfileFragment();
                Bundle b = new Bundle();
                b.putString("apiKey", apiKey);
                b.putString("targetUser", queryParts[1]);
                nextFrag.f(b);
                break;
              }
            }
          }
        } else if (matcher.group(2).equals("require-signin")) {
          // The content is a URL-encoded JSON string, decoded before it is passed to the sign-in
          // dialog.
          String encodedJson = matcher.group(3);
          String decodedJson = Uri.decode(encodedJson);
          new SignInDialog(activity, decodedJson).a(activity.getSupportFragmentManager(), null);
        }
        if (nextFrag != null) {
          // Playback pauses before the new fragment is pushed; when the network check fails, the
          // pause still happens but nothing is pushed.
          if (mediaController.isPlaying()) {
            mediaController.pause();
          }
          if (!a.a.a.c.KC_a.a(playlist.h())) {
            new NetworkErrorDialog().show(h().getFragmentManager(), null);
          } else {
            activity.getTabFragmentManager().pushFragment(nextFrag);
          }
        }
      }
      // Returning true for every URL, kc- or not, keeps the WebView from navigating by itself.
      return true;
    }
  } 
  
  @Override
  public final void c() {
    super.c();
    Norratia.NorratiaLog.verbose("PlaylistFragment.onStart()");
  }
  
  @Override
  public final void p() {
    super.p();
    Norratia.NorratiaLog.verbose("PlaylistFragment.onResume()");
  }
  
  @Override
  public final void e() {
    super.e();
    // Undoes what entering fullscreen changed: the tab bar comes back and fullscreen ends.
    activity.getTabBar().show();
    if (mediaController != null && mediaController.isFullscreen()) {
      mediaController.exitFullscreen();
    }
  }
  
  @Override
  protected final void onFullscreenChanged(boolean isFullscreen) {
    // Starts with zero height; each branch below sets the final size.
    LinearLayout.LayoutParams surfaceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        0);
    View mainActivity = (View) activity.findViewById(Norratia.getResourceIdByName("id", "norratia_main"));
    ViewGroup.LayoutParams mainActivityLayoutParams = mainActivity.getLayoutParams();

    if (isFullscreen) {  // enter fullscreen
      activity.getTabBar().hide();
      webView.setVisibility(View.GONE);
      getControls().setFullscreen(true);
      surfaceLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      surfaceLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      // The main view's size before fullscreen is kept so that leaving fullscreen can restore it.
      savedWidth = mainActivityLayoutParams.width;
      savedHeight = mainActivityLayoutParams.height;
      mainActivityLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      mainActivityLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    } else {  // leave fullscreen
      activity.getTabBar().show();
      webView.setVisibility(View.VISIBLE);
      getControls().setFullscreen(false);
      surfaceLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      surfaceLayoutParams.height = 0;
      // Zero height with weight 3 lets the container take its height from its weight in the parent
      // LinearLayout.
      surfaceLayoutParams.weight = 3;
      // Restores only when a size was saved; a saved dimension of 0 looks the same as nothing
      // saved and is skipped.
      if (savedWidth != 0 && savedHeight != 0) {
        mainActivityLayoutParams.width = savedWidth;
        mainActivityLayoutParams.height = savedHeight;
        savedWidth = 0;
        savedHeight = 0;
      }
    }
    mainActivity.setLayoutParams(mainActivityLayoutParams);
    getVideoSurfaceContainer().setLayoutParams(surfaceLayoutParams);
  }
  
  @Override
  protected final void onPlayerReady() {
    // A playlist advances to the next video and leaves after the last one; a single video stays
    // with its controls shown.
    if (json.has("videos")) {
      // then this is a playlist, play the next video
      playNext();
    } else {
      // then this is a single video, show the controls
      controls.show(0);
      if (mediaController.isFullscreen()) {
        mediaController.exitFullscreen();
      }
    }
  }
  
  /**
   * synchronized so that button clicks and automatic advancing change currentIndex one at a time.
   */
  public final synchronized void playPrevious() {
    if (currentIndex > 0) {
      currentIndex--;
      loadCurrentVideo();
    }
  }

  public final synchronized void playNext() {
    // Example: with 10 videos, index 9 is the last, so the next call leaves through onBackPressed
    // instead of loading.
    if (currentIndex < videoCount - 1) {
      currentIndex++;
      loadCurrentVideo();
    // leave once the playlist is over
    } else if (!isFinishing) {
      isFinishing = true;
      h().onBackPressed();
    }
  }

  /**
   * Reads title, URL and id for currentIndex, restarts the player on the new URL and posts the new
   * id for the page.
   */
  private void loadCurrentVideo() {
    if (!a.a.a.c.KC_a.a(activity)) {
      new NetworkErrorDialog().show(activity.getFragmentManager(), null);
    } else {
      try {
        title = json.getJSONArray("videos")
            .getJSONObject(currentIndex).getString("title");
        videoUrl = json.getJSONArray("videos")
            .getJSONObject(currentIndex).getString("video_url");
        videoId = json.getJSONArray("videos")
            .getJSONObject(currentIndex).getString("video_id");

        Norratia.NorratiaLog.verbose("  playing video...");
        Norratia.NorratiaLog.verbose("    index: " + currentIndex);
        Norratia.NorratiaLog.verbose("    title: " + title);
        Norratia.NorratiaLog.verbose("    url: " + videoUrl);
        Norratia.NorratiaLog.verbose("    id: " + videoId);
      } catch (JSONException e) {
        // On a JSON error the previous title, URL and id remain and are used below.
        e.printStackTrace();
      }

      try {
        // The old video is stopped before the data source changes.
        controls.dismiss();
        mediaController.stop();
        mediaController.setDataSource(videoUrl);
        mediaController.prepare();
      } catch (IOException e) {
        e.printStackTrace();
        (new ErrorDialog("Media Player Error", "The video data could not be read.")).a(h().
            getSupportFragmentManager(), "");
      } catch (IllegalStateException e) {
        // An IllegalStateException from the player leaves the screen through the back action.
        activity.onBackPressed();
      }
      controls.setTitle(
          title + " - " + (currentIndex + 1) + "/" + videoCount);
      
      loadWebContent();
    }
  }
  
  /**
   * Public entry point that reposts the page for the current video id.
   */
  public void reload() {
    loadWebContent();
  }
  
  private void loadWebContent() {
    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(new BasicNameValuePair("video_id", videoId));
    // Sends the current video id as the only parameter to ApiRequests for this web view.
    ApiRequests.postToWebViewWithParams(webView, "intermediateBottom", nameValuePairs);
  }

  @Override
  public final void onRefresh() {
    if (!a.a.a.c.KC_a.a(activity)) {
      new NetworkErrorDialog().show(activity.getFragmentManager(), null);
    } else {
      ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("video_id", videoId)); 
      // Refresh stays off until onPageFinished turns it back on, so one pull sends one request.
      webView.setIsRefreshable(false);
      ApiRequests.postToWebViewWithParams(webView, "intermediateBottom", nameValuePairs);
    }
  }
}
