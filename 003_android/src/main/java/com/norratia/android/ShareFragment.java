/*
 * Builds the screen for sharing the most recent recorded clip: a thumbnail, a description field,
 * four share-target toggles and a share button. Each toggle's on/off state lives in shared
 * preferences under "shareOn" plus the target's name, so it is re-read on every resume. The
 * fragment registers a VideoStatusForwarder with FileUtils when its view is created, and with
 * VideoUploader when the share button starts an upload. It also registers itself with the auth
 * center, and onDestroyView removes all three registrations. Clip and upload events come back
 * through the forwarder into showVideo, showNoVideo and the upload callbacks, which post their UI
 * changes to the main thread.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ui.fragment.BaseFragment;
import app.support.ui.util.NetworkUtils;
import com.norratia.android.share.EmailShare;
import com.norratia.android.share.FacebookShare;
import com.norratia.android.share.ShareTarget;
import com.norratia.android.share.TwitterShare;
import com.norratia.android.share.YouTubeAccount;
import com.norratia.android.core.ClipRecord;
import com.norratia.android.core.FileUtils;

public final class ShareFragment extends BaseFragment implements AuthListener {

	Button shareButton;
	Activity activity;
	EditText descriptionField;
	/**
	 * Index order matters: it matches the layout grid filled in onCreateView and is used by every
	 * loop over the four toggles, and getName() of each entry forms its preference key.
	 */
	ShareTarget[] shareTargets = new ShareTarget[4];
	private TextView[] shareTargetLabels = new TextView[4];
	private ProgressBar progressBar;
	/**
	 * Clip that the share and thumbnail buttons act on; only showVideo sets it, and its clipId
	 * filters the upload callbacks.
	 */
	ClipRecord selectedVideo;
	/**
	 * Clip fetched when the view is created; the forwarder compares incoming ready or failed
	 * records against it by identity.
	 */
	ClipRecord currentVideo;
	VideoStatusForwarder videoListener;
    /**
     * Progress marker for onCreateView, reported in the error log if any step throws.
     */
    private int createStep;
    /**
     * Clickable containers of the toggles; their selected state shows whether a target is on.
     */
    LinearLayout shareTargetLayouts[] = new LinearLayout[4];
	ImageButton thumbnailButton;
    private ImageView thumbnailPlayOverlay;

	public ShareFragment() {

	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
            // The marker is bumped before each stage: 1 before inflating, 2 before the auth
            // listener, 3 before getLastVideo, 4 before the forwarder, 5 before choosing the view
            // state, 6 before returning. An exception from getLastVideo therefore logs progress =
            // 3.
            createStep = 0;
            createStep +=1;
			View fragmentView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), container, false);

			thumbnailButton = (ImageButton) fragmentView.findViewById(Norratia.getResourceIdByName("id", "thumbnailButton"));
            thumbnailPlayOverlay = (ImageView) fragmentView.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));
			shareButton = (Button) fragmentView.findViewById(Norratia.getResourceIdByName("id", "share"));
			descriptionField = (EditText) fragmentView.findViewById(Norratia.getResourceIdByName("id", "description"));
			
			// Hide the keyboard if the user clicks elsewhere
			descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        public void onFocusChange(View v, boolean hasFocus) {
		            if(!hasFocus) {
		                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            }
		        }
		    });

			FrameLayout touchInterceptor = (FrameLayout)fragmentView.findViewById(Norratia.getResourceIdByName("id", "touchInterceptor"));
			// Clears the description's focus on a touch-down that falls outside the field's global
			// visible rectangle, which then triggers the keyboard hiding above.
			touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        int action = event.getAction();
			        if (action == MotionEvent.ACTION_DOWN) {
			            if (descriptionField.isFocused()) {
			                Rect outRect = new Rect();
			                descriptionField.getGlobalVisibleRect(outRect);
			                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
			                    descriptionField.clearFocus();
			                }
			            }
			        }
			        // Returning false leaves the touch unconsumed, so views underneath still
			        // receive it.
			        return false;
			    }
			});
			
			shareTargets[0] = new FacebookShare();
			shareTargets[1] = new TwitterShare();
			shareTargets[2] = new YouTubeAccount();
			shareTargets[3] = new EmailShare();


            // Fills the two-by-two grid: column c and row r map to index c*2+r and to the ids
            // share_c_r and share_c_r_text. For example, c=1, r=0 gives index 2, the
            // YouTubeAccount entry.
            for (int c = 0; c < 2 ; c++) {
                for (int r = 0; r < 2 ; r++) {
                    shareTargetLayouts[ c*2 + r] = (LinearLayout) fragmentView.findViewById(Norratia.getResourceIdByName("id", "share_" + c + "_" + r));
                    shareTargetLabels[ c*2 + r] = (TextView) fragmentView.findViewById(Norratia.getResourceIdByName("id", "share_" + c + "_"+ r + "_text"));
                    shareTargetLabels[ c*2 + r].setText(shareTargets[c*2 + r].getDisplayName().toUpperCase(Locale.ENGLISH));
                }
            }

			progressBar = (ProgressBar) fragmentView
					.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar"));

			// The targets must exist before this call, since it reads each target's name for its
			// preference key.
			restoreShareToggles();

            for (int i = 0 ; i < 4; i++) {
                final int targetIndex = i;
                shareTargetLayouts[targetIndex].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This runs on the UI thread, so runOnUiThread inside setShareEnabled runs
                        // at once and the preference is already flipped when the next lines run.
                        boolean currentlyOn = Norratia.getSharedPreferences()
                                .getBoolean("shareOn" + shareTargets[targetIndex].getName(), false);
                        setShareEnabled(targetIndex, !currentlyOn);


                        // Only switching a target on needs the network and the target's
                        // onSelected; switching it off just saves the new state.
                        if (!currentlyOn) {
                            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                                new NetworkErrorDialog().show(getActivity().getFragmentManager(), null);
                                // Re-reading the flag returns the value just written, so the next
                                // call flips it back: a toggle that went from off to on with no
                                // network ends up off again.
                                currentlyOn = Norratia.getSharedPreferences()
                                .getBoolean("shareOn" + shareTargets[targetIndex].getName(), false);
                                setShareEnabled(targetIndex, !currentlyOn);
                                return;
                            }

                            shareTargets[targetIndex].onSelected(getActivity());
                        }
				}
			});
            }

            createStep +=1;
			Norratia.getAuthCenter().addListener(ShareFragment.this);

            createStep +=1;
			// When there is no clip the share UI is disabled. When the clip exists but is not
			// ready, a spinner and a disabled button show until the forwarder reports the clip
			// ready or failed.
			currentVideo = Norratia.getLastVideo();
            createStep +=1;
			videoListener = new VideoStatusForwarder(this);
			// The forwarder is registered before the branch below, so a not-yet-ready clip later
			// reaches showVideo or showNoVideo through it.
			FileUtils.addVideoStatusListener(videoListener);
            createStep +=1;
			if (currentVideo == null) {
				showNoVideo();
			} else if (!currentVideo.ready) {
				thumbnailButton.setVisibility(View.VISIBLE);
                thumbnailPlayOverlay.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				shareButton.setBackgroundColor(Norratia
						.getColor2("norratiaButtonInactive"));
				shareButton.setText(Norratia.getResourceIdByName("string",
						"norratiaWorking"));
				shareButton.setEnabled(false);
			} else {
				showVideo(currentVideo);
			}

            createStep +=1;
			return fragmentView;
		} catch (Exception e) {
            // Any exception ends view creation with a null view, and the log carries the
            // createStep value reached.
            Norratia.Logger.errorWithTag("ShareFragment", "There was an error in onCreateView, progress = " + createStep);
		}
		return null;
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
		// Re-reads every toggle on resume, so preference changes made while the fragment was
		// paused show in the selected states.
		restoreShareToggles();

	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();

		// Undoes each registration: the forwarder with FileUtils from onCreateView, the forwarder
		// with VideoUploader from the share click, and this fragment with the auth center.
		FileUtils.removeVideoStatusListener(videoListener);
		VideoUploader.removeStatusListener(videoListener);
		Norratia.getAuthCenter().removeListener(ShareFragment.this);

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
	 * Applies each target's saved flag, defaulting to off when none has been saved.
	 */
	private void restoreShareToggles() {
		SharedPreferences prefs = Norratia.getSharedPreferences();
		for (int i = 0 ; i < 4; i++) {
			setShareEnabled(i, prefs.getBoolean("shareOn" + shareTargets[i].getName(), false));
		}	
	}

	/**
	 * Saves the flag and marks the toggle selected on the UI thread. apply() writes to disk in the
	 * background, but later reads see the new value at once.
	 */
	private void setShareEnabled(final int targetIndex, final boolean enabled) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences prefs = Norratia.getSharedPreferences();
				prefs.edit().putBoolean("shareOn" + shareTargets[targetIndex].getName(), enabled).apply();
				shareTargetLayouts[targetIndex].setSelected(enabled);
			}
		});
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hides the thumbnail and description and leaves a disabled button showing the
	 * norratiaNoVideoAvailable string. It is used when there is no clip or the forwarder reports a
	 * failure.
	 */
	final void showNoVideo() {
		thumbnailButton.setVisibility(View.INVISIBLE);
        thumbnailPlayOverlay.setVisibility(View.GONE);
		descriptionField.setVisibility(View.INVISIBLE);
		shareButton.setBackgroundColor(Norratia
				.getColor2("norratiaButtonInactive"));
		shareButton.setText(Norratia.getResourceIdByName("string",
				"norratiaNoVideoAvailable"));
		shareButton.setEnabled(false);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Makes the clip shareable: it wires the thumbnail and share listeners to it, enables the
	 * button and starts decoding the thumbnail in the background. The method is synchronized on
	 * the fragment, so two calls don't interleave their setup.
	 */
	synchronized final void showVideo(final ClipRecord video) {
		selectedVideo = video;
		
		/* Thumbnail click action */
		thumbnailButton.setOnClickListener(new ThumbnailClickListener(activity));

		/* Action listeners */
		shareButton.setOnClickListener(new ShareClickListener(this, video));
		shareButton.setOnTouchListener(new ShareButtonTouchListener());

		/* Button states */
		shareButton
				.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
		shareButton.setText(Norratia.getResourceIdByName("string",
				"norratiaShare"));
		shareButton.setEnabled(true);

		/* Show thumbnail */
		thumbnailButton.setVisibility(View.VISIBLE);
        thumbnailPlayOverlay.setVisibility(View.VISIBLE);

		/* Loading */
		shareButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		/* Background task */
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The file is decoded off the main thread, and only the finished bitmap is handed
				// back through runOnUiThread.
				final Bitmap bitmap = BitmapFactory.decodeFile(video
						.getThumbnailPath());
				final Activity hostActivity = getActivity();
				// A null activity means the fragment was detached during the decode, so nothing
				// more is shown.
				if (hostActivity == null) {
					return;
				}
				// An unreadable thumbnail is treated as an incomplete clip: a message dialog is
				// shown and the host activity is closed.
				if (bitmap == null) {
					String message = activity
							.getString(Norratia.getResourceIdByName("string",
									"norratiaNoCompleteVideoAvailable"));

					new MessageDialog(message).show(activity
							.getFragmentManager(), message);
					hostActivity.finish();
					return;
				}

				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						thumbnailButton.setImageBitmap(bitmap);
						thumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				});

			}
		}).start();
	}

	/**
	 * Darkens the button with a half-transparent grey filter while it is pressed, and clears the
	 * filter on release or cancel.
	 */
	final class ShareButtonTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
                view.getBackground().setColorFilter(
                        Color.argb(128, 85,85,85),
                        PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				view.getBackground().clearColorFilter();
				view.invalidate();
				break;
			default:
				break;
			}

			// Returning false lets the button still get its click, which ShareClickListener
			// handles.
			return false;
		}
	};

	/**
	 * Starts the upload of one clip and locks the form until onUploadFinished re-enables it on
	 * success.
	 */
	final class ShareClickListener implements View.OnClickListener {
		private ShareFragment shareFragment;
		private ClipRecord video;
		/**
		 * When built from showVideo, which passes this, both this field and shareFragment point at
		 * the enclosing fragment.
		 */
		private ShareFragment outerFragment;

		ShareClickListener(ShareFragment shareFragment, ClipRecord video) {
            outerFragment = ShareFragment.this;
            this.shareFragment = shareFragment;
			this.video = video;
		}

		@Override
		public void onClick(View arg0) {

			// With no network only the error dialog is shown, and the form stays editable.
			if (!NetworkUtils.isNetworkAvailable(outerFragment.getActivity())) {
                new NetworkErrorDialog().show(outerFragment.getActivity().getFragmentManager(), null);
                return;

            }

			// The description, the share button and all four toggles are locked, so nothing
			// changes while the upload runs.
			shareFragment.descriptionField.setFocusable(false);
			shareFragment.descriptionField.setFocusableInTouchMode(false);
			shareFragment.descriptionField.setEnabled(false);
			shareFragment.shareButton
					.setBackgroundColor(Norratia
							.getColor2("norratiaButtonInactive"));
			shareFragment.shareButton.setText(Norratia.getResourceIdByName("string",
					"norratiaUploading"));
			shareFragment.shareButton.setEnabled(false);
            for (int i = 0; i < 4; i++) {
                shareFragment.shareTargetLayouts[i].setEnabled(false);
            }

			UploadIntentBuilder uploadIntent = new UploadIntentBuilder();

			SharedPreferences prefs = Norratia.getSharedPreferences();
            // Each switched-on target is passed by its lowercased name, so two enabled targets add
            // two entries.
            for (int i = 0 ; i < 4; i++) {
                if (prefs.getBoolean("shareOn" + outerFragment.shareTargets[i].getName(), false)) {
                    uploadIntent.addSharedOn(outerFragment.shareTargets[i].getName().toLowerCase(Locale.ENGLISH));
                }
            }

			String description = shareFragment.descriptionField.getEditableText().toString();
			// An empty description sends no message at all rather than an empty one.
			if (description.length() > 0) {
				uploadIntent.setMessage(description);
			}
			uploadIntent.setVideoDuration(video.duration);
			uploadIntent.setThumbnailPath(video.getThumbnailPath());
			uploadIntent.setMoviePath(video.getVideoPath());
			uploadIntent.setLocalVideoId(video.clipId);

            try {
                // Device details go into the clip's stats, which are attached as developer
                // metadata below. If a JSONException occurs, the remaining puts are skipped, a
                // warning is logged and the upload continues.
                video.putStat(1000, "NorratiaInfoFingerprint", Build.FINGERPRINT);
                video.putStat(1000, "NorratiaInfoDevice", Build.DEVICE);
                video.putStat(1000, "NorratiaInfoBoard", Build.BOARD);
                video.putStat(1000, "NorratiaInfoID", Build.ID);
                video.putStat(1000, "NorratiaInfoVersion", Build.VERSION.SDK_INT + "");
            } catch (JSONException ex) {
                Norratia.Logger.warn("Unable to attach Norratia metadata to video!");
                ex.printStackTrace();
            }

            uploadIntent.setDeveloperMetadata(video.stats);

			// title holds the server id once onVideoIdAssigned has set it. An uploaded clip reuses
			// that id; otherwise the upload overlay is shown over the main layout.
			if (video.uploaded && video.title != null)
				uploadIntent.setServerVideoId(video.title);
            else
                NetworkUtils.showUploadOverlay((ViewGroup) outerFragment.activity.findViewById(Norratia.getResourceIdByName("id","mainlayout")));
			// The forwarder is added to VideoUploader before the service starts, so upload events
			// for this clip reach the fragment; onUploadFinished removes it again.
			VideoUploader.addStatusListener(shareFragment.videoListener);
			Intent intent = uploadIntent.createIntent();
			shareFragment.getActivity().startService(intent);
		}
	};

	/**
	 * Opens ReplayActivity for the selected clip with request code 0, passing its local path and
	 * its server id from the title field.
	 */
	final class ThumbnailClickListener implements View.OnClickListener {

		private Activity activity;
        private ShareFragment outerFragment;

        ThumbnailClickListener(Activity activity) {
            outerFragment = ShareFragment.this;
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			JSONObject properties = new JSONObject();
			try {
				properties.put("Video Length", (int) outerFragment.selectedVideo.duration);
			} catch (JSONException e) {
			}
			Intent intent = new Intent(activity, ReplayActivity.class);
			intent.putExtra("video_url", outerFragment.selectedVideo.getVideoPath());
			intent.putExtra("title", (String) null);
			intent.putExtra("video_id", outerFragment.selectedVideo.title);
			activity.startActivityForResult(intent, 0);
		}
	}

    /**
     * Reacts only to the clip in selectedVideo; ids of other clips, or a selected clip with no
     * clipId, are ignored.
     */
    public final void onUploadFinished(final String localId, final boolean success) {
        if (selectedVideo.clipId == null || !selectedVideo.clipId.equals(localId))
            return;

        // A finished upload ends this registration, and a new share click adds the forwarder
        // again.
        VideoUploader.removeStatusListener(videoListener);
        // Storing the result in uploaded lets the next share click reuse the server id instead of
        // showing the overlay.
        selectedVideo.uploaded = success;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success restores the form so the clip can be shared again. Failure leaves
                    // the button disabled with norratiaUploadFailed and the toggles locked.
                    if (success) {
                        NetworkUtils.updateUploadOverlay((ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
                        shareButton.setBackgroundColor(Norratia
                                .getColor2("norratiaButtonActive"));
                        shareButton.setText(Norratia.getResourceIdByName("string",
                                "norratiaShare"));
                        shareButton.setEnabled(true);
                        descriptionField.setEnabled(true);
                        descriptionField.setFocusable(true);
                        descriptionField.setFocusableInTouchMode(true);
                        for (int i = 0; i < 4; i++) {
                            shareTargetLayouts[i].setEnabled(true);
                        }
                    } else {
                        shareButton
                                .setBackgroundColor(Norratia
                                        .getColor2("norratiaButtonInactive"));
                        shareButton.setText(Norratia.getResourceIdByName("string",
                                "norratiaUploadFailed"));
                        shareButton.setEnabled(false);

                        NetworkUtils.updateUploadOverlay((ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id","mainlayout")));
                    }

                } catch (Throwable e) {
                    Norratia.Logger.error("Something went wrong when finishing uploading!");

                }
            }
        });
    }

    /**
     * Reached from the forwarder's upload-error callback; for the selected clip it only refreshes
     * the upload overlay.
     */
    public final void onUploadStarted(String clipId) {
        if (selectedVideo.clipId == null || !selectedVideo.clipId.equals(clipId))
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkUtils.updateUploadOverlay((ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id","mainlayout")));
                } catch (Throwable e) {
                    Norratia.Logger.error("Something went wrong when starting uploading!");
                }
            }
        });
    }


    /**
     * Stores the server id in selectedVideo.title. When the shareOnEmail preference is set, it
     * then opens an email chooser with a link to the clip.
     */
    public final void onVideoIdAssigned(String localId, final String serverId) {
        if (selectedVideo.clipId == null || !selectedVideo.clipId.equals(localId))
            return;

        selectedVideo.title = serverId;

        // A null server id stops here, so no mail is composed without an id for the link.
        if (selectedVideo.title == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                try {
                    SharedPreferences prefs = Norratia
                            .getSharedPreferences();

                    boolean shouldEmail = prefs.getBoolean("shareOnEmail", false);

                    if (!shouldEmail) {
                        return;
                    }

                    // The subject falls back to an empty string when no default subject is
                    // configured.
                    String subject = "";
                    if (Norratia.getDefaultEmailSubject() != null) {
                        subject = Norratia.getDefaultEmailSubject();
                    }

                    String body = descriptionField.getEditableText().toString();
                    if (body == null) {
                        body = "";
                    }

                    // The description takes precedence over the default body, and a blank line
                    // separates whichever text is used from the link. For example, "Hi" becomes
                    // "Hi", a blank line, then the link; with no description and no default body
                    // the mail holds only the link.
                    if (body.equals("")) {
                        if (Norratia.getDefaultEmailBody() != null) {
                            body = Norratia.getDefaultEmailBody();
                        }
                    }

                    if (!body.equals("")) {
                        body += "\n\n";
                    }

                    body += "https://videos.example/v/" + selectedVideo.title;

                    // Sends to apps handling the mailto: scheme through a chooser, with request
                    // code 1; NEW_TASK is added to the intent.
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    i.setData(Uri.parse("mailto:"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(Intent.createChooser(i, "Send email..."), 1);
                } catch (Throwable e) {
                    Norratia.Logger.error("Something went wrong when trying to send an email!");

                }
            }
        });
    }

    /**
     * Only a failed auth changes anything: the target whose getName() equals authString is
     * switched off and saved. Success, or a name matching no target, leaves the toggles as they
     * are.
     */
    @Override
    public final void onAuthChanged(final String authString, final boolean success) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (!success) {
                        int index = -1;
                        for (int i = 0; i < 4; i++) {
                            if (shareTargets[i].getName().equals(authString)) {
                                index = i;
                                break;
                            }
                        }

                        if (index < 0) {
                            return;
                        }

                        setShareEnabled(index, false);
                    }
                } catch (Throwable e) {
                    Norratia.Logger.error("Something went wrong during an authentication change!");
                }
            }
        });

    }

    @Override
    public final void onAuthRemoved(String authString) {
       /*
        * Don't do anything when an auth is removed...
        */
    }
}
