/*
 * Builds the share screen for one recorded video, lets the user pick share targets and starts the
 * upload, then reacts to upload and share callbacks. onCreateView gets the video either from the
 * saved Bundle or from Norratia, registers the fragment with ListenerRegistry, LocalVideoNotifier
 * and the auth center, and wires a 2x2 grid of share slots whose on/off state lives in shared
 * preferences under "shareOn" plus the service name. A click on Share builds one ShareModel for
 * each switched-on slot, adds the fragment as an UploadTask listener and starts the upload service
 * through an Intent. Callbacks that carry a local id act only when it matches video.id, and they
 * change views on the UI thread. When both LINE and EMAIL are requested, shareTo holds the LINE
 * share back until onShareResult.
 */
package com.norratia.android.ui.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.AuthListener;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.UploadTask;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.core.LocalVideoNotifier;
import com.norratia.android.core.Video;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.norratia.android.renderer.UploadBuilder;
import com.norratia.android.server.model.sdk.VideoMetadataModel;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.social.EmailShare;
import com.norratia.android.social.FacebookShare;
import com.norratia.android.social.LineShare;
import com.norratia.android.social.SocialService;
import com.norratia.android.share.NicoNicoShare;
import com.norratia.android.social.TwitterService;
import com.norratia.android.social.YouTubeService;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.components.TouchHighlightListener;
import com.norratia.android.ui.status.TabBuilder;
import com.norratia.oauth.client.model.OAuthToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import app.sdk.common.ui.BaseFragment;
import app.media.util.FileStorage;
import app.util.NorratiaUtils;

public final class ShareFragment extends BaseFragment implements AuthListener, ListenerRegistry.Listener, VideoStatusListener {
  ImageButton thumbnailButton;
  private ImageView thumbnailPlayOverlay;
  Button shareButton;
  EditText descriptionEdit;
  private TextView voiceOverlayStatus;
  ToggleButton voiceOverlayToggle;
  /**
   * The three four-slot arrays run in parallel. Slot index is 2*row+column, which matches the view
   * ids share_<row>_<column>.
   */
  LinearLayout[] shareLayouts = new LinearLayout[4];
  private TextView[] shareTexts = new TextView[4];
  SocialService[] shareAccounts = new SocialService[4];
  /**
   * Holds only the slots whose target is not -1, keyed by the service's source, and shareTo
   * dispatches through this map. If two slots have the same source, the later slot replaces the
   * earlier one.
   */
  private HashMap<Source, SocialService> shareOptionsBySource = new HashMap<>();
  private ProgressBar progressBar;
  /**
   * video is the one currently shown and shared, and showVideo sets it. videoToShare is what
   * onCreateView received at start. Click handlers and upload callbacks read video.
   */
  Video video;
  private Video videoToShare = null;
  private View rootView;
  private boolean voiceOverlayDevEnabled = false;
  private boolean voiceOverlayPlayerEnabled = false;
  private boolean voiceTrackExists = false;
  private boolean lineAndEmail = false;
  /**
   * Counts the stages of onCreateView that finished, from 0 to 3, so the error log shows how far
   * setup got.
   */
  private int progress;
  /**
   * The pending fields hold a LINE share that shareTo deferred. They are set together and cleared
   * together in onShareResult, and onSaveInstanceState does not save them.
   */
  private String pendingShareId = null;
  private String pendingShareMessage = null;
  private ShareModel pendingLineModel = null;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {

      // Reset on each view creation so the logged stage describes only this run.
      progress = 0;
      // try to restore video record from bundle
      if (savedInstanceState != null) {
        // Each field is read back under the key that onSaveInstanceState wrote. A missing id or
        // path falls back to the given default.
        videoToShare = new Video(savedInstanceState.getString("video_share_local_id", ""),
            savedInstanceState.getString("video_share_directory_path", ""));
        videoToShare.complete = savedInstanceState.getBoolean("video_share_ready", false);
        videoToShare.uploaded = savedInstanceState.getBoolean("video_share_successfully_uploaded", false);
        videoToShare.title = savedInstanceState.getString("video_share_title", null);

        Type type = new TypeToken<List<VideoMetadataModel>>() {
        }.getType();
        // Metadata is restored from JSON saved by onSaveInstanceState, and a missing key falls
        // back to an empty list. This only works if List.toString of the saved metadata produces
        // JSON that parses back as a List<VideoMetadataModel>.
        videoToShare.metadata = (List<VideoMetadataModel>) new Gson().fromJson(savedInstanceState.getString("video_share_metadata", "[]"), type);
        videoToShare.duration = savedInstanceState.getDouble("video_share_duration", 0.0);
        videoToShare.serverId = savedInstanceState.getString("video_share_server_id", null);

        // If video was null at save time these keys are absent, so a Video is still built here,
        // from the defaults.
        video = new Video(savedInstanceState.getString("video_local_id", ""),
            savedInstanceState.getString("video_directory_path", ""));
        video.complete = savedInstanceState.getBoolean("video_ready", false);
        video.uploaded = savedInstanceState.getBoolean("video_successfully_uploaded", false);
        video.title = savedInstanceState.getString("video_title", null);
        video.metadata = (List<VideoMetadataModel>) new Gson().fromJson(savedInstanceState.getString("video_metadata", "[]"), type);
        video.duration = savedInstanceState.getDouble("video_duration", 0.0);
        video.serverId = savedInstanceState.getString("video_server_id", null);

        // getBoolean with no default returns false for a missing key.
        voiceOverlayDevEnabled = savedInstanceState.getBoolean("vo_dev_enabled");
        voiceOverlayPlayerEnabled = savedInstanceState.getBoolean("vo_player_enabled");
        voiceTrackExists = savedInstanceState.getBoolean("vo_track_exists");
        lineAndEmail = savedInstanceState.getBoolean("line_and_email");

        // The saved flag holds only if the native library loads in this process. On failure the
        // flag is cleared so updateVoiceOverlay takes its no-track branch.
        if (voiceTrackExists) {
          try {
            System.loadLibrary("kamcordcore");
          } catch (Throwable t) {
            Norratia.Logger.verbose("Couldn't load libkamcordcore! Disabling voice track.");
            t.printStackTrace();
            voiceTrackExists = false;
          }
        }

      } else {
        // On a fresh start the voice flags come from NorratiaSettings instead of the Bundle.
        videoToShare = Norratia.getVideoToShare();
        voiceOverlayDevEnabled = NorratiaSettings.getVoiceOverlayEnabled();
        voiceOverlayPlayerEnabled = NorratiaSettings.getVoiceRecordingOn();
        // A null videoToShare means there is no voice track. The ready check further down shows
        // no video in that case.
        voiceTrackExists = videoToShare != null && videoToShare.hasVoiceTrack();
      }

      // Stage 1 done: video and voice state are set.
      ++progress;

      // These three registrations pair with the removals in onDestroy. The UploadTask listener is
      // added only when a share starts.
      ListenerRegistry.addListener(this);
      LocalVideoNotifier.addListener(this);
      Norratia.getAuthCenter().addListener(this);

      ++progress;

      // Layout and view ids are looked up by name at runtime through NorratiaUtils.getResourceId.
      rootView = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_share"), container, false);
      thumbnailButton = (ImageButton) rootView.findViewById(NorratiaUtils.getResourceId("id", "thumbnailButton"));
      thumbnailPlayOverlay = (ImageView) rootView.findViewById(NorratiaUtils.getResourceId("id", "thumbnailPlayOverlay"));
      shareButton = (Button) rootView.findViewById(NorratiaUtils.getResourceId("id", "share"));
      descriptionEdit = (EditText) rootView.findViewById(NorratiaUtils.getResourceId("id", "description"));
      descriptionEdit.setOnFocusChangeListener(new DescriptionFocusListener(this));
      voiceOverlayStatus = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlayStatus"));
      voiceOverlayToggle = (ToggleButton) rootView.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlayToggle"));
      // Runs after both voice views are found and before the checked listener is attached, so the
      // setChecked call during setup does not reach VoiceOverlayCheckedListener.
      updateVoiceOverlay();
      voiceOverlayToggle.setOnCheckedChangeListener(new VoiceOverlayCheckedListener(this));
      FrameLayout touchInterceptor = (FrameLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "touchInterceptor"));
      touchInterceptor.setOnTouchListener(new TouchInterceptorListener(this));
      // share targets configured for the four share buttons (-1 means unused)
      int[] shareTargets = {
          NorratiaSettings.getShareTarget1(), NorratiaSettings.getShareTarget2(), NorratiaSettings.getShareTarget3(),
          NorratiaSettings.getShareTarget4() };
      // get account data
      for (int i = 0; i < 4; ++i) {
        // i is only a fallback. With four configured targets, every slot takes its configured
        // value.
        int target = i;
        if (i < shareTargets.length) {
          target = shareTargets[i];
        }

        // A target of -1 is looked up too. Whatever the registry returns is stored as is, and
        // later loops skip null entries.
        shareAccounts[i] = SocialServiceRegistry.getService(target);
      }
      // label the 2x2 share buttons (share_<row>_<column>), disabling unused ones
      for (int i = 0; i < 2; ++i) {
        for (int j = 0; j < 2; ++j) {
          // Example: i=1, j=0 gives slot 2 and the ids share_1_0 and share_1_0_text.
          shareLayouts[2 * i + j] = (LinearLayout) rootView.findViewById(NorratiaUtils.getResourceId("id", "share_" + i + "_" + j));
          shareTexts[2 * i + j] = (TextView) rootView.findViewById(NorratiaUtils.getResourceId("id", "share_" + i + "_" + j + "_text"));
          // An unused slot stays disabled and unlabelled and never enters shareOptionsBySource. A
          // used slot shows the service's icon name in upper case under the English locale, so the
          // case mapping does not depend on the device language.
          if (shareTargets[2 * i + j] == -1) {
            shareLayouts[2 * i + j].setEnabled(false);
          } else {
            shareTexts[2 * i + j].setText(shareAccounts[2 * i + j].getIconName().toUpperCase(Locale.ENGLISH));
            shareOptionsBySource.put(shareAccounts[2 * i + j].getSource(), shareAccounts[2 * i + j]);
          }
        }
      }
      progressBar = (ProgressBar) rootView.findViewById(NorratiaUtils.getResourceId("id", "videoProgressBar"));

      // Needs shareAccounts and shareLayouts filled, so it must run after the grid loop.
      restoreShareStates();
      for (int i = 0; i < 4; ++i) {
        shareLayouts[i].setOnClickListener(new ShareOptionClickListener(this, i));
      }
      ++progress;
      // Picks one of three states. With no video, showNoVideo runs. With an incomplete video, the
      // thumbnail and progress bar show and the share button stays disabled until localVideoReady
      // calls showVideo. With a complete video, showVideo runs now.
      if (videoToShare == null) {
        showNoVideo();
      } else if (!videoToShare.complete) {
        thumbnailButton.setVisibility(View.VISIBLE);
        thumbnailPlayOverlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaWorking"));
        shareButton.setEnabled(false);
      } else {
        showVideo(videoToShare);
      }
      return rootView;
    } catch (Exception e) {
      Norratia.Logger.error("ShareFragment", "There was an error in onCreateView, progress = " + progress);
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Reloads the slot states on each resume, so preference changes made while paused show on the
    // buttons.
    restoreShareStates();
  }

  @Override
  public final void onPause() {
    super.onPause();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // UploadTask.removeListener is called even if no share was started, which covers a
    // fragment destroyed during an upload.
    UploadTask.removeListener(this);
    // These three removals mirror the registrations in onCreateView.
    ListenerRegistry.removeListener(this);
    LocalVideoNotifier.removeListener(this);
    Norratia.getAuthCenter().removeListener(this);
  }

  @Override
  public final void onSaveInstanceState(Bundle saveState) {
    // The shared video's fields are written without a null check. Metadata is stored as its
    // toString and parsed back with Gson in onCreateView.
    saveState.putString("video_share_local_id", videoToShare.id);
    saveState.putString("video_share_directory_path", videoToShare.directoryPath);
    saveState.putBoolean("video_share_ready", videoToShare.complete);
    saveState.putBoolean("video_share_successfully_uploaded", videoToShare.uploaded);
    saveState.putString("video_share_title", videoToShare.title);
    saveState.putString("video_share_metadata", videoToShare.metadata.toString());
    saveState.putDouble("video_share_duration", videoToShare.duration);
    saveState.putString("video_share_server_id", videoToShare.serverId);

    // video is written only when set. Otherwise onCreateView reads the defaults for these keys.
    if (video != null) {
      saveState.putString("video_local_id", video.id);
      saveState.putString("video_directory_path", video.directoryPath);
      saveState.putBoolean("video_ready", video.complete);
      saveState.putBoolean("video_successfully_uploaded", video.uploaded);
      saveState.putString("video_title", video.title);
      saveState.putString("video_metadata", video.metadata.toString());
      saveState.putDouble("video_duration", video.duration);
      saveState.putString("video_server_id", video.serverId);
    }

    saveState.putBoolean("vo_dev_enabled", voiceOverlayDevEnabled);
    saveState.putBoolean("vo_player_enabled", voiceOverlayPlayerEnabled);
    saveState.putBoolean("vo_track_exists", voiceTrackExists);
    saveState.putBoolean("line_and_email", lineAndEmail);
    super.onSaveInstanceState(saveState);
  }

  /**
   * Restores the selected state of each share button from the shared preferences.
   */
  private void restoreShareStates() {
    try {

      // Each slot's state is read from "shareOn" plus the service name and defaults to off.
      // setShareOn writes the value back and marks the button selected. Because this also runs
      // from onCreateView, the logged message names onResume even when called from there.
      SharedPreferences prefs = Norratia.getSharedPreferences();
      for (int i = 0; i < shareAccounts.length; ++i) {
        if (shareAccounts[i] != null) {
          setShareOn(i, prefs.getBoolean("shareOn" + shareAccounts[i].getName(), false));
        }
      }
    } catch (Throwable t) {

      Norratia.Logger.error("Something went wrong in onResume()!");
      t.printStackTrace();
    }
  }

  /**
   * Inner class: it reads shareAccounts and voiceOverlayToggle from the enclosing fragment
   * directly, and the description and buttons through the fragment field.
   */
  final class ShareClickListener implements View.OnClickListener {
    private ShareFragment fragment;
    private Video shareVideo;

    ShareClickListener(ShareFragment fragment, Video video) {
      this.fragment = fragment;
      this.shareVideo = video;
    }

    @Override
    public void onClick(View v) {
      // When offline, only the NoInternetDialog is shown, and nothing is disabled or sent.
      if (FileStorage.isNetworkConnected()) {
        // Locks the description, the share button and every slot while the upload runs.
        // uploaderDone unlocks them.
        fragment.descriptionEdit.setFocusable(false);
        fragment.descriptionEdit.setFocusableInTouchMode(false);
        fragment.descriptionEdit.setEnabled(false);
        fragment.shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaUploading"));
        fragment.shareButton.setEnabled(false);
        for (int i = 0; i < fragment.shareLayouts.length; ++i) {
          fragment.shareLayouts[i].setEnabled(false);
        }
        // Editable.toString never returns null, so an empty description is mapped to null here
        // and the null checks below choose the defaults; the user title keeps the typed text.
        String typedTitle = fragment.descriptionEdit.getEditableText().toString();
        String title = typedTitle.isEmpty() ? null : typedTitle;
        UploadBuilder intentBuilder = new UploadBuilder();
        SharedPreferences prefs = Norratia.getSharedPreferences();
        // Builds one ShareModel for each slot that is switched on in preferences. When the
        // description is empty the title falls back to that service's default: with nothing typed
        // and the Twitter slot on, the title is the default tweet.
        for (int i = 0; i < shareAccounts.length; ++i) {
          if (shareAccounts[i] != null && prefs.getBoolean("shareOn" + shareAccounts[i].getName(), false)) {
            ShareModel shareModel = new ShareModel();
            if (shareAccounts[i] instanceof EmailShare) {
              shareModel.source = ShareModel.Source.EMAIL;
              shareModel.title = (title != null) ? title : NorratiaSettings.getDefaultEmailSubject();
              shareModel.description = NorratiaSettings.getDefaultEmailBody();
            } else if (shareAccounts[i] instanceof FacebookShare) {
              shareModel.source = ShareModel.Source.FACEBOOK;
              shareModel.title = (title != null) ? title : NorratiaSettings.getDefaultVideoTitle();
              shareModel.description = NorratiaSettings.getDefaultFacebookDescription();
              OAuthToken token = FacebookShare.getStoredToken();
              if (token != null) {
                shareModel.access_token = token.getToken();
              }
            } else if (shareAccounts[i] instanceof LineShare) {
              shareModel.source = ShareModel.Source.LINE;
              shareModel.title = (title != null) ? title : NorratiaSettings.getDefaultVideoTitle();
            } else if (shareAccounts[i] instanceof NicoNicoShare) {
              // NicoNico puts a space after the bracketed app name and YouTube does not. With app
              // name Demo and title Run, they give "[Demo] Run" and "[Demo]Run".
              shareModel.source = ShareModel.Source.NICO_NICO;
              shareModel.title = "[" + NorratiaSettings.getApplicationName() + "] " +
                  ((title != null) ? title : NorratiaSettings.getDefaultVideoTitle());
              shareModel.description = NorratiaSettings.getDefaultNiconicoDescription();
              OAuthToken token = NicoNicoShare.getStoredToken();
              if (token != null) {
                shareModel.access_token = token.getToken();
                shareModel.refresh_token = token.getRefreshToken();
              }
            } else if (shareAccounts[i] instanceof TwitterService) {
              shareModel.source = ShareModel.Source.TWITTER;
              shareModel.title = (title != null) ? title : NorratiaSettings.getDefaultTweet();
              shareModel.description = NorratiaSettings.getDefaultTwitterDescription();
            } else if (shareAccounts[i] instanceof YouTubeService) {
              shareModel.source = ShareModel.Source.YOUTUBE;
              shareModel.title = "[" + NorratiaSettings.getApplicationName() + "]" +
                  ((title != null) ? title : NorratiaSettings.getDefaultVideoTitle());
              shareModel.description = NorratiaSettings.getDefaultYoutubeDescription();
              OAuthToken token = YouTubeService.getStoredToken();
              if (token != null) {
                shareModel.access_token = token.getToken();
                shareModel.refresh_token = token.getRefreshToken();
              }
            }
            // A service matching none of the branches leaves source null and is not added.
            if (shareModel.source != null) {
              intentBuilder.addShare(shareModel);
            }
          }
        }
        // The user title is the raw typed text, which may be empty, unlike the null-mapped title
        // used above.
        intentBuilder.setUserTitle(typedTitle);
        intentBuilder.setVideoDirectory(shareVideo.directoryPath);
        intentBuilder.setLocalId(shareVideo.id);
        // Voice is sent only if the video has a track, voice recording is on in settings and the
        // toggle is checked. VideoClickListener uses the same test for playback.
        intentBuilder.setVoiceEnabled(
            shareVideo.hasVoiceTrack() && NorratiaSettings.getVoiceRecordingOn() && voiceOverlayToggle.isChecked());
        try {
          // Device details go into shareVideo's metadata before setMetadata reads that list. A
          // JSONException skips the remaining entries, but the upload still starts.
          shareVideo.addMetadata(1000, "NorratiaInfoFingerprint", Build.FINGERPRINT);
          shareVideo.addMetadata(1000, "NorratiaInfoDevice", Build.DEVICE);
          shareVideo.addMetadata(1000, "NorratiaInfoBoard", Build.BOARD);
          shareVideo.addMetadata(1000, "NorratiaInfoID", Build.ID);
          shareVideo.addMetadata(1000, "NorratiaInfoVersion", "" + Build.VERSION.SDK_INT);
        } catch (JSONException e) {
          Norratia.Logger.warn("Unable to attach Norratia metadata to video!");
          e.printStackTrace();
        }
        intentBuilder.setMetadata(shareVideo.metadata);
        intentBuilder.setServerId(shareVideo.serverId);
        intentBuilder.setFilePath(shareVideo.getThumbnailPath());
        intentBuilder.setVoicePath(shareVideo.getVoiceTrackPath());
        // A video that was already uploaded and has a server id is sent as a reshare, with no
        // overlay. Otherwise the loading overlay stays up until videoUploadStarted or uploaderDone
        // hides it.
        if (shareVideo.uploaded && shareVideo.serverId != null) {
          intentBuilder.markReshare(true);
        } else {
          TabBuilder.showLoadingOverlay((ViewGroup) getHostActivity().findViewById(NorratiaUtils.getResourceId("id", "mainlayout")));
        }
        // The listener is added before the service starts, so no upload callback arrives before
        // registration. uploaderDone removes it.
        UploadTask.addListener(ShareFragment.this);
        Intent intent = intentBuilder.buildUploadIntent();
        fragment.getHostActivity().startService(intent);
      } else {
        new NoInternetDialog().show(ShareFragment.this.getHostActivity().getFragmentManager(), null);
      }
    }
  }

  final class VideoClickListener implements View.OnClickListener {
    private Activity activity;
    private ShareFragment fragment;

    /**
     * The listener always plays the enclosing fragment's video, as read at click time.
     */
    VideoClickListener(Activity activity) {
      this.fragment = ShareFragment.this;
      this.activity = activity;
    }

    @Override
    public void onClick(View v) {
      Intent intent = new Intent(activity, ReplayActivity.class);
      ReplayVideoPlayerIntentModel model = new ReplayVideoPlayerIntentModel();
      model.video_uri = fragment.video.getVideoUri();
      if (fragment.video.hasVoiceTrack() && NorratiaSettings.getVoiceRecordingOn() && fragment.voiceOverlayToggle.isChecked()) {
        model.voice_uri = fragment.video.getVoiceUri();
      }
      // The model travels as JSON in the "serialized" extra, and the activity starts with request
      // code 0.
      intent.putExtra("serialized", new Gson().toJson(model));
      activity.startActivityForResult(intent, 0);
    }
  }

  /**
   * Stores whether a share option is on and updates its button on the UI thread.
   *
   * @param shareOption
   *          the id (0-3 inclusive) of the shareOption
   * @param selected
   *          whether the share option is selected
   */
  private void setShareOn(final int shareOption, final boolean selected) {
    // runOnUiThread runs the Runnable at once on the UI thread and posts it from any other thread.
    // Off the UI thread, the preference and the button change after this method returns.
    getHostActivity().runOnUiThread(new Runnable() {
      public void run() {
        if (shareAccounts[shareOption] == null) {
          return;
        }
        SharedPreferences prefs = Norratia.getSharedPreferences();
        prefs.edit().putBoolean("shareOn" + shareAccounts[shareOption].getName(), selected).apply();

        // UI stuff
        shareLayouts[shareOption].setSelected(selected);
      }
    });
  }

  /**
   * Flips whether a share option is on.
   *
   * @return true if the option has been switched on
   */
  static boolean toggleShareOn(ShareFragment fragment, int shareOption) {
    // Reads the current state before flipping it, so the result reports the new state. Off to on
    // returns true, on to off returns false, and an empty slot returns false and changes nothing.
    if (fragment.shareAccounts[shareOption] != null) {
      SharedPreferences prefs = Norratia.getSharedPreferences();
      boolean shareOn = prefs.getBoolean("shareOn" + fragment.shareAccounts[shareOption].getName(), false);
      fragment.setShareOn(shareOption, !shareOn);
      if (!shareOn) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clearing the click listener first lets a later run from onChanged drop the enable action once
   * it is no longer offered.
   */
  private void updateVoiceOverlay() {
    voiceOverlayStatus.setOnClickListener(null);
    voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlay"));
    // There are three cases. Developer voice overlay off hides the divider, status and toggle. On
    // with a track, the toggle mirrors the player setting. On without a track, the toggle is
    // hidden and the status either offers enabling or reports that it is enabled.
    if (voiceOverlayDevEnabled) {
      if (voiceTrackExists) {
        voiceOverlayToggle.setChecked(voiceOverlayPlayerEnabled);
      } else {
        if (!voiceOverlayPlayerEnabled) {
          voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlay"));
          voiceOverlayStatus.setOnClickListener(new VoiceOverlayEnableClickListener(this));
          voiceOverlayStatus.setOnTouchListener(new TouchHighlightListener());
        } else {
          voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledExclamation"));
        }
        voiceOverlayToggle.setVisibility(View.GONE);
      }
    } else {
      rootView.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlayDivider")).setVisibility(View.GONE);
      rootView.findViewById(NorratiaUtils.getResourceId("id", "voiceOverlayStatus")).setVisibility(View.GONE);
      voiceOverlayToggle.setVisibility(View.GONE);
    }
  }

  @Override
  public void onChanged() {
    // Only the player setting is re-read. voiceOverlayDevEnabled and voiceTrackExists keep their
    // values from onCreateView.
    voiceOverlayPlayerEnabled = NorratiaSettings.getVoiceRecordingOn();
    updateVoiceOverlay();
  }

  /**
   * INVISIBLE keeps the thumbnail's and description's layout space, while GONE on the overlay and
   * progress bar removes theirs.
   */
  void showNoVideo() {
    thumbnailButton.setVisibility(View.INVISIBLE);
    thumbnailPlayOverlay.setVisibility(View.GONE);
    descriptionEdit.setVisibility(View.INVISIBLE);
    shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaNoVideoAvailable"));
    shareButton.setEnabled(false);
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Synchronized on the fragment and called on the UI thread from onCreateView and
   * localVideoReady. It sets video, which clicks and callbacks read later, and loads the thumbnail
   * on a new thread.
   */
  synchronized void showVideo(final Video video) {
    this.video = video;
    new Thread(new ThumbnailLoader(this, video)).start();
    thumbnailButton.setOnClickListener(new VideoClickListener(getHostActivity()));
    thumbnailButton.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      public boolean onTouch(View v, MotionEvent event) {
        // A touch outside the view's bounds restores full alpha. Inside, a press dims the image to
        // 128 of 255 and release or cancel restores it. Returning false leaves click handling to
        // the click listener.
        float x = event.getX();
        float y = event.getY();
        if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
          thumbnailButton.setImageAlpha(255);
          return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          thumbnailButton.setImageAlpha(128);
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          thumbnailButton.setImageAlpha(255);
          break;
        }
        return false;
      }
    });
    shareButton.setOnClickListener(new ShareClickListener(this, video));
    shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaShare"));
    shareButton.setEnabled(true);
    thumbnailButton.setVisibility(View.VISIBLE);
    thumbnailPlayOverlay.setVisibility(View.VISIBLE);
    shareButton.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void videoUploadStarted(String localId) {
    // Hides the overlay that ShareClickListener showed for a first upload. Callbacks for other
    // local ids are ignored.
    if (video.id != null && video.id.equals(localId)) {
      getHostActivity().runOnUiThread(new Runnable() {
        public void run() {
          try {
            TabBuilder.hideLoadingOverlay((ViewGroup) getHostActivity().findViewById(NorratiaUtils.getResourceId("id", "mainlayout")));
          } catch (Throwable t) {
            Norratia.Logger.error("Something went wrong when starting uploading!");
          }
        }
      });
    }
  }

  /**
   * The remaining upload callbacks need no action here.
   */
  @Override
  public void videoUploadFinished(String localId) {

  }

  @Override
  public void voiceUploadStarted(String localId) {

  }

  @Override
  public void voiceUploadFinished(String localId) {

  }

  @Override
  public void uploadProgressed(String localId, float uploadProgress) {

  }

  @Override
  public void uploaderDone(String localId, final boolean success) {
    // Storing success in video.uploaded makes the next Share click a reshare once a server id is
    // known. The button reads Share on success and Retry on failure.
    if (video.id != null && video.id.equals(localId)) {
      video.uploaded = success;
      getHostActivity().runOnUiThread(new Runnable() {
        public void run() {
          try {
            final ViewGroup mainLayout = (ViewGroup) getHostActivity().findViewById(NorratiaUtils.getResourceId("id", "mainlayout"));
            TabBuilder.hideLoadingOverlay(mainLayout);
            shareButton.setEnabled(true);
            descriptionEdit.setEnabled(true);
            descriptionEdit.setFocusable(true);
            descriptionEdit.setFocusableInTouchMode(true);
            for (int i = 0; i < shareLayouts.length; ++i) {
              shareLayouts[i].setEnabled(true);
            }
            // Unregisters on the UI thread after the upload ends. onDestroy removes the listener
            // again in case the fragment goes away first.
            UploadTask.removeListener(ShareFragment.this);
            if (success) {
              shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaShare"));
            } else {
              shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaRetry"));
            }
          } catch (Throwable t) {
            Norratia.Logger.error("Something went wrong when finishing uploading!");
          }
        }
      });
    }
  }

  @Override
  public void uploadStarted(String localId, int sharedDestinationsSize) {

  }

  @Override
  public void uploadFinished(String localId) {

  }

  @Override
  public void localVideoReady(final Video video) {
    // Shows whichever video is reported ready, with no local id check.
    getHostActivity().runOnUiThread(new Runnable() {
      public void run() {
        showVideo(video);
      }
    });
  }

  @Override
  public void localVideoFailed(Video video) {
    getHostActivity().runOnUiThread(new Runnable() {
      public void run() {
        showNoVideo();
      }
    });
  }

  @Override
  public void receivedVideoId(String localId, String serverId) {
    // The server id is used by getUrl and by the reshare check in ShareClickListener.
    if (video.id != null && video.id.equals(localId)) {
      video.serverId = serverId;
    }
  }

  @Override
  public void shareTo(List<ShareModel> shareDestinations, String localId, String message) {
    if (video.id != null && video.id.equals(localId)) {
      // Destinations are keyed by source, so a later duplicate replaces an earlier one. Example:
      // with EMAIL, LINE and TWITTER requested and all configured, EMAIL and TWITTER are shared
      // now and LINE is saved for onShareResult. lineAndEmail is reset on each matching call.
      HashMap<Source, ShareModel> shares = new HashMap<Source, ShareModel>();
      for (ShareModel shareModel : shareDestinations) {
        shares.put(shareModel.source, shareModel);
      }
      lineAndEmail = false;
      if (shares.containsKey(Source.LINE) && shares.containsKey(Source.EMAIL)) {
        if (shareOptionsBySource.containsKey(Source.LINE) && shareOptionsBySource.containsKey(Source.EMAIL)) {
          lineAndEmail = true;
          pendingShareId = localId;
          pendingShareMessage = message;
          pendingLineModel = shares.get(Source.LINE);
        }
      }
      for (Source shareSource : shares.keySet()) {
        if (!lineAndEmail || shareSource != Source.LINE) {
          if (shareOptionsBySource.containsKey(shareSource)) {
            shareOptionsBySource.get(shareSource).share(this, message, shares.get(shareSource));
          }
        }
      }
    }
  }

  /**
   * Web page of the current video on the sharing site, shown once a share flow finishes.
   */
  String getUrl() {
    // Appends the current video's server id to a fixed base address.
    return "https://www.videoshare.example/v/" + video.serverId;
  }

  @Override
  public void onShareResult(int resultCode) {

    // Only this result code acts, and any other is ignored. A deferred LINE share is sent only if
    // its id matches the shown video, and then the pending fields are cleared. The URL page opens
    // whether or not a LINE share was pending.
    if (resultCode == 12345) {
      // the LINE share held back in shareTo is sent now
      if (lineAndEmail && video.id != null && video.id.equals(pendingShareId)) {
        shareOptionsBySource.get(Source.LINE).share(this, pendingShareMessage, pendingLineModel);
        lineAndEmail = false;
        pendingShareId = null;
        pendingShareMessage = null;
        pendingLineModel = null;
      }
      TabBuilder.openUrlFragment((NorratiaActivity) getHostActivity(), getUrl());
    }
  }

  @Override
  public void onAuthChange(final String username, final boolean authenticated) {

    // Only sign-outs change state: the first slot whose service name equals the username is
    // switched off, and signing in leaves every slot as it is.
    getHostActivity().runOnUiThread(new Runnable() {
      public void run() {
        try {

          if (!authenticated) {
            int shareOption = -1;
            for (int i = 0; i < shareAccounts.length; ++i) {
              if (shareAccounts[i] != null && shareAccounts[i].getName().equals(username)) {
                shareOption = i;
                break;
              }
            }
            if (shareOption < 0) {
              return;
            }
            setShareOn(shareOption, false);
          }

        } catch (Throwable t) {
          Norratia.Logger.error("Something went wrong during an authentication change!");
        }
      }
    });
  }

  @Override
  public void onUsernameUpdate(String newUsername) {

  }
}
