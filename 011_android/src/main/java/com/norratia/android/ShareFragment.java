/*
 * Builds the share screen for the most recent recorded video. It inflates a layout found by name
 * and wires up the description field, the voice overlay switch, a two-by-two grid of share targets
 * and the share button, then shows a playable thumbnail, a working state or an unavailable state
 * depending on the video. Each target's on/off state is stored in shared preferences under
 * "shareOn" plus its account name, and the grid's selected state follows those keys. The share
 * button builds an UploadRequest and starts it as a service, and VideoUploader callbacks matched
 * by local id later re-enable the controls or open an email chooser for the returned link.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import shared.ui.base.fragment.BaseFragment;
import shared.ui.base.overlay.LoadingOverlay;
import com.norratia.android.accounts.Account;
import com.norratia.android.accounts.EmailShareTarget;
import com.norratia.android.accounts.FacebookShareTarget;
import com.norratia.android.accounts.GoogleAccount;
import com.norratia.android.accounts.YouTubeAccount;
import com.norratia.android.core.LocalVideo;
import com.norratia.android.core.LocalVideoRegistry;

public final class ShareFragment extends BaseFragment implements AuthListener, ListenerRegistry.Listener, VideoStatusListener {

	/**
	 * Host activity saved in onAttach; setShareOn, showVideo and the click listeners run through
	 * it, so they depend on the fragment having been attached first.
	 */
	Activity activity;

	private View rootView;

	/**
	 * Latest video read when the view is built; it selects the initial screen state and feeds the
	 * voice overlay check in updateVoiceOverlayUi.
	 */
	private LocalVideo video;

	/**
	 * Video last handed to showVideo; it stays null until showVideo runs, and the upload callbacks
	 * and the replay listener read its localId, path and videoId.
	 */
	LocalVideo currentVideo;

	ImageButton thumbnailButton;

	private ImageView playOverlay;

	Button shareButton;

	EditText description;

	TextView voiceOverlayStatus;

	ToggleButton voiceOverlayToggle;

	/**
	 * Flat index i*2+j matches layout id share_i_j, so share_1_0 is index 2; shareLabels and
	 * shareTargets use the same order.
	 */
	LinearLayout[] shareOptions = new LinearLayout[4];

	private TextView[] shareLabels = new TextView[4];

	Account[] shareTargets = new Account[4];

	private ProgressBar videoProgress;

	/**
	 * Counts finished stages of onCreateView for the error log, e.g. progress 2 means listeners
	 * were registered and the video fetched, but building the views failed.
	 */
	private int progress;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// Reset so a second view creation for the same fragment counts from zero again.
			progress = 0;
			ListenerRegistry.addListener(this);
			LocalVideoRegistry.addListener(this);
			Norratia.getAuthCenter().addListener(this);
			progress++;

			// May be null; that case is routed to showVideoUnavailable further down.
			video = Norratia.getLatestVideo();
			progress++;
			rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), container, false);

			thumbnailButton = (ImageButton) rootView
					.findViewById(Norratia.getResourceIdByName("id", "thumbnailButton"));
			playOverlay = (ImageView) rootView.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));
			shareButton = (Button) rootView
					.findViewById(Norratia.getResourceIdByName("id", "share"));
			description = (EditText) rootView
					.findViewById(Norratia.getResourceIdByName("id", "description"));
			// Works with the touch interceptor below: that clears focus on an outside tap, and
			// this listener then hides the soft keyboard.
			description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});

			voiceOverlayStatus = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayStatus"));
			voiceOverlayToggle = (ToggleButton) rootView
					.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayToggle"));
			// Runs before the change listener is attached, so the setChecked call inside it cannot
			// open the dialogs below.
			updateVoiceOverlayUi();
			voiceOverlayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The device check warns and returns, so the partner preference dialog below
					// cannot follow it.
					if (!Norratia.voiceOverlayEnabled()) {
						new AlertDialog.Builder(getActivity()).setTitle(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabled"))
							.setMessage(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabledDevice"))
							.setNeutralButton(Norratia.getResourceIdByName("string", "norratiaOk"), null)
							.create().show();
						return;
					}
					// Asks only when switching on while the stored preference is off; "Not now"
					// unchecks the switch again, which re-enters this listener with isChecked
					// false and does nothing more.
					if (isChecked && !Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)) {
						new AlertDialog.Builder(getActivity()).setTitle(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlayQuestion"))
							.setMessage(Norratia.getResourceIdByName("string", "norratiaYouCanEnableVoiceOverlay"))
							.setNegativeButton(Norratia.getResourceIdByName("string", "norratiaNotNow"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									voiceOverlayToggle.setChecked(false);
								}
							})
							.setPositiveButton(Norratia.getResourceIdByName("string", "norratiaEnable"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// commit writes before the notify call, so listeners reading
									// the preference see true; this fragment registered with
									// ListenerRegistry and its onChanged re-runs
									// updateVoiceOverlayUi.
									Norratia.getSharedPreferences().edit().putBoolean("voice_overlay_enabled", true).commit();
									ListenerRegistry.notifyListeners();
								}
							})
							.create().show();
					}
				}
			});
			FrameLayout touchInterceptor = (FrameLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "touchInterceptor"));
			// Returning false leaves the touch to the views underneath; the listener only watches
			// for taps.
			touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A tap outside the description field takes the focus away from it
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (description.isFocused()) {
							Rect outRect = new Rect();
					        description.getGlobalVisibleRect(outRect);
					        // Raw coordinates are screen based, matching the global visible
					        // rectangle of the field.
					        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
					        	description.clearFocus();
					        }
						}
					}
					return false;
				}
			});

			// Order fixes which grid cell each target gets: index 0 is share_0_0, index 3 is
			// share_1_1.
			shareTargets[0] = new FacebookShareTarget();
			shareTargets[1] = new GoogleAccount();
			shareTargets[2] = new YouTubeAccount();
			shareTargets[3] = new EmailShareTarget();

			// Row i and column j map to (0,0)->0, (0,1)->1, (1,0)->2, (1,1)->3.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					shareOptions[i*2 + j] = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "share_"+i+"_"+j));
					shareLabels[i*2 + j] = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "share_"+i+"_"+j+"_text"));
					// Locale.ENGLISH keeps the upper-casing the same whatever the device locale
					// is.
					shareLabels[i*2 + j].setText(shareTargets[i*2 + j].getDisplayName().toUpperCase(Locale.ENGLISH));
				}
			}

			videoProgress = (ProgressBar) rootView.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar"));

			// Syncs the grid with stored values before any click listener can change them.
			updateShareToggles();

			for (int i = 0; i < 4; i++) {
				final int index = i;
				shareOptions[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the stored share state; turning it on needs a sign-in, otherwise it is flipped back
						boolean newToggleState = Norratia.getSharedPreferences().getBoolean("shareOn"+shareTargets[index].getAccountName(), false);
						// Stores the opposite of the current value, e.g. false becomes true.
						setShareOn(index, !newToggleState);
						// The assignment flips the local copy and tests it, so this branch runs
						// only when the target was just switched on.
						if (newToggleState = !newToggleState) {
							if (LoadingOverlay.isSignedIn()) {
								shareTargets[index].login(getActivity());
							} else {
								SignInRequiredDialog loginDialog = new SignInRequiredDialog();
								loginDialog.show(getActivity().getFragmentManager(), null);
								// onClick runs on the UI thread, so setShareOn has already stored
								// true; re-reading gives true and !true writes false, undoing the
								// switch when the user is not signed in.
								newToggleState = Norratia.getSharedPreferences().getBoolean("shareOn"+shareTargets[index].getAccountName(), false);
								setShareOn(index, !newToggleState);
							}
						}
					}
				});
			}


			View toReturn = rootView;
			progress++;


			Norratia.getAuthCenter().addListener(this);
			progress++;
			// Three start states: no video, video still being prepared, or ready to share.
			if (video == null) {
				showVideoUnavailable();
			} else if (!video.ready) {
				thumbnailButton.setVisibility(View.VISIBLE);
				playOverlay.setVisibility(View.GONE);
				videoProgress.setVisibility(View.VISIBLE);

				shareButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
		    	shareButton.setText(Norratia.getResourceIdByName("string", "norratiaWorking"));
		    	shareButton.setEnabled(false);
			} else {
				showVideo(video);
			}
			progress++;

			return toReturn;
		} catch (final Exception e) {
			Norratia.NorratiaLog.errorWithTag("ShareFragment", "There was an error in onCreateView, progress = " + progress);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored states so changes made while the fragment was hidden, such as
		// sign-outs, show in the grid.
		updateShareToggles();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A share may have added the fragment to VideoUploader, so it is removed here as well as
		// from the three registries joined in onCreateView.
		VideoUploader.removeListener(this);
		ListenerRegistry.removeListener(this);
		LocalVideoRegistry.removeListener(this);
		Norratia.getAuthCenter().removeListener(this);
	}

	/**
	 * Pushes every stored value back through setShareOn, which writes it again and sets the grid
	 * cell's selected state; errors are logged and otherwise ignored.
	 */
	private void updateShareToggles() {
		try {
			SharedPreferences prefs = Norratia.getSharedPreferences();
			for (int i = 0; i < 4; i++) {
				boolean toggleState = prefs.getBoolean("shareOn"+shareTargets[i].getAccountName(), false);
				setShareOn(i, toggleState);
			}
		} catch (Throwable t) {
			Norratia.NorratiaLog.warn("Something went wrong in onResume()!");
			t.printStackTrace();
		}
	}

	private void setShareOn(final int which, final boolean on) {
		// Activity.runOnUiThread runs at once when already on the UI thread, and apply updates the
		// in-memory preferences before writing to disk, so a read right after a UI-thread call
		// sees the new value.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				SharedPreferences prefs = Norratia.getSharedPreferences();
				prefs.edit().putBoolean("shareOn"+shareTargets[which].getAccountName(), on).apply();
				shareOptions[which].setSelected(on);
			}
		});
	}

	/**
	 * Device support off hides divider, status and switch; a video with a voice track shows the
	 * switch set from the stored preference; otherwise the status text either invites enabling
	 * (and becomes clickable) or says it is enabled, and the switch is hidden.
	 */
	private void updateVoiceOverlayUi() {
		boolean voiceEnabled = Norratia.voiceOverlayEnabled();
		boolean partnerEnabled = Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false);
		boolean v = video != null && video.hasVoiceOverlay();
		// Clears any earlier click handler so only the enable-invitation state stays clickable.
		voiceOverlayStatus.setOnClickListener(null);
		voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlay"));
		if (voiceEnabled) {
			if (v) {
				voiceOverlayToggle.setChecked(partnerEnabled);
			} else {
				if (!partnerEnabled) {
					voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlay"));
					voiceOverlayStatus.setOnClickListener(new VoiceOverlayClickListener(ShareFragment.this));
				} else {
					voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledExclamation"));
				}
				voiceOverlayToggle.setVisibility(View.GONE);
			}
		} else {
			rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayDivider")).setVisibility(View.GONE);
			rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayStatus")).setVisibility(View.GONE);
			voiceOverlayToggle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onChanged() {
		// Called for ListenerRegistry notifications, such as after the enable dialog stores the
		// preference.
		updateVoiceOverlayUi();
	}

	/**
	 * Leaves a disabled share button as the only visible control, with text saying no video is
	 * available.
	 */
	void showVideoUnavailable() {
		thumbnailButton.setVisibility(View.INVISIBLE);
		playOverlay.setVisibility(View.GONE);
		description.setVisibility(View.INVISIBLE);
		shareButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
    	shareButton.setText(Norratia.getResourceIdByName("string", "norratiaNoVideoAvailable"));
    	shareButton.setEnabled(false);
		videoProgress.setVisibility(View.GONE);
	}

	/**
	 * Binds the screen to this video: the thumbnail is decoded from thumbnail.jpg inside
	 * video.path on a separate thread while the buttons are set up at once.
	 */
	final synchronized void showVideo(final LocalVideo video) {
		this.currentVideo = video;
		// Loads the thumbnail off the UI thread
		Thread thumbnailLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(video.path + "/thumbnail.jpg");
				final Activity hostActivity = getActivity();
				// The fragment may have been detached during decoding; nothing is shown then.
				if (hostActivity == null) {
					return;
				}

				// A missing or unreadable thumbnail is treated as an invalid video: a dialog is
				// shown and the host activity is finished.
				if (bitmap == null) {
					InvalidVideoDialog invalidVideoDialog = new InvalidVideoDialog();
					invalidVideoDialog.show(activity.getFragmentManager(), "InvalidVideoDialogFragment");
					hostActivity.finish();
					return;
				}

				// Views may only be touched on the UI thread, so the decoded bitmap is posted
				// there.
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						thumbnailButton.setImageBitmap(bitmap);
						thumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				});
			}
		});
		thumbnailLoader.start();

		// The listeners carry this video, so a later showVideo call replaces them with ones for
		// the new video.
		thumbnailButton.setOnClickListener(new ReplayClickListener(activity));
		shareButton.setOnClickListener(new ShareClickListener(this, video));
		shareButton.setOnTouchListener(new TouchHighlightListener());
		shareButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
		shareButton.setEnabled(true);

		thumbnailButton.setVisibility(View.VISIBLE);
		playOverlay.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		videoProgress.setVisibility(View.GONE);
	}

	@Override
	public void onUploadProgress(float uploadProgress) { }

	@Override
	public void onVideoProgress(int progress) { }

	@Override
	public void onVideoStateChanged() { }

	@Override
	public void localVideoReady(final LocalVideo video) {
		getActivity().runOnUiThread(new Runnable() { public void run() {
			showVideo(video);
		}});
	}

	@Override
	public void localVideoFailed(LocalVideo video) {
		getActivity().runOnUiThread(new Runnable() { public void run() {
			showVideoUnavailable();
		}});
	}

	@Override
	public void onUploadFinished(String videoId, final boolean success) {
		// Callbacks for other videos are ignored by comparing against currentVideo's localId.
		if (currentVideo.localId == null || !currentVideo.localId.equals(videoId))
			return;
		// ShareClickListener reads this flag: an uploaded video with a videoId is sent again as
		// already uploaded.
		currentVideo.uploaded = success;
		getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				// Hides the overlay that ShareClickListener shows for a fresh upload and undoes
				// its lock on the inputs.
				LoadingOverlay.hide((ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));

				shareButton.setEnabled(true);

				description.setEnabled(true);
				description.setFocusable(true);
				description.setFocusableInTouchMode(true);
				for (int i = 0; i < 4; i++)
					shareOptions[i].setEnabled(true);

				// The fragment stops listening for uploads until the next share registers it
				// again.
				VideoUploader.removeListener(ShareFragment.this);

				shareButton.setBackgroundColor(Norratia.getColor("norratiaButtonActive"));
				if (success) {
					shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
				} else {
					// A failed upload leaves the button active with retry text, so the next tap
					// starts a new request.
					shareButton.setText(Norratia.getResourceIdByName("string", "norratiaRetry"));
				}
			} catch (Throwable t) {
				Norratia.NorratiaLog.warn("Something went wrong when finishing uploading!");
			}
		}});
	}

	@Override
	public void onUploadStarted(String videoId) {
		// Same localId filter as onUploadFinished.
		if (currentVideo.localId == null || !currentVideo.localId.equals(videoId))
			return;
		getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				LoadingOverlay.hide((ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
			} catch (Throwable t) {
				Norratia.NorratiaLog.warn("Something went wrong when starting uploading!");
			}
		}});
	}

	@Override
	public void onShareLinkReceived(String videoId, final String link) {
		if (currentVideo.localId == null || !currentVideo.localId.equals(videoId))
			return;
		// The received link is kept as the video's id; it builds the emailed link and is passed
		// with the next UploadRequest.
		currentVideo.videoId = link;
		if (currentVideo.videoId != null) {
			getActivity().runOnUiThread(new Runnable() { public void run() {
				try {
					// The email is prepared only when the stored shareOnEmail flag is on.
					if (!Norratia.getSharedPreferences().getBoolean("shareOnEmail", false))
					    return;
					String emailText = "";
					if (Norratia.getDefaultEmailSubject() != null)
						emailText = Norratia.getDefaultEmailSubject();
					String body = description.getEditableText().toString();
					if (body == null)
						body = "";
					// The body comes from the typed description, falling back to the default body
					// when nothing was typed.
					if (body.equals("") && Norratia.getDefaultEmailBody() != null)
						body = Norratia.getDefaultEmailBody();
					// Text holding the link placeholder goes through the replacement step;
					// otherwise the link is appended after a blank line, e.g. "hi" becomes "hi",
					// two newlines, then the link.
					if (body.contains("$(NORRATIA_VIDEO_LINK)")) {
						body = body.replaceAll("\\$\\(KAMCORD_VIDEO_LINK\\)", "https://www.videoshare.example/v/" + currentVideo.videoId);
					} else {
						if (!body.equals(""))
							body += "\n\n";
						body += "https://www.videoshare.example/v/" + currentVideo.videoId;
					}

					// ACTION_SENDTO with mailto: data limits the chooser to apps that handle email
					// addresses.
					Intent email = new Intent(Intent.ACTION_SENDTO);
					email.setType("message/rfc822");
					email.putExtra(Intent.EXTRA_SUBJECT, emailText);
					email.putExtra(Intent.EXTRA_TEXT, body);
					email.setData(Uri.parse("mailto:"));
					email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(Intent.createChooser(email, "Send email..."), 1);
				} catch (Throwable t) {
					Norratia.NorratiaLog.warn("Something went wrong when trying to send an email!");
				}
			}});
		}
	}

	@Override
	public void onAuthStateChanged(final String account, final boolean signedIn) {
		getActivity().runOnUiThread(new Runnable() { public void run() {
			try {
				if (!signedIn) {
					int index = -1;
					for (int i = 0; i < 4; i++) {
						if (shareTargets[i].getAccountName().equals(account)) {
							index = i;
							break;
						}
					}
					if (index < 0)
						return;
					else
						setShareOn(index, false);
				}
			} catch (Throwable t) {
				Norratia.NorratiaLog.warn("Something went wrong during an authentication change!");
			}
		}});
	}

	@Override
	public void onAccountUpdated(String account) { }

	/**
	 * Handles the share tap for one video: checks sign-in, locks the inputs, then builds and
	 * starts an UploadRequest from the stored toggles, the description and the video.
	 */
	final class ShareClickListener implements View.OnClickListener {

		private LocalVideo video;

		private ShareFragment fragment;

		ShareClickListener(ShareFragment fragment, LocalVideo video) {
			this.fragment = fragment;
			this.video = video;
		}

		@Override
		public void onClick(View v) {
			// Without sign-in only the sign-in dialog appears and nothing is locked or uploaded.
			if (!LoadingOverlay.isSignedIn()) {
				SignInRequiredDialog loginDialog = new SignInRequiredDialog();
				loginDialog.show(getActivity().getFragmentManager(), null);
				return;
			}

			// Inputs stay locked until onUploadFinished re-enables them.
			fragment.description.setFocusable(false);
			fragment.description.setFocusableInTouchMode(false);
			fragment.description.setEnabled(false);
			fragment.shareButton.setBackgroundColor(Norratia.getColor("norratiaButtonInactive"));
			fragment.shareButton.setText(Norratia.getResourceIdByName("string", "norratiaUploading"));
			fragment.shareButton.setEnabled(false);
			for (int i = 0; i < 4; i++) {
				fragment.shareOptions[i].setEnabled(false);
			}

			UploadRequest uploadRequest = new UploadRequest();

			SharedPreferences prefs = Norratia.getSharedPreferences();
			// Each switched-on target adds its account name in lower case, e.g. two targets on
			// gives two entries.
			for (int i = 0; i < 4; i++) {
				boolean on = prefs.getBoolean("shareOn"+shareTargets[i].getAccountName(), false);
				if (on)
					uploadRequest.addShareTarget(shareTargets[i].getAccountName().toLowerCase(Locale.ENGLISH));
			}

			String descStr = (String) fragment.description.getEditableText().toString();
			// An empty description is left out of the request.
			if (descStr.length() > 0) {
				uploadRequest.setDescription(descStr);
			}
			uploadRequest.setLength(video.length);
			uploadRequest.setVideoPath(video.path);
			uploadRequest.setLocalId(video.localId);
			// The voice track is included only when the video has one, the stored preference is on
			// and the switch is checked.
			uploadRequest.setVoiceOverlay(video.hasVoiceOverlay()
					&& Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)
					&& voiceOverlayToggle.isChecked());
			try {
				// Device build details go into the video's metadata; a JSON failure is logged and
				// the upload still goes ahead.
				video.addMetadata(1000, "NorratiaInfoFingerprint", Build.FINGERPRINT);
				video.addMetadata(1000, "NorratiaInfoDevice", Build.DEVICE);
				video.addMetadata(1000, "NorratiaInfoBoard", Build.BOARD);
				video.addMetadata(1000, "NorratiaInfoID", Build.ID);
				video.addMetadata(1000, "NorratiaInfoVersion", Build.VERSION.SDK_INT + "");
			} catch (JSONException e) {
				Norratia.NorratiaLog.error("Unable to attach Norratia metadata to video!");
				e.printStackTrace();
			}
			uploadRequest.setMetadata(video.metadata);
			uploadRequest.setVideoId(video.videoId);
			// The loading overlay appears only when the video still needs uploading; otherwise the
			// request is flagged as already uploaded.
			if (!video.uploaded || video.videoId == null) {
				LoadingOverlay.show((ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout")));
			} else {
				uploadRequest.setAlreadyUploaded(true);
			}

			// Runs before the service is started, so this fragment is set up for the upload
			// callbacks above.
			VideoUploader.startUpload(ShareFragment.this);

			Intent uploadIntent = uploadRequest.toIntent();
			fragment.getActivity().startService(uploadIntent);
		}
	}

	/**
	 * Opens ReplayActivity for currentVideo with its video.mp4 path, its videoId and, under the
	 * same three conditions as the upload, its voice track path.
	 */
	final class ReplayClickListener implements View.OnClickListener {

		private ShareFragment fragment;

		private Activity activity;

		ReplayClickListener(Activity activity) {
			this.fragment = ShareFragment.this;
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			JSONObject evArgs = new JSONObject();
			try {
				evArgs.put("Video Length", (int) fragment.currentVideo.length);
			} catch (JSONException e) {
			}
			Intent i = new Intent(activity, ReplayActivity.class);
			LocalVideo video = fragment.currentVideo;
			i.putExtra("video_url", video.path + "/video.mp4");
			if (fragment.currentVideo.hasVoiceOverlay() && Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false) && voiceOverlayToggle.isChecked()) {
				i.putExtra("voice_path", fragment.currentVideo.getVoicePath());
			}
			i.putExtra("title", (String) null);
			i.putExtra("video_id", fragment.currentVideo.videoId);
			activity.startActivityForResult(i, 0);
		}
	}

	/**
	 * Darkens the button while pressed and clears the tint on release or cancel; returning false
	 * still lets the click reach ShareClickListener.
	 */
	final class TouchHighlightListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// SRC_ATOP with a half-transparent grey tints only the pixels the background
				// already draws.
				v.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
				v.invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				v.getBackground().clearColorFilter();
				v.invalidate();
				break;
			}
			}
			return false;
		}
	}
}
