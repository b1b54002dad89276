/*
 * Builds the share screen for a recorded video and starts its upload. onCreateView restores the
 * video and voice flags from the saved bundle, or fetches them fresh, then maps four layout slots
 * to social services from settings. Each slot's on/off state lives in shared preferences under
 * "shareOn" plus the service name, so it survives across screens. Pressing share turns every
 * enabled slot into a ShareModel and starts an upload service. Upload callbacks, filtered by the
 * shown video's local id, unlock the UI, and shareTo hands each model to its service, holding LINE
 * back until onShareResult when email is also chosen.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.UploadTask;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.core.LocalVideoNotifier;
import com.norratia.android.core.Video;
import com.norratia.android.renderer.UploadBuilder;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.social.EmailShare;
import com.norratia.android.social.FacebookShare;
import com.norratia.android.social.KakaoShare;
import com.norratia.android.social.LineShare;
import com.norratia.android.share.NicoNicoShare;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import com.norratia.android.social.TwitterService;
import com.norratia.android.social.YouTubeService;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.components.TouchHighlightListener;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.util.TabBuilder;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.VideoMetadataModel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Registers for three kinds of callbacks; every callback that touches views posts its work through
 * runOnUiThread first.
 */
public final class ShareFragment extends BaseFragment implements AuthListener, ListenerRegistry.Listener, VideoStatusListener {
	private View rootView;
	EditText descriptionField;
	ToggleButton voiceToggle;
	ImageButton thumbnailButton;
	Button shareButton;
	/**
	 * Four share slots, indexed j + i * 2 from the layout ids share_i_j, so share_0_0 is 0,
	 * share_0_1 is 1, share_1_0 is 2 and share_1_1 is 3.
	 */
	LinearLayout[] shareOptionLayouts = new LinearLayout[4];
	private TextView[] shareOptionTexts = new TextView[4];
	private ImageView thumbnailOverlay;
	private TextView voiceStatusText;
	/**
	 * Services for the same four slot indexes; entries are checked for null before use throughout.
	 */
	SocialService[] shareTargets = new SocialService[4];
	/**
	 * Filled only for slots whose configured target is not -1; if two slots share a source, the
	 * later slot wins. shareTo dispatches through this map.
	 */
	private HashMap<ShareModel.Source, SocialService> targetsBySource = new HashMap<ShareModel.Source, SocialService>();
	private ProgressBar progressBar;
	/**
	 * The video shown and uploaded; every upload callback compares its local id against this
	 * field's id. showVideo replaces it.
	 */
	Video video;
	/**
	 * The video the screen opened with, from the bundle or from the SDK; only its complete flag
	 * decides whether the screen starts in the working state.
	 */
	private Video shareVideo = null;
	/**
	 * Whether voice overlay is offered at all; when false, updateVoiceOverlay hides the whole
	 * voice section.
	 */
	private boolean voiceDevEnabled = false;
	/**
	 * Mirrors the voice toggle and is saved in the bundle; onChanged reloads it from settings.
	 */
	private boolean voicePlayerEnabled = false;
	/**
	 * Only true when the video has a voice track and, after a restore, the native library also
	 * loaded.
	 */
	private boolean voiceTrackExists = false;

	// stuff for dealing with line and email
	private boolean lineAndEmail = false;
	/**
	 * Counts finished stages of onCreateView (0 to 3) so the error log shows how far it got.
	 */
	private int progress;
	/**
	 * A LINE share deferred by shareTo and run by onShareResult; all three fields are cleared
	 * together once it runs.
	 */
	private String pendingLocalId = null;
	private String pendingMessage = null;
	private ShareModel pendingLineModel = null;

	@Override
	public final void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		try {
			// Reset first so the count in the failure log reflects only this call.
			progress = 0;
			// State restored from the bundle takes priority over the video Norratia currently
			// offers. Missing keys give an empty local id and path, a not-ready video and an empty
			// metadata list.
			if (savedState != null) {
				shareVideo = new Video(savedState.getString(
						"video_share_local_id", ""),
						savedState.getString("video_share_directory_path", ""));
				shareVideo.complete = savedState.getBoolean("video_share_ready",
						false);
				shareVideo.uploaded = savedState.getBoolean(
						"video_share_successfully_uploaded", false);
				shareVideo.title = savedState.getString("video_share_title",
						null);
				// The TypeToken keeps the generic List type so Gson rebuilds VideoMetadataModel
				// elements rather than maps.
				final Type metadataType = new TypeToken<List<VideoMetadataModel>>() {
				}.getType();
				shareVideo.metadata = (List) new Gson().fromJson(
						savedState.getString("video_share_metadata", "[]"),
						metadataType);
				shareVideo.duration = savedState.getDouble(
						"video_share_duration", 0d);
				shareVideo.serverId = savedState.getString(
						"video_share_server_id", null);
				video = new Video(savedState.getString("video_local_id", ""),
						savedState.getString("video_directory_path", ""));
				video.complete = savedState.getBoolean("video_ready", false);
				video.uploaded = savedState.getBoolean(
						"video_successfully_uploaded", false);
				video.title = savedState.getString("video_title", null);
				video.metadata = (List) new Gson().fromJson(
						savedState.getString("video_metadata", "[]"),
						metadataType);
				video.duration = savedState.getDouble("video_duration", 0d);
				video.serverId = savedState.getString("video_server_id", null);
				// These getBoolean calls have no default, so a missing key reads as false.
				voiceDevEnabled = savedState.getBoolean("vo_dev_enabled");
				voicePlayerEnabled = savedState.getBoolean("vo_player_enabled");
				voiceTrackExists = savedState.getBoolean("vo_track_exists");
				lineAndEmail = savedState.getBoolean("line_and_email");
				// The voice track survives a restore only if the native library loads; any
				// Throwable, including a link error, turns voice off instead of crashing.
				if (voiceTrackExists) {
					try {
						System.loadLibrary("kamcordcore");
					} catch (Throwable e) {
						Norratia.Logger
								.verbose("Couldn't load libkamcordcore! Disabling voice track.");
						e.printStackTrace();
						voiceTrackExists = false;
					}
				}
			} else {
				// Fresh start: voice flags come from the current settings, and the track check
				// needs a non-null video.
				shareVideo = Norratia.getVideoToShare();
				voiceDevEnabled = NorratiaSettings.getVoiceOverlayEnabled();
				voicePlayerEnabled = NorratiaSettings.getVoiceRecordingOn();
				voiceTrackExists = shareVideo != null
						&& shareVideo.hasVoiceTrack();
			}
			// Stage 1 done: state restored or fetched.
			progress++;

			// Paired with the removals in onDestroy; the upload listener is added separately, only
			// when an upload starts.
			ListenerRegistry.addListener(this);
			LocalVideoNotifier.addListener(this);
			Norratia.getAuthCenter().addListener(this);

			// Stage 2 done: listeners registered.
			progress++;

			rootView = inflater.inflate(
					NorratiaUtils.getResourceId("layout",
							"z_norratia_fragment_share"), container, false);

			// Get our button from the layout resource,
			// and attach an event to it
			thumbnailButton = (ImageButton) rootView
					.findViewById(NorratiaUtils.getResourceId("id",
							"thumbnailButton"));
			thumbnailOverlay = (ImageView) rootView
					.findViewById(NorratiaUtils.getResourceId("id",
							"thumbnailPlayOverlay"));
			shareButton = (Button) rootView.findViewById(NorratiaUtils
					.getResourceId("id", "share"));
			descriptionField = (EditText) rootView.findViewById(NorratiaUtils
					.getResourceId("id", "description"));
			descriptionField
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean hasFocus) {
							// Hides the tab bar while the description is being edited and shows it
							// again when focus leaves.
							if (hasFocus) {
								((NorratiaActivity) getActivity()).getTabBar().hide();
							} else {
								((NorratiaActivity) getActivity()).getTabBar().show();

							}
						}
					});

			voiceStatusText = (TextView) rootView.findViewById(NorratiaUtils
					.getResourceId("id", "voiceOverlayStatus"));
			voiceToggle = (ToggleButton) rootView.findViewById(NorratiaUtils
					.getResourceId("id", "voiceOverlayToggle"));
			// Called before the toggle listener is set, so setChecked here does not feed back into
			// voicePlayerEnabled.
			updateVoiceOverlay();
			voiceToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					// Only stores the choice; it is read back when replaying, uploading and saving
					// state.
					voicePlayerEnabled = isChecked;
				}
			});

			// dealing with focus
			FrameLayout touchInterceptor = (FrameLayout) rootView
					.findViewById(NorratiaUtils.getResourceId("id",
							"touchInterceptor"));
			// Making the field unfocusable drops its focus, which fires the focus listener above
			// and brings the tab bar back; making it focusable again lets the next tap edit it.
			// Returning false leaves the touch unconsumed.
			touchInterceptor.setOnTouchListener(new FrameLayout.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					descriptionField.setFocusable(false);
					descriptionField.setFocusableInTouchMode(false);
					descriptionField.setEnabled(true);
					descriptionField.setFocusable(true);
					descriptionField.setFocusableInTouchMode(true);
					return false;
				}
			});
			// setting up share streams
			int[] shareTargets = { NorratiaSettings.getShareTarget1(),
					NorratiaSettings.getShareTarget2(),
					NorratiaSettings.getShareTarget3(),
					NorratiaSettings.getShareTarget4() };
			// Resolves each slot's configured service id through the registry into
			// this.shareTargets.
			for (int i = 0; i < 4; i++) {
				int shareTarget;
				if (i < shareTargets.length) {
					shareTarget = shareTargets[i];
				} else {
					shareTarget = i;
				}
				this.shareTargets[i] = SocialServiceRegistry
						.getService(shareTarget);
			}

			// share options
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					shareOptionLayouts[j + i * 2] = (LinearLayout) rootView
							.findViewById(NorratiaUtils.getResourceId("id",
									"share_" + i + "_" + j));
					shareOptionTexts[j + i * 2] = (TextView) rootView
							.findViewById(NorratiaUtils.getResourceId("id",
									"share_" + i + "_" + j + "_text"));

					// This shareTargets is the local int array from settings and shadows the
					// field; -1 leaves the slot disabled and unlabeled.
					if (shareTargets[j + i * 2] != -1) {
						String shareText = this.shareTargets[j + i * 2]
								.getIconName();
						// NicoNico is the only label that is not capitalized
						if (this.shareTargets[j + i * 2].getSource() != ShareModel.Source.NICO_NICO) {
							shareText = shareText
									.toUpperCase(Locale.ENGLISH);
						}
						shareOptionTexts[j + i * 2].setText(shareText);
						targetsBySource.put(
								this.shareTargets[j + i * 2].getSource(),
								this.shareTargets[j + i * 2]);
					} else {
						shareOptionLayouts[j + i * 2].setEnabled(false);
					}
				}
			}

			progressBar = (ProgressBar) rootView.findViewById(NorratiaUtils
					.getResourceId("id", "videoProgressBar"));

			// Applies saved on/off states to the slots before their click handlers exist.
			restoreShareToggles();
			for (int i = 0; i < 4; i++) {
				final int index = i;
				shareOptionLayouts[i]
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The boolean toggleShare returns is not needed here.
								toggleShare(index);
							}
						});
			}

			View ret = rootView;

			// Stage 3 done: the view is built.
			progress++;

			// While the video is still being prepared, the thumbnail area shows a progress bar and
			// sharing is blocked; localVideoReady later calls showVideo.
			if (!shareVideo.complete) {
				thumbnailButton.setVisibility(View.VISIBLE);
				thumbnailOverlay.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				shareButton.setText(NorratiaUtils.getResourceId("string",
						"norratiaWorking"));
				shareButton.setEnabled(false);
			} else {
				showVideo(shareVideo);
			}
			return ret;
		} catch (Exception e) {
			Norratia.Logger.warn("ShareFragment",
					"There was an error in onCreateView, progress = " + progress);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Re-reads the share preferences so changes made while paused, such as a slot turned off
		// by onAuthChange, show up.
		restoreShareToggles();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Also removes the upload listener, in case the fragment goes away mid-upload before
		// uploaderDone does so.
		UploadTask.removeListener(this);
		ListenerRegistry.removeListener(this);
		LocalVideoNotifier.removeListener(this);
		Norratia.getAuthCenter().removeListener(this);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Writes the same keys onCreateView reads back, with metadata as Gson JSON; a null video
		// simply leaves its keys out, and they then read as defaults.
		if (shareVideo != null) {
			outState.putString("video_share_local_id", shareVideo.id);
			outState.putString("video_share_directory_path",
					shareVideo.directoryPath);
			outState.putBoolean("video_share_ready", shareVideo.complete);
			outState.putBoolean("video_share_successfully_uploaded",
					shareVideo.uploaded);
			outState.putString("video_share_title", shareVideo.title);
			outState.putString("video_share_metadata",
					new Gson().toJson(shareVideo.metadata));
			outState.putDouble("video_share_duration", shareVideo.duration);
			outState.putString("video_share_server_id", shareVideo.serverId);
		}
		if (video != null) {
			outState.putString("video_local_id", video.id);
			outState.putString("video_directory_path", video.directoryPath);
			outState.putBoolean("video_ready", video.complete);
			outState.putBoolean("video_successfully_uploaded",
					video.uploaded);
			outState.putString("video_title", video.title);
			outState.putString("video_metadata",
					new Gson().toJson(video.metadata));
			outState.putDouble("video_duration", video.duration);
			outState.putString("video_server_id", video.serverId);
		}
		outState.putBoolean("vo_dev_enabled", voiceDevEnabled);
		outState.putBoolean("vo_player_enabled", voicePlayerEnabled);
		outState.putBoolean("vo_track_exists", voiceTrackExists);
		outState.putBoolean("line_and_email", lineAndEmail);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets each non-null slot from its saved flag, defaulting to off; any Throwable is logged so a
	 * resume never fails because of it.
	 */
	private void restoreShareToggles() {
		try {
			SharedPreferences prefs = Norratia.getSharedPreferences();
			for (int i = 0; i < 4; i++) {
				if (this.shareTargets[i] != null) {
					setShareEnabled(i, prefs.getBoolean(
							"shareOn" + this.shareTargets[i].getName(), false));
				}
			}
		} catch (Throwable t) {
			Norratia.Logger.error("Something went wrong in onResume()!");
			t.printStackTrace();
		}
	}

	/**
	 * Writes the preference and the slot's selected state together on the UI thread, so the stored
	 * flag and the highlight stay in step.
	 */
	private void setShareEnabled(final int num, final boolean enabled) {
		final Activity activity = getActivity(); // Need to fetch it here in case we
										// detach the fragment later
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ShareFragment.this.shareTargets[num] == null) {
					return;
				}
				SharedPreferences prefs = Norratia.getSharedPreferences();
				prefs.edit()
						.putBoolean(
								"shareOn"
										+ ShareFragment.this.shareTargets[num]
												.getName(), enabled).apply();
				shareOptionLayouts[num].setSelected(enabled);
			}
		});
	}

	// flips the saved share setting; returns true if it is now on
	private boolean toggleShare(int num) {
		// A null slot changes nothing and returns false. Example: a stored false writes true and
		// returns true; a stored true writes false and returns false.
		if (shareTargets[num] != null) {
			SharedPreferences prefs = Norratia.getSharedPreferences();
			boolean enabled = prefs.getBoolean(
					"shareOn" + shareTargets[num].getName(), false);
			setShareEnabled(num, !enabled);
			if (!enabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows one of three states: the toggle for an existing track, a hint that opens settings or
	 * an enabled notice when there is no track, or nothing when the overlay is off.
	 */
	private void updateVoiceOverlay() {
		// Cleared first because onChanged calls this again, and an earlier settings click handler
		// must not linger.
		voiceStatusText.setOnClickListener(null);
		voiceStatusText.setText(NorratiaUtils.getResourceId("string",
				"norratiaVoiceOverlay"));
		if (voiceDevEnabled) {
			if (voiceTrackExists) {
				// With a track present, the toggle follows the player's choice.
				voiceToggle.setChecked(voicePlayerEnabled);
			} else {
				if (!voicePlayerEnabled) {
					voiceStatusText.setText(NorratiaUtils.getResourceId(
							"string", "norratiaEnableVoiceOverlay"));
					voiceStatusText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the system settings screen so the user can enable voice
							// recording.
							getActivity().startActivityForResult(
									new Intent(android.provider.Settings.ACTION_SETTINGS),
									0);
						}
					});
					voiceStatusText.setOnTouchListener(new TouchHighlightListener());
				} else {
					voiceStatusText.setText(NorratiaUtils.getResourceId(
							"string", "norratiaVoiceOverlayEnabledExclamation"));
				}
				voiceToggle.setVisibility(View.GONE);
			}
		} else {
			rootView.findViewById(
					NorratiaUtils.getResourceId("id", "voiceOverlayDivider"))
					.setVisibility(View.GONE);
			rootView.findViewById(
					NorratiaUtils.getResourceId("id", "voiceOverlayStatus"))
					.setVisibility(View.GONE);
			voiceToggle.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onChanged() {
		// Re-reads the voice recording setting and redraws the voice section to match.
		voicePlayerEnabled = NorratiaSettings.getVoiceRecordingOn();
		updateVoiceOverlay();
	}

	/**
	 * INVISIBLE rather than GONE keeps the thumbnail and description space, so the layout does not
	 * jump.
	 */
	final void showNoVideo() {
		thumbnailButton.setVisibility(View.INVISIBLE);
		thumbnailOverlay.setVisibility(View.GONE);
		descriptionField.setVisibility(View.INVISIBLE);
		shareButton.setText(NorratiaUtils.getResourceId("string",
				"norratiaNoVideoAvailable"));
		shareButton.setEnabled(false);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Synchronized so concurrent calls do not interleave the video assignment and listener setup.
	 */
	final synchronized void showVideo(final Video video) {
		this.video = video;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// loads the thumbnail off the UI thread
				final Bitmap thumbnail = video.getThumbnail();

				final Activity activity = getActivity();
				// The fragment may have detached while the thumbnail loaded; then the result is
				// dropped.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (thumbnail != null) {
							thumbnailButton.setImageBitmap(thumbnail);
						} else {
							// A missing thumbnail clears any image left from an earlier video.
							thumbnailButton.setImageDrawable(null);
						}
					}

				});

			}

		}).start();

		// The listener keeps the activity from now, so later clicks do not depend on getActivity.
		thumbnailButton.setOnClickListener(new ReplayClickListener(getActivity()));
		thumbnailButton.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				// A touch that leaves the button's bounds restores full opacity and is not
				// handled, so a drag-off does not leave the thumbnail dimmed.
				if ((x < 0) || (x > v.getWidth()) || (y < 0)
						|| (y > v.getHeight())) {
					thumbnailButton.setImageAlpha(0xFF);
					return false;
				}
				switch (event.getAction()) {
				case android.view.MotionEvent.ACTION_DOWN:
					// Dims the image to about half opacity while pressed; up or cancel restores
					// it.
					thumbnailButton.setImageAlpha(0x80);
					break;
				case android.view.MotionEvent.ACTION_UP:
				case android.view.MotionEvent.ACTION_CANCEL:
					thumbnailButton.setImageAlpha(0xFF);
					break;
				}
				return false;
			}

		});
		// The upload listener captures this video, while ReplayClickListener reads the fragment's
		// video field at click time.
		shareButton
				.setOnClickListener(new UploadClickListener(this, video));
		shareButton.setText(NorratiaUtils.getResourceId("string",
				"norratiaShare"));
		shareButton.setEnabled(true);
		thumbnailButton.setVisibility(View.VISIBLE);
		thumbnailOverlay.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Opens the replay screen with the video URI, serialized as JSON in the "serialized" extra.
	 */
	final class ReplayClickListener implements View.OnClickListener {
		private Activity activity;

		ReplayClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(View v) {
			Intent videoReviewActivityIntent = new Intent(activity,
					ReplayActivity.class);
			ReplayVideoPlayerIntentModel intentModel = new ReplayVideoPlayerIntentModel();
			intentModel.video_uri = video.getVideoUri();
			// The voice URI is added only when the video has a voice track, voice recording is on
			// in settings and the toggle is checked, the same test the upload uses.
			if (video.hasVoiceTrack() && NorratiaSettings.getVoiceRecordingOn()
					&& voiceToggle.isChecked()) {
				intentModel.voice_uri = video.getVoiceUri();
			}
			videoReviewActivityIntent.putExtra("serialized", new Gson()
					.toJson(intentModel));
			activity.startActivityForResult(videoReviewActivityIntent, 0);
		}
	}

	/**
	 * Builds and starts the upload for the captured video from the enabled share slots and the
	 * typed description.
	 */
	final class UploadClickListener implements View.OnClickListener {
		private ShareFragment fragment;
		private Video video;

		UploadClickListener(ShareFragment fragment, Video video) {
			this.fragment = fragment;
			this.video = video;
		}

		@Override
		public final void onClick(View view) {
			// Without a network, it only shows a dialog and leaves the UI unlocked.
			if (!NorratiaUtils.isNetworkAvailable()) {
				new NoInternetDialog().show(getActivity().getFragmentManager(), null);
				return;
			}

			// Locks the description, share button and slots; uploaderDone is what unlocks them.
			descriptionField.setFocusable(false);
			descriptionField.setFocusableInTouchMode(false);
			descriptionField.setEnabled(false);

			shareButton.setText(NorratiaUtils.getResourceId("string",
					"norratiaUploading"));
			shareButton.setEnabled(false);
			for (LinearLayout shareOptionLayout : shareOptionLayouts) {
				shareOptionLayout.setEnabled(false);
			}

			// An empty description is mapped to null, so the null checks below choose the
			// defaults; the user title keeps the typed text.
			String typedTitle = descriptionField.getEditableText().toString();
			String userTitle = typedTitle.isEmpty() ? null : typedTitle;

			UploadBuilder uploadBuilder = new UploadBuilder();
			SharedPreferences prefs = Norratia.getSharedPreferences();
			// Slots that are null or switched off in preferences are skipped; each remaining slot
			// gets its own ShareModel.
			for (int i = 0; i < fragment.shareTargets.length; i++) {
				if ((fragment.shareTargets[i] == null)
						|| !prefs.getBoolean(
								"shareOn" + fragment.shareTargets[i].getName(),
								false)) {
					continue;
				}
				// different title for stream vs. email
				ShareModel shareModel = new ShareModel();
				// Each service gets its own title and description defaults. Example with app name
				// Demo and typed text Run: NicoNico gets "[Demo] Run", YouTube gets "[Demo]Run",
				// and email gets "Run" with the default email body.
				if (fragment.shareTargets[i] instanceof EmailShare) {
					shareModel.source = ShareModel.Source.EMAIL;
					shareModel.title = userTitle != null ? userTitle
							: NorratiaSettings.getDefaultEmailSubject();
					shareModel.description = NorratiaSettings
							.getDefaultEmailBody();
				} else if (fragment.shareTargets[i] instanceof FacebookShare) {
					shareModel.source = ShareModel.Source.FACEBOOK;
					shareModel.title = userTitle != null ? userTitle
							: NorratiaSettings.getDefaultVideoTitle();
					shareModel.description = NorratiaSettings
							.getDefaultFacebookDescription();
					// The access token is attached only when one is stored; otherwise the model
					// goes without it.
					OAuthToken token = FacebookShare.getStoredToken();
					if (token != null) {
						shareModel.access_token = token.getToken();
					}
				} else if (fragment.shareTargets[i] instanceof LineShare) {
					shareModel.source = ShareModel.Source.LINE;
					shareModel.title = userTitle != null ? userTitle
							: NorratiaSettings.getDefaultVideoTitle();
				} else if (fragment.shareTargets[i] instanceof NicoNicoShare) {
					shareModel.source = ShareModel.Source.NICO_NICO;
					shareModel.title = "["
							+ NorratiaSettings.getApplicationName() + "] "
							+ (userTitle != null ? userTitle
									: NorratiaSettings.getDefaultVideoTitle());
					shareModel.description = NorratiaSettings
							.getDefaultNiconicoDescription();
					OAuthToken token = NicoNicoShare.getStoredToken();
					if (token != null) {
						shareModel.access_token = token.getToken();
						shareModel.refresh_token = token.getRefreshToken();
					}
				} else if (fragment.shareTargets[i] instanceof TwitterService) {
					shareModel.source = ShareModel.Source.TWITTER;
					shareModel.title = userTitle != null ? userTitle
							: NorratiaSettings.getDefaultTweet();
					shareModel.description = NorratiaSettings
							.getDefaultTwitterDescription();
				} else if (fragment.shareTargets[i] instanceof YouTubeService) {
					shareModel.source = ShareModel.Source.YOUTUBE;
					shareModel.title = "["
							+ NorratiaSettings.getApplicationName() + "]"
							+ (userTitle != null ? userTitle
									: NorratiaSettings.getDefaultVideoTitle());
					shareModel.description = NorratiaSettings
							.getDefaultYoutubeDescription();
					OAuthToken token = YouTubeService.getStoredToken();
					if (token != null) {
						shareModel.access_token = token.getToken();
						shareModel.refresh_token = token.getRefreshToken();
					}
				} else if (fragment.shareTargets[i] instanceof KakaoShare) {
					shareModel.source = ShareModel.Source.KAKAOTALK;
					shareModel.title = (userTitle != null && !userTitle
							.isEmpty()) ? userTitle : NorratiaSettings
							.getDefaultKakaotalkText();
				}
				// A service matching none of the branches leaves source null and is not added.
				if (shareModel.source != null) {
					uploadBuilder.addShare(shareModel);
				}
			}
			// Gets the raw typed text, possibly empty, unlike the null-mapped userTitle used for
			// the share models.
			uploadBuilder.setUserTitle(typedTitle);
			uploadBuilder.setVideoDirectory(video.directoryPath);
			uploadBuilder.setLocalId(video.id);
			uploadBuilder
					.setVoiceEnabled(video.hasVoiceTrack()
							&& NorratiaSettings.getVoiceRecordingOn()
							&& voiceToggle.isChecked());

			try {
				// Device and build details go into the video's metadata before it is copied to the
				// builder; a JSONException is only logged, and the upload goes on with whatever
				// was added.
				video.addMetadata(1000, "NorratiaInfoFingerprint",
						Build.FINGERPRINT);
				video.addMetadata(1000, "NorratiaInfoDevice",
						Norratia.getDevice());
				video.addMetadata(1000, "NorratiaInfoBoard",
						Norratia.getBoard());
				video.addMetadata(1000, "NorratiaInfoID", Build.ID);
				video.addMetadata(1000, "NorratiaInfoVersion",
						Integer.toString(Build.VERSION.SDK_INT));
			} catch (JSONException e) {
				Norratia.Logger
						.warn("Unable to attach Norratia metadata to video!");
				e.printStackTrace();
			}
			uploadBuilder.setMetadata(video.metadata);
			uploadBuilder.setServerId(video.serverId);
			uploadBuilder.setVideoHash(video.videoHash);
			uploadBuilder.setTampered(video.tampered);
			// A video already uploaded with a known server id is sent as a reshare; otherwise the
			// progress overlay is shown, and videoUploadStarted or uploaderDone hides it.
			if (video.uploaded && video.serverId != null) {
				uploadBuilder.markReshare(true);
			} else {
				TabBuilder.showProgress((ViewGroup) getActivity().findViewById(
						NorratiaUtils.getResourceId("id", "mainlayout")));
			}
			// Registered before the service starts so no upload callback is missed; uploaderDone
			// removes it again.
			UploadTask.addListener(ShareFragment.this);
			Intent uploadIntent = uploadBuilder.buildUploadIntent();
			fragment.getActivity().startService(uploadIntent);
		}
	}

	@Override
	public final void videoUploadStarted(String localId) {
		// Callbacks for other local videos are ignored; this test guards each upload callback that
		// acts.
		if ((video.id == null) || !video.id.equals(localId)) {
			return;
		}

		// The upload has begun, so the progress overlay is taken down; a failure is only logged.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TabBuilder.hideProgress((ViewGroup) getActivity().findViewById(
							NorratiaUtils.getResourceId("id", "mainlayout")));
				} catch (Throwable t) {
					Norratia.Logger
							.error("Something went wrong when starting uploading!");
				}
			}
		});
	}

	@Override
	public final void videoUploadFinished(String localId) {
	}

	@Override
	public final void uploadStarted(String localId, int size) {
	}

	@Override
	public final void uploadProgressed(String localId, float percentage) {
	}

	@Override
	public final void uploadFinished(String localId) {
	}

	@Override
	public final void voiceUploadStarted(String localId) {
	}

	@Override
	public final void voiceUploadFinished(String localId) {
	}

	@Override
	public final void receivedVideoId(String localId, String serverId) {
		if ((video.id == null) || !video.id.equals(localId)) {
			return;
		}

		// Storing the server id means the next press, once uploaded, is sent as a reshare.
		video.serverId = serverId;
	}

	@Override
	public final void uploaderDone(String localId, final boolean success) {
		if ((video.id == null) || !video.id.equals(localId)) {
			return;
		}
		// Recorded before the UI update so a later press knows whether to reshare.
		video.uploaded = success;

		// Unlocks everything the upload click locked, unregisters from upload events and labels
		// the button Share on success or Retry on failure.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					TabBuilder.hideProgress((ViewGroup) getActivity().findViewById(
							NorratiaUtils.getResourceId("id", "mainlayout")));
					shareButton.setEnabled(true);
					descriptionField.setEnabled(true);
					descriptionField.setFocusable(true);
					descriptionField.setFocusableInTouchMode(true);
					for (LinearLayout shareOptionLayout : shareOptionLayouts) {
						shareOptionLayout.setEnabled(true);
					}
					UploadTask.removeListener(ShareFragment.this);
					if (success) {
						shareButton.setText(NorratiaUtils.getResourceId(
								"string", "norratiaShare"));
					} else {
						shareButton.setText(NorratiaUtils.getResourceId(
								"string", "norratiaRetry"));
					}
				} catch (Throwable t) {
					Norratia.Logger
							.error("Something went wrong when finishing uploading!");
				}
			}
		});
	}

	@Override
	public final void shareTo(List<ShareModel> models, String localId,
			String description) {
		// Only acts for the shown video; in modelMap a later model with the same source replaces
		// an earlier one.
		if ((video.id == null) || !video.id.equals(localId)) {
			return;
		}

		HashMap<ShareModel.Source, ShareModel> modelMap = new HashMap<ShareModel.Source, ShareModel>();
		for (ShareModel model : models) {
			modelMap.put(model.source, model);
		}

		this.lineAndEmail = false;
		// When both LINE and email are requested and configured, LINE is held back and its
		// arguments saved, so the two are not launched at once.
		if (modelMap.containsKey(ShareModel.Source.LINE)
				&& modelMap.containsKey(ShareModel.Source.EMAIL)
				&& targetsBySource.containsKey(ShareModel.Source.LINE)
				&& targetsBySource.containsKey(ShareModel.Source.EMAIL)) {
			this.lineAndEmail = true;
			this.pendingLocalId = localId;
			this.pendingMessage = description;
			this.pendingLineModel = modelMap.get(ShareModel.Source.LINE);
		}

		for (ShareModel.Source source : modelMap.keySet()) {
			// Every other requested source that has a configured service is shared now; sources
			// without one are skipped.
			if ((!lineAndEmail || (source != ShareModel.Source.LINE))
					&& targetsBySource.containsKey(source)) {
				targetsBySource.get(source).share(this, description,
						modelMap.get(source));
			}
		}
	}

	@Override
	public final void onShareResult(int resultCode) {
		// Only this result code acts; any other is ignored.
		if (resultCode == 12345) {
			// Runs the held-back LINE share only if it belongs to the shown video, then clears all
			// pending state so it cannot fire twice.
			if (lineAndEmail && (video.id != null)
					&& video.id.equals(pendingLocalId)) {
				targetsBySource.get(ShareModel.Source.LINE).share(this,
						pendingMessage, pendingLineModel);
				lineAndEmail = false;
				pendingLocalId = null;
				pendingMessage = null;
				pendingLineModel = null;
			}
			// Hides the keyboard after a handled share result.
			TabBuilder.hideKeyboard(getActivity(), getView());
		}
	}

	@Override
	public final void onAuthChange(final String source, final boolean success) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a failed or revoked authorization acts: the matching slot is found by
					// service name and switched off; a success changes nothing.
					if (!success) {
						// e.g. someone de-authorized a service
						int targetNum = -1;
						for (int i = 0; i < 4; i++) {
							if ((shareTargets[i] != null)
									&& shareTargets[i].getName().equals(source)) {
								targetNum = i;
								break;
							}
						}
						// A service that is not in any slot is ignored.
						if (targetNum < 0) {
							return;
						}

						setShareEnabled(targetNum, false);
					}
				} catch (Throwable t) {
					Norratia.Logger
							.error("Something went wrong during an authentication change!");
				}
			}
		});
	}

	@Override
	public final void onUsernameUpdate(String serviceName) {
	}

	@Override
	public final void localVideoReady(final Video video) {
		// Shows whichever video arrives, with no local id check, on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showVideo(video);
			}
		});
	}

	@Override
	public final void localVideoFailed(Video sharedVideo) {
		// Switches to the no-video state on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNoVideo();
			}
		});
	}
}
