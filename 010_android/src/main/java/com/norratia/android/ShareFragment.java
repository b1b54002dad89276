/*
 * Shows the recorded video, lets the user pick up to four share targets, type a description and
 * choose a voice overlay, then starts an upload service with those choices. Each target's on/off
 * state lives in shared preferences under "shareOn" plus the target key, and the option views only
 * mirror it. onCreateView wires all views and picks one of three screens from the video's state.
 * Upload callbacks act only when their id matches the id of the video given to onVideoReady, and
 * they post view changes to the UI thread. Registration with ShareRegistry spans onResume to
 * onPause, while the auth and upload listeners span onCreateView to onDestroyView.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import common.ui.base.fragment.BaseFragment;
import common.ui.base.view.ViewUtils;
import com.norratia.android.core.VideoInfo;
import com.norratia.android.core.VideoRecorder;
import com.norratia.android.share.FirstShareTarget;
import com.norratia.android.share.FourthShareTarget;
import com.norratia.android.share.SecondShareTarget;
import com.norratia.android.share.ShareTarget;
import com.norratia.android.share.ThirdShareTarget;

public final class ShareFragment extends BaseFragment
        implements AuthListener, ShareRegistry.Listener {
    /**
     * Counts how far onCreateView got, so the warning logged on failure names the stage; it is
     * reset to 0 at the start of every call.
     */
    private int progressStep = 0;
    /**
     * Kept from onAttach because setShareOn and the transition code need the host activity for
     * runOnUiThread and findViewById.
     */
    private Activity hostActivity;

    private View rootView;

    ImageButton thumbnailButton;
    private ImageView thumbnailPlayOverlay;
    Button shareButton;
    EditText descriptionField;
    private ProgressBar videoProgressBar;
    TextView voiceOverlayStatus;
    ToggleButton voiceOverlayToggle;

    /**
     * The three four-slot arrays run in parallel: slot i of each belongs to the same target, and
     * the layout with id share_row_col fills slot row*2+col.
     */
    LinearLayout[] shareOptionLayouts = new LinearLayout[4];
    private TextView[] shareOptionTexts = new TextView[4];

    ShareTarget[] shareTargets = new ShareTarget[4];

    /**
     * Set only by onVideoReady; the replay intent and the upload callbacks read this field, while
     * currentVideo drives the initial screen.
     */
    VideoInfo video;

    VideoInfo currentVideo;
    /**
     * One instance per view: it is added to VideoRecorder and passed to ShareStatusNotifier here,
     * then removed from both in onDestroyView.
     */
    UploadStatusListener uploadListener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any exception during setup is logged with progressStep and makes this method return a
        // null view instead of crashing.
        try {
            progressStep = 0;
            progressStep++;
            // Must be read before updateVoiceOverlay runs below, because that method checks
            // whether this video has a voice overlay.
            currentVideo = Norratia.getRecordedVideo();
            progressStep++;
            rootView = inflater.inflate(Norratia.getResourceIdByName("layout",
                    "z_norratia_fragment_share"), container, false);


            // Link thumbnail view
            thumbnailButton = (ImageButton) rootView.findViewById(Norratia.getResourceIdByName("id", "thumbnailButton"));
            thumbnailPlayOverlay = (ImageView) rootView.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));

            shareButton = (Button) rootView.findViewById(Norratia.getResourceIdByName("id", "share"));

            descriptionField = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "description"));
            // Hides the soft keyboard once the field loses focus, which includes the focus cleared
            // by the touch interceptor below.
            descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager)
                                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });

            voiceOverlayStatus = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayStatus"));

            voiceOverlayToggle = (ToggleButton) rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayToggle"));
            // Runs before the change listener is attached, so the setChecked call inside it cannot
            // open the enable dialog on this first call.
            updateVoiceOverlay();
            voiceOverlayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // This dialog informs the user and returns, so the enable prompt
                            // cannot follow it.
                            if (!Norratia.voiceOverlayEnabled()) {
                                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                b.setTitle(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabled"));
                                b.setMessage(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabledDevice"));
                                b.setNeutralButton(Norratia.getResourceIdByName("string", "norratiaOk"), null);

                                b.create().show();
                                return;
                            }

                            // Goes on only when the toggle is turned on and the user has not
                            // enabled the overlay yet; turning it off, or turning it on with the
                            // preference already true, just returns.
                            if (!isChecked || Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)) {
                                return;
                            }

                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlayQuestion"));
                            b.setMessage(Norratia.getResourceIdByName("string", "norratiaYouCanEnableVoiceOverlay"));
                            // "Not now" unchecks the toggle, which fires this listener again with
                            // isChecked false, and that call returns at the check above.
                            b.setNegativeButton(Norratia.getResourceIdByName("string", "norratiaNotNow"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            voiceOverlayToggle.setChecked(false);
                                        }
                                    });
                            b.setPositiveButton(Norratia.getResourceIdByName("string", "norratiaEnable"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // commit writes synchronously, so the value is stored
                                            // before ShareRegistry.refresh is called.
                                            Norratia.getSharedPreferences().edit()
                                                    .putBoolean("voice_overlay_enabled", true)
                                                    .commit();
                                            ShareRegistry.refresh();
                                        }
                                    });
                            b.create().show();
                        }
                    });

            FrameLayout touchInterceptor = (FrameLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "touchInterceptor"));

            // Clear focus from EditText when out-of-bounds area is touched
            touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (descriptionField.isFocused()) {
                            Rect outRect = new Rect();
                            descriptionField.getGlobalVisibleRect(outRect);
                            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                                descriptionField.clearFocus();
                            }
                        }
                    }
                    return false;
                }
            });


            // This order fixes each target's slot; slot 0 is the first target and slot 3 the last.
            shareTargets[0] = new FirstShareTarget();
            shareTargets[1] = new SecondShareTarget();
            shareTargets[2] = new ThirdShareTarget();
            shareTargets[3] = new FourthShareTarget();

            // For i=1, j=0 the ids are share_1_0 and share_1_0_text and the slot is 2, the third
            // target. Labels are upper-cased with Locale.ENGLISH, so the result does not depend on
            // the device locale.
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 2; ++j) {
                    shareOptionLayouts[i * 2 + j] = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "share_" + i + "_" + j));
                    shareOptionTexts[i * 2 + j] = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "share_" + i + "_" + j + "_text"));
                    shareOptionTexts[i * 2 + j].setText(shareTargets[i * 2 + j].getLabel().toUpperCase(Locale.ENGLISH));
                }
            }

            videoProgressBar = (ProgressBar) rootView.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar"));

            // Needs shareTargets already filled, since each preference key comes from a target's
            // getKey.
            restoreShareStates();
            for (int i = 0; i < 4; ++i) {
                final int index = i;
                // A click on the UI thread makes setShareOn run at once, so the stored value is
                // already flipped when it is read again below. Example: stored false and the user
                // is logged out, so setShareOn turns it true, the login dialog opens, the re-read
                // gives true, and the second setShareOn turns it back to false.
                shareOptionLayouts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean shareOn = Norratia.getSharedPreferences()
                                .getBoolean("shareOn" + shareTargets[index].getKey(), false);
                        setShareOn(index, !shareOn);

                        if (!shareOn
                                && !ViewUtils.isLoggedIn(getActivity())) {
                            LoginRequiredDialog authDialog = new LoginRequiredDialog();
                            authDialog.show(getActivity().getFragmentManager(), null);

                            boolean currentlyOn = Norratia.getSharedPreferences()
                                    .getBoolean("shareOn" + shareTargets[index].getKey(),
                                            false);
                            setShareOn(index, !currentlyOn);

                            return;
                        }

                        // The target's share step runs only when switching on while logged in;
                        // switching off only updates the stored flag and the view.
                        if (!shareOn) {
                            shareTargets[index].share(getActivity());
                        }
                    }
                });
            }

            View fragmentView = rootView;
            progressStep++;
            // Auth changes call onAuthChanged, which rebuilds the voice overlay row.
            Norratia.getAuthCenter().addAuthListener(this);
            progressStep++;

            uploadListener = new UploadStatusListener(this);
            VideoRecorder.addListener(uploadListener);
            progressStep++;
            // No video hides the preview. A video that is not ready shows the thumbnail with a
            // spinner and a disabled button. A ready video gets the full setup in onVideoReady.
            if (currentVideo == null) {
                showNoVideoState();
            } else if (!currentVideo.ready) {
                thumbnailButton.setVisibility(View.VISIBLE);
                thumbnailPlayOverlay.setVisibility(View.GONE);
                videoProgressBar.setVisibility(View.VISIBLE);

                shareButton.setBackgroundColor(Norratia.getColorByName("norratiaButtonInactive"));
                shareButton.setText(Norratia.getResourceIdByName("string", "norratiaWorking"));
                shareButton.setEnabled(false);
            } else {
                onVideoReady(currentVideo);
            }
            progressStep++;
            return fragmentView;
        } catch (Exception e) {
            Norratia.Logger.warn("ShareFragment", "There was an error in onCreateView, progress = " + progressStep);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rereads the stored flags on every resume, so the option views match values that changed
        // while the fragment was paused.
        restoreShareStates();
        // Registered only while resumed, paired with unregister in onPause, so onShareAuthChanged
        // is called only between the two.
        ShareRegistry.register(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        ShareRegistry.unregister(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Undoes the three registrations made in onCreateView.
        VideoRecorder.removeListener(uploadListener);
        ShareStatusNotifier.hide(uploadListener);
        Norratia.getAuthCenter().removeAuthListener(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }


    /**
     * Syncs every option view with its stored flag. It is called from both onCreateView and
     * onResume, and any Throwable is logged rather than thrown, with a message that names onResume
     * either way.
     */
    private void restoreShareStates() {
        try {
            SharedPreferences prefs = Norratia.getSharedPreferences();
            for (int i = 0; i < 4; ++i) {
                setShareOn(i, prefs.getBoolean("shareOn" + shareTargets[i].getKey(), false));
            }
        } catch (Throwable t) {
            Norratia.Logger.error("Something went wrong in onResume()!");
            t.printStackTrace();
        }
    }

    /**
     * Persists the flag and updates the view's selected state. runOnUiThread runs the block at
     * once when called on the UI thread and posts it otherwise. apply updates the in-memory
     * preferences at once and writes to disk later, so a getBoolean right after sees the new
     * value.
     */
    private void setShareOn(final int index, final boolean on) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = Norratia.getSharedPreferences();
                prefs.edit().putBoolean("shareOn" + shareTargets[index].getKey(), on).apply();
                shareOptionLayouts[index].setSelected(on);
            }
        });
    }

    /**
     * Three outcomes. If the SDK disables the feature, the divider, status and toggle are all
     * hidden. If the video has an overlay, the toggle is set from the user preference and stays
     * visible. Otherwise the toggle is hidden, and the status either offers a tap-to-enable dialog
     * or shows the enabled text.
     */
    private void updateVoiceOverlay() {
        boolean sdkEnabled = Norratia.voiceOverlayEnabled();
        boolean userEnabled = Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false);
        boolean vovEnabled = currentVideo != null && currentVideo.hasVoiceOverlay();

        // Clears any click listener from an earlier call, because this method runs again on every
        // auth change.
        voiceOverlayStatus.setOnClickListener(null);
        voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlay"));

        if (sdkEnabled) {
            if (vovEnabled) {
                // When the change listener is already attached, this setChecked fires it just as a
                // user tap would.
                voiceOverlayToggle.setChecked(userEnabled);
                return;
            } else if (!userEnabled) {
                voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlay"));
                voiceOverlayStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setTitle(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlayQuestion"));
                        b.setMessage(Norratia.getResourceIdByName("string", "norratiaYouCanEnableVoiceOverlay"));
                        b.setNegativeButton(Norratia.getResourceIdByName("string", "norratiaNotNow"), null);
                        b.setPositiveButton(Norratia.getResourceIdByName("string", "norratiaEnable"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Norratia.getSharedPreferences().edit()
                                                .putBoolean("voice_overlay_enabled", true)
                                                .commit();
                                        ShareRegistry.refresh();

                                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                        b.setTitle(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledExclamation"));
                                        b.setMessage(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledFuture"));
                                        b.setPositiveButton(Norratia.getResourceIdByName("string", "norratiaOk"), null);
                                        b.create().show();

                                        voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledExclamation"));
                                    }
                                });
                        b.create().show();
                    }
                });
            } else {
                voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledExclamation"));
            }

            // Reached only when the video has no voice overlay, so there is nothing to toggle.
            voiceOverlayToggle.setVisibility(View.GONE);
        } else {
            View divider = rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayDivider"));
            divider.setVisibility(View.GONE);

            voiceOverlayStatus.setVisibility(View.GONE);
            voiceOverlayToggle.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onAuthChanged() {
        updateVoiceOverlay();
    }

    /**
     * INVISIBLE keeps the space of the thumbnail and description in the layout, while the play
     * overlay and spinner are removed with GONE.
     */
    final void showNoVideoState() {
        thumbnailButton.setVisibility(View.INVISIBLE);
        thumbnailPlayOverlay.setVisibility(View.GONE);
        descriptionField.setVisibility(View.INVISIBLE);
        shareButton.setBackgroundColor(Norratia.getColorByName("norratiaButtonInactive"));
        shareButton.setText(Norratia.getResourceIdByName("string", "norratiaNoVideoAvailable"));
        shareButton.setEnabled(false);
        videoProgressBar.setVisibility(View.GONE);
    }

    /**
     * Stores the video that the upload callbacks and replay compare against, then loads the
     * thumbnail on a new thread so that work does not run on the calling thread. The button and
     * listener setup that follows must run on the UI thread.
     */
    final synchronized void onVideoReady(final VideoInfo video) {
        this.video = video;
        new Thread(new ThumbnailLoader(this, video)).start();

        thumbnailButton.setOnClickListener(new ReplayClickListener(hostActivity));
        shareButton.setOnClickListener(new ShareClickListener(this, video));
        shareButton.setOnTouchListener(new TouchHighlightListener());

        shareButton.setBackgroundColor(Norratia.getColorByName("norratiaButtonActive"));
        shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
        shareButton.setEnabled(true);
        thumbnailButton.setVisibility(View.VISIBLE);
        thumbnailPlayOverlay.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.GONE);
    }


    /**
     * Opens the replay screen for the current video, with its URL made from the video's baseUrl
     * followed by "/video.mp4".
     */
    final class ReplayClickListener implements View.OnClickListener {
        private Activity activity;

        ReplayClickListener(Activity a) {
            activity = a;
        }

        @Override
        public final void onClick(View view) {
            JSONObject data = new JSONObject();
            try {
                data.put("Video Length", (int) video.durationSeconds);
            } catch (JSONException e) {
            }
            Intent intent = new Intent(activity, ReplayActivity.class);
            intent.putExtra("video_url", video.baseUrl + "/video.mp4");
            // These three conditions are the same ones ShareClickListener uses for
            // setVoiceOverlay, so the replay and the upload agree on whether the overlay is
            // included.
            if (video.hasVoiceOverlay()
                    && Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)
                    && voiceOverlayToggle.isChecked()) {
                intent.putExtra("voice_path", video.getVoicePath());
            }
            intent.putExtra("title", (String) null);
            intent.putExtra("video_id", video.remoteId);
            // Request code 0; the email chooser in setVideoId uses 1.
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Darkens the touched view with a gray filter at alpha 128 of 255, about half opacity, on
     * ACTION_DOWN and clears it on ACTION_UP or ACTION_CANCEL. Returning false keeps the click
     * listener working.
     */
    final class TouchHighlightListener implements View.OnTouchListener {
        public final boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    view.getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }
            return false;
        }
    }


    /**
     * A logged-out user gets only the login dialog. Otherwise the description, share button and
     * options are locked, and an upload intent is built from the stored choices and the video's
     * fields before the upload service is started.
     */
    final class ShareClickListener implements View.OnClickListener {
        private VideoInfo videoInfo;
        private ShareFragment fragment;

        ShareClickListener(ShareFragment fragment, VideoInfo videoInfo) {
            this.fragment = fragment;
            this.videoInfo = videoInfo;
        }

        @Override
        public final void onClick(View view) {
            if (!ViewUtils.isLoggedIn(getActivity())) {
                LoginRequiredDialog authDialog = new LoginRequiredDialog();
                authDialog.show(getActivity().getFragmentManager(), null);
                return;
            }

            fragment.descriptionField.setFocusable(false);
            fragment.descriptionField.setFocusableInTouchMode(false);
            fragment.descriptionField.setEnabled(false);

            fragment.shareButton.setBackgroundColor(Norratia.getColorByName("norratiaButtonInactive"));
            fragment.shareButton.setText(Norratia.getResourceIdByName("string", "norratiaUploading"));
            fragment.shareButton.setEnabled(false);
            // The options are enabled again only by a successful onUploadFinished; after a failure
            // they stay disabled.
            for (int i = 0; i < 4; ++i) {
                fragment.shareOptionLayouts[i].setEnabled(false);
            }

            UploadIntentBuilder intentBuilder = new UploadIntentBuilder();
            SharedPreferences prefs = Norratia.getSharedPreferences();
            // Keys go in slot order in lower case; for example, with only slots 0 and 2 on, the
            // first and third targets' keys are added in that order.
            for (int i = 0; i < 4; ++i) {
                if (prefs.getBoolean("shareOn" + shareTargets[i].getKey(), false)) {
                    intentBuilder.addShareTarget(shareTargets[i].getKey().toLowerCase(Locale.ENGLISH));
                }
            }
            String description = fragment.descriptionField.getEditableText().toString();
            // An empty description is left out of the intent entirely.
            if (description.length() > 0)
                intentBuilder.setDescription(description);

            intentBuilder.setDuration(videoInfo.durationSeconds);
            intentBuilder.setBaseUrl(videoInfo.baseUrl);
            intentBuilder.setVideoId(videoInfo.id);
            intentBuilder.setVoiceOverlay(videoInfo.hasVoiceOverlay()
                    && Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)
                    && voiceOverlayToggle.isChecked());
            // Adds five device fields from android.os.Build, each with first argument 1000; a
            // JSONException is only logged and the upload still goes ahead.
            try {
                videoInfo.addMetadata(1000,
                        "NorratiaInfoFingerprint", android.os.Build.FINGERPRINT);
                videoInfo.addMetadata(1000,
                        "NorratiaInfoDevice", android.os.Build.DEVICE);
                videoInfo.addMetadata(1000,
                        "NorratiaInfoBoard", android.os.Build.BOARD);
                videoInfo.addMetadata(1000,
                        "NorratiaInfoID", android.os.Build.ID);
                videoInfo.addMetadata(1000,
                        "NorratiaInfoVersion", "" + android.os.Build.VERSION.SDK_INT);
            } catch (org.json.JSONException e) {
                Norratia.Logger.warn("Unable to attach Norratia metadata to video!");
                e.printStackTrace();
            }
            intentBuilder.setFilePath(videoInfo.filePath);

            // Reuse the remote ID when the video was already uploaded
            if (videoInfo.uploaded && videoInfo.remoteId != null) {
                intentBuilder.setCachedVideoId(videoInfo.remoteId);
            } else {
                ViewUtils.beginTransition(
                        (ViewGroup) hostActivity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
            }

            ShareStatusNotifier.show(fragment.uploadListener);
            Intent videoUploadIntent = intentBuilder.build();
            fragment.getActivity().startService(videoUploadIntent);
        }
    }

    /**
     * Ignores ids of other videos. Storing success in video.uploaded lets the next share click
     * reuse remoteId. Success restores the button, description and options; failure leaves the
     * button disabled with the failure text. The view work is posted to the UI thread.
     */
    public final void onUploadFinished(String id, final boolean success) {
        if (video.id == null || !video.id.equals(id)) return;
        ShareStatusNotifier.hide(uploadListener);
        video.uploaded = success;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {try {
                if (success) {

                        ViewUtils.endTransition((ViewGroup) hostActivity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
                        shareButton.setBackgroundColor(Norratia.getColorByName("norratiaButtonActive"));
                        shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
                        shareButton.setEnabled(true);
                        descriptionField.setEnabled(true);
                        descriptionField.setFocusable(true);
                        descriptionField.setFocusableInTouchMode(true);
                        for (int i = 0; i < 4; ++i) {
                            shareOptionLayouts[i].setEnabled(true);
                        }
                    } else {
                        shareButton.setBackgroundColor(Norratia.getColorByName("norratiaButtonInactive"));
                        shareButton.setText(Norratia.getResourceIdByName("string", "norratiaUploadFailed"));
                        shareButton.setEnabled(false);

                        ViewUtils.endTransition((ViewGroup) hostActivity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
                    }
                } catch (Throwable t) {
                    Norratia.Logger.error("Something went wrong when finishing uploading!");
                }
            }
        });
    }

    /**
     * Ends the transition begun on the share click once the upload for this video has started.
     */
    public final void onUploadStarted(String id) {
        if (video.id == null || !video.id.equals(id)) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewUtils.endTransition((ViewGroup) hostActivity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
                } catch (Throwable t) {
                    Norratia.Logger.error("Something went wrong when starting uploading!");
                }
            }
        });
    }

    /**
     * Stores the remote id for this video. When it is non-null and the "shareOnEmail" flag is on,
     * opens an email chooser with the video link.
     */
    public final void setVideoId(String id, String remoteId) {
        if (video.id == null || !video.id.equals(id)) return;
        video.remoteId = remoteId;
        if (video.remoteId != null) {
            final ShareFragment fragment = this;
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = Norratia.getSharedPreferences();
                        if (!prefs.getBoolean("shareOnEmail", false)) {
                            return;
                        }
                        String emailSubject = "";
                        if (Norratia.getDefaultEmailSubject() != null) {
                            emailSubject = Norratia.getDefaultEmailSubject();
                        }
                        String emailBody = fragment.descriptionField.getEditableText().toString();
                        if (emailBody == null) {
                            emailBody = "";
                        }
                        // Body is the description, else the default body, else empty, and a
                        // non-empty body gets a blank line before the link. Example: description
                        // "Hi" gives "Hi", two newlines, then the link built from remoteId.
                        if (emailBody.equals("")
                                && Norratia.getDefaultEmailBody() != null) {
                            emailBody = Norratia.getDefaultEmailBody();
                        }
                        if (!emailBody.equals("")) {
                            emailBody += "\n\n";
                        }
                        emailBody += "https://www.clipshare.example/v/" + fragment.video.remoteId;

                        // ACTION_SENDTO with mailto: data limits the chooser to email apps, and
                        // NEW_TASK is added to the intent. The result comes back with request code
                        // 1.
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                        i.putExtra(Intent.EXTRA_TEXT, emailBody);
                        i.setData(Uri.parse("mailto:"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivityForResult(Intent.createChooser(i, "Send email..."), 1);
                    } catch (Throwable t) {
                        Norratia.Logger.error("Something went wrong when trying to send an email!");
                    }
                }
            });
        }
    }

    @Override
    public final void onShareAuthChanged(final String key, boolean hasAuth) {
        final boolean authRemoved = !hasAuth;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (!authRemoved) return;
                    int index = -1;
                    for (int i = 0; i < 4; ++i) {
                        if (shareTargets[i].getKey().equals(key)) {
                            index = i;
                            break;
                        }
                    }
                    if (index < 0) return;

                    setShareOn(index, false);
                } catch (Throwable t) {
                    Norratia.Logger.error("Something went wrong during an authentication change!");
                }
            }
        });
    }

    @Override
    public final void onAuthRemoved(String userId) {
    }
}
