/*
 * Lets the user pick share targets for a recorded video, add a caption and upload it. Four
 * SocialService targets appear as a 2x2 grid of toggles. Each toggle's on/off state is persisted
 * in shared preferences under "shareOn" plus the service name, and every later step rereads those
 * preferences. ShareStatusListener forwards recording events: showVideo enables the share button,
 * ShareClickListener locks the controls and starts the upload, and onUploadCompleted shares to
 * each enabled target and unlocks them. Failed logins reported through the auth center switch the
 * matching toggle back off.
 */
package com.norratia.android;

import app.sdk.common.ui.BaseFragment;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;
import app.util.NorratiaUtils;
import com.norratia.android.ui.util.TabBuilder;

public final class ShareFragment extends BaseFragment implements AuthListener {
	/**
	 * Index i in these three arrays refers to the same target, and 2*j+k maps grid cell share_j_k
	 * to that index.
	 */
	LinearLayout[] shareOptionLayouts = new LinearLayout[4];
	private TextView[] shareOptionLabels = new TextView[4];
	SocialService[] shareTargets = new SocialService[4];

	/**
	 * Drives the initial view. ShareStatusListener matches local-video events against this object
	 * by identity.
	 */
	com.norratia.android.core.VideoRecording currentRecording;
	/**
	 * Set by showVideo. Upload events, the replay button and onUploadCompleted all act on this
	 * recording.
	 */
	com.norratia.android.core.VideoRecording uploadingRecording;
	ImageButton thumbnailButton;
	private ImageView thumbnailOverlay;
	Button shareButton;
	EditText descriptionField;
	TextView voiceOverlayStatus;
	ToggleButton voiceOverlayToggle;
	ProgressBar progressBar;
	/**
	 * Built anew on each share tap, then read later by sendEmail and onUploadCompleted.
	 */
	ShareOptions shareOptions;

	// The 1.2.7 share flow (ShareVideoListener) works on these.
	Video video;
	Video selectedVideo;
	Sharer sharer;
	TextView progressText;
	ImageView retryButton;

	private int setupStep;
	private ShareStatusListener statusListener;

	/**
	 * Set in onAttach. setShareOn posts to this activity's UI thread, so toggles cannot change
	 * before attach.
	 */
	Activity activity;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			// setupStep counts finished stages for the log in the catch block, which returns a
			// null view on any failure.
			setupStep = 0;
			statusListener = new ShareStatusListener(this);
			setupStep++;

			View view = inflater.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_fragment_share"), container, false);
			thumbnailButton = (ImageButton)view.findViewById(NorratiaUtils.getResourceId("id", "thumbnailButton"));
			thumbnailOverlay = (ImageView)view.findViewById(NorratiaUtils.getResourceId("id", "thumbnailPlayOverlay"));
			shareButton = (Button)view.findViewById(NorratiaUtils.getResourceId("id", "share"));
			descriptionField = (EditText)view.findViewById(NorratiaUtils.getResourceId("id", "description"));
			
			// Targets come from registry slots 0 to 3. ShareClickListener treats slot 3 as the
			// email target.
			shareTargets[0] = SocialServiceRegistry.getService(0);
			shareTargets[1] = SocialServiceRegistry.getService(1);
			shareTargets[2] = SocialServiceRegistry.getService(2);
			shareTargets[3] = SocialServiceRegistry.getService(3);

			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					// For example, j=1 and k=0 give index 2 and the ids share_1_0 and
					// share_1_0_text.
					shareOptionLayouts[2*j+k] = (LinearLayout)view.findViewById(
							NorratiaUtils.getResourceId("id", "share_"+j+"_"+k));
					shareOptionLabels[2*j+k] = (TextView)view.findViewById(
							NorratiaUtils.getResourceId("id", "share_"+j+"_"+k+"_text"));
					// Upper-casing with Locale.ENGLISH keeps the labels the same whatever the
					// device locale.
					shareOptionLabels[2*j+k].setText(shareTargets[2*j+k].getIconName().toUpperCase(Locale.ENGLISH));

				}
			}

			progressBar = (ProgressBar)view.findViewById(NorratiaUtils.getResourceId("id", "videoProgressBar"));

			// Must run after shareTargets is filled, because the preference keys use the target
			// names.
			restoreShareToggles();

			for (int i = 0; i < 4; i++) {

				final int index = i;

				shareOptionLayouts[i].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = Norratia.getSharedPreferences();
						// Click handlers run on the UI thread, so the runOnUiThread call inside
						// setShareOn runs at once. The preference therefore already holds the
						// flipped value when it is reread below.
						boolean prevStateOn = prefs.getBoolean("shareOn"+shareTargets[index].getName(), false);
						setShareOn(index, !prevStateOn);
						if (!prevStateOn) {
							// Only switching a target on needs the network. When offline, the
							// toggle is flipped back by rereading the now-on preference and
							// inverting it, and no login starts.
							if (!NorratiaUtils.isNetworkAvailable()) {
								new NoInternetDialog().show(getActivity().getFragmentManager(), null);
								prefs = Norratia.getSharedPreferences();
								prevStateOn = prefs.getBoolean("shareOn"+shareTargets[index].getName(), false);
								setShareOn(index, !prevStateOn);
								return;
							}

							// The login result arrives through onAuthChange, which switches the
							// toggle off again if the login fails.
							shareTargets[index].login(getActivity());
						}	
					}

				});

			}

			setupStep++;
			// Paired with removeListener in onDestroyView.
			Norratia.getAuthCenter().addListener(this);
			setupStep++;
			setupStep++;
			// Attaching the listener lets upload and video-ready events reach this fragment; it is
			// cleared in onDestroyView().
			if (currentRecording != null) {
				currentRecording.statusListener = statusListener;
			}
			setupStep++;
			// With no recording, the empty state is shown. A recording that is not cancelled shows
			// its thumbnail, a progress bar and a disabled "working" button until
			// ShareStatusListener.onLocalVideoReady calls showVideo. A cancelled recording is
			// shown at once.
			if (currentRecording == null) {
				showNoVideo();
			} else if (!currentRecording.cancelled) {			
				thumbnailButton.setVisibility(View.VISIBLE);
				thumbnailOverlay.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				shareButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
				shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaWorking"));
				shareButton.setEnabled(false);	
			} else {
				showVideo(currentRecording);
			}
			setupStep++;
			return view;
		} catch (Exception e) {
			Norratia.Logger.verbose("ShareFragment",
					"There was an error in onCreateView, progress = " + setupStep + ": " + e);
			return null;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Preferences may have changed while paused, for example through onAuthChange. The view
		// check skips this when onCreateView returned null.
		if (getView() != null) {
			restoreShareToggles();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the listener set in onCreateView, so events for this recording no longer reach
		// a destroyed view.
		if (currentRecording != null) {
			currentRecording.statusListener = null;
		}
		Norratia.getAuthCenter().removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Makes each toggle's selected state match its stored preference, with a missing key counting
	 * as off.
	 */
	private void restoreShareToggles() {
		SharedPreferences prefs = Norratia.getSharedPreferences();
		for (int i = 0; i < 4; i++) {
			final boolean prevStateOn = prefs.getBoolean("shareOn"+shareTargets[i].getName(), false);
			setShareOn(i, prevStateOn);
		}
	}

	/**
	 * Flips the share toggle at index and returns its new state: true when the target is now on.
	 */
	static boolean isTargetAvailable(ShareFragment fragment, int index) {
		boolean on = !Norratia.getSharedPreferences().getBoolean("shareOn"+fragment.shareTargets[index].getName(), false);
		fragment.setShareOn(index, on);
		return on;
	}

	/**
	 * Writes the preference and the selected state together on the UI thread. Called from that
	 * thread they run immediately; otherwise they are queued, so an off-thread caller cannot
	 * reread the new value right away.
	 */
	private void setShareOn(final int index, final boolean value) {


		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences prefs = Norratia.getSharedPreferences();
				prefs.edit().putBoolean("shareOn"+shareTargets[index].getName(), value).apply();

				shareOptionLayouts[index].setSelected(value);
			}

		});


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The thumbnail and description become invisible rather than gone, so the layout keeps their
	 * space.
	 */
	void showNoVideo() {
		thumbnailButton.setVisibility(View.INVISIBLE);
		thumbnailOverlay.setVisibility(View.GONE);
		descriptionField.setVisibility(View.INVISIBLE);
		shareButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
		shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaNoVideoAvailable"));
		shareButton.setEnabled(false);

		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Records the recording as uploadingRecording first, so later upload events and the replay
	 * button refer to it.
	 */
	synchronized void showVideo(final com.norratia.android.core.VideoRecording recording) {
		uploadingRecording = recording;
		Thread thumbnailLoader = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on the worker thread. decodeFile returns null when the file is missing or
				// cannot be decoded.
				final Bitmap bitmap = BitmapFactory.decodeFile(recording.getThumbnailPath());
				final Activity hostActivity = getActivity();
				// The fragment may have been detached while decoding, and then nothing is shown.
				if (hostActivity == null) {
					return;
				}
				// Without a thumbnail the video is treated as incomplete: an error dialog is shown
				// and the host activity finishes.
				if (bitmap == null) {
					String message = activity.getString(NorratiaUtils.getResourceId("string", "norratiaNoCompleteVideoAvailable"));
					DialogFragment df = new ErrorDialogFragment(message);
					df.show(activity.getFragmentManager(), message);
					hostActivity.finish();

					return;
				}
				// Views may only be touched on the UI thread.
				hostActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						thumbnailButton.setImageBitmap(bitmap);
						thumbnailButton.setScaleType(ScaleType.CENTER_CROP);


					}

				});
			}

		});

		thumbnailLoader.start();

		// The listeners are set right away, so the button works before the thumbnail appears.
		thumbnailButton.setOnClickListener(new ReplayClickListener(activity));
		shareButton.setOnClickListener(new ShareClickListener(this, recording));

		shareButton.setOnTouchListener(new ShareTouchListener());

		shareButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
		shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaShare"));
		shareButton.setEnabled(true);

		thumbnailButton.setVisibility(View.VISIBLE);
		thumbnailOverlay.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Shows a video of the 1.2.7 share flow once it is ready: its thumbnail and the share button.
	 */
	synchronized final void bindVideo(Video video) {
		// Kept apart from uploadingRecording, so ShareStatusListener's upload events never match
		// this video.
		selectedVideo = video;
		// The bitmap is decoded off the UI thread and then put on the thumbnail button.
		new Thread(new ThumbnailLoader(this, video)).start();
		thumbnailButton.setVisibility(View.VISIBLE);
		thumbnailOverlay.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	final class ReplayClickListener implements OnClickListener {


		private Activity activity;
		private ShareFragment fragment;

		ReplayClickListener(Activity activity) {
			fragment = ShareFragment.this;
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent intent = new Intent(activity, ReplayActivity.class);
			JSONObject videoEvent = new JSONObject();
			try {
				videoEvent.put("Video Length", (int)fragment.uploadingRecording.rating);		
			} catch (JSONException e1) {}
			// Reads uploadingRecording at click time, so the replay follows whichever recording
			// showVideo set last.
			intent.putExtra("video_url", fragment.uploadingRecording.getVideoPath());
			intent.putExtra("title", fragment.uploadingRecording.title);
			intent.putExtra("video_id", fragment.uploadingRecording.s3Key);
			// Request code 0 keeps this result apart from the email chooser's request code 1.
			activity.startActivityForResult(intent, 0);
		}

	}

	final class ShareClickListener implements OnClickListener {

		private com.norratia.android.core.VideoRecording recording;
		private ShareFragment fragment;
		private ShareFragment outerFragment;

		ShareClickListener(ShareFragment shareFragment, com.norratia.android.core.VideoRecording recording) {
			outerFragment = ShareFragment.this;
			fragment = shareFragment;
			this.recording = recording;
		}

		public void onClick(View v) {
			// When offline, nothing changes: no overlay, no title and no upload.
			if (!NorratiaUtils.isNetworkAvailable()) {
				new NoInternetDialog().show(outerFragment.getActivity().getFragmentManager(), null);
				return;
			}
			ViewGroup vg = (ViewGroup) outerFragment.activity.findViewById(NorratiaUtils.getResourceId("id", "mainlayout"));
			TabBuilder.showProgress(vg);
			String description = descriptionField.getText().toString();

			String defaultTitle = NorratiaSettings.getDefaultVideoTitle();

			Norratia.Logger.info("Setting video title to default: "+defaultTitle);
			// The default title always replaces the existing one. When that title is null or
			// empty, the application name is used instead, so "Tanks" gives "Tanks gameplay". With
			// no name at all, the title is empty.
			recording.title = defaultTitle;

			if (recording.title == null || recording.title.equals("")) {
				if (NorratiaSettings.getApplicationName() == null || NorratiaSettings.getApplicationName().equals("")) {
					recording.title = "";
				} else {
					recording.title = NorratiaSettings.getApplicationName()+" gameplay";
				}
			}

			Norratia.Logger.info("Video Title: "+recording.title);

			// The caption and toggles stay locked until onUploadCompleted unlocks them.
			descriptionField.setFocusable(false);
			descriptionField.setFocusableInTouchMode(false);
			descriptionField.setEnabled(false);
			for (int j = 0; j < 4; j++) {
				shareOptionLayouts[j].setEnabled(false);
			}

			SharedPreferences prefs = Norratia.getSharedPreferences();
			shareOptions = new ShareOptions();
			// Destinations are the names of the targets whose preference is on, and the set drops
			// duplicates.
			for (int i = 0; i < 4; i++) {
				boolean shouldShare = prefs.getBoolean("shareOn"+outerFragment.shareTargets[i].getName(), false);
				if (shouldShare) {
					shareOptions.destinations.add(outerFragment.shareTargets[i].getName());
				}
			}

			shareOptions.caption = description;

			JSONObject shareEvent = new JSONObject();
			try {
				for (String destination : shareOptions.destinations) {
					shareEvent.put("Shared on "+destination, true);
				}
			} catch (Exception e) {}

			// Starts the upload, and its progress arrives through ShareStatusListener.
			recording.upload(shareOptions);

			// When the id is already known, the email goes out now; otherwise
			// ShareStatusListener.onVideoIdReady sends it once the id exists. sendEmail still
			// requires an "Email" destination.
			if ((recording.s3Key != null) && shareOptions.destinations.contains(outerFragment.shareTargets[3].getName())) {
				outerFragment.sendEmail(recording.s3Key, shareOptions.caption);
			}

			shareButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
			shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaUploading"));
			shareButton.setEnabled(false);

		}

	}

	final class ShareTouchListener implements OnTouchListener {

		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Darkens the button with a grey at alpha 128 of 255, about half opacity, while it
				// is pressed.
				view.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
				view.invalidate();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.getBackground().clearColorFilter();
				view.invalidate();
				break;
			}

			// Returning false lets the click listener still receive the tap.
			return false;

		}

	}

	/**
	 * ShareStatusListener calls this when uploadingRecording finishes. It relies on the
	 * shareOptions from the share tap for the caption.
	 */
	void onUploadCompleted() {
		ViewGroup vg = (ViewGroup) activity.findViewById(NorratiaUtils.getResourceId("id", "mainlayout"));
		TabBuilder.hideProgress(vg);
		String id = uploadingRecording.s3Key;


		
		SharedPreferences prefs = Norratia.getSharedPreferences();
		boolean success = false;
		for (int i = 0; i < 4; i++) {
			// Sharing uses the toggles as stored now, not the destinations captured at tap time.
			// The toast shows when at least one target was on.
			if (prefs.getBoolean("shareOn"+shareTargets[i].getName(), false)) {
				ShareModel shareModel = new ShareModel();
				shareModel.description = shareOptions.caption;
				shareTargets[i].share(null, uploadingRecording.s3Key, shareModel);
				success = true;
			}
		}
		if (success) {
			Toast.makeText(activity, NorratiaUtils.getString("norratiaSuccess"), Toast.LENGTH_SHORT).show();
		}

		// Marks the upload done, then unlocks the controls that ShareClickListener locked.
		uploadingRecording.uploadState = com.norratia.android.core.VideoRecording.UploadState.KC_UPLOAD_COMPLETED;

		shareButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonActive"));
		shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaShare"));
		shareButton.setEnabled(true);

		descriptionField.setEnabled(true);
		descriptionField.setFocusable(true);
		descriptionField.setFocusableInTouchMode(true);
		for (int j = 0; j < 4; j++) {
			shareOptionLayouts[j].setEnabled(true);
		}


	}

	/**
	 * Leaves the button disabled with the failure text, after ShareStatusListener has reset the
	 * recording to ready.
	 */
	void onUploadFailed() {
		shareButton.setBackgroundColor(NorratiaUtils.getColor("norratiaButtonInactive"));
		shareButton.setText(NorratiaUtils.getResourceId("string", "norratiaUploadFailed"));
		shareButton.setEnabled(false);

		ViewGroup vg = (ViewGroup) activity.findViewById(NorratiaUtils.getResourceId("id", "mainlayout"));
		TabBuilder.hideProgress(vg);
	}

	/**
	 * Hides the progress overlay shown by ShareClickListener once the upload has started.
	 */
	void clearOverlay() {
		ViewGroup vg = (ViewGroup) activity.findViewById(NorratiaUtils.getResourceId("id", "mainlayout"));
		TabBuilder.hideProgress(vg);
	}
	
	@Override
	public void onUsernameUpdate(String service) {
	}
	
	@Override
	public void onAuthChange(String service, boolean success) {
    // Attempt to reverse failed login
    if (!success) {
      // Finds the toggle index by service name. An unknown service is ignored, and a successful
      // login changes nothing.
      int j = -1;
      for (int k = 0; k < 4; k++) {
        if (shareTargets[k].getName().equals(service)) {
          j = k;
          break;
        }
      }
      if (j < 0) {
        return;
      } else {
        setShareOn(j, false);
      }
    }
  }

	void sendEmail(final String id, final String caption) {

		// Sends only when "Email" is among the chosen destination names.
		if (!shareOptions.destinations.contains("Email")) {
			return;
		}

		String subject = "";
		if (NorratiaSettings.getDefaultEmailSubject() != null) {
			subject = NorratiaSettings.getDefaultEmailSubject();
		}

		// The message is the caption, or the default body when the caption is null or empty. For
		// example, caption "Nice run" becomes "Nice run", a blank line, then the video link for
		// id.
		String message = caption;
		if (caption == null) {
			message = "";
		}
		if (message.equals("") && (NorratiaSettings.getDefaultEmailBody() != null)) {
			message = NorratiaSettings.getDefaultEmailBody();
		}

		if (!message.equals("")) {
			message += "\n\n";
		}

		message += "https://www.clipshare.example/v/"+id;

		Intent emailTo = new Intent(Intent.ACTION_SENDTO);
		emailTo.setType("message/rfc822");
		emailTo.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailTo.putExtra(Intent.EXTRA_TEXT, message);
		// The mailto: URI narrows the possible handlers to email apps.
		emailTo.setData(Uri.parse("mailto:"));
		emailTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 1 keeps the email chooser apart from the replay activity's 0.
		startActivityForResult(Intent.createChooser(emailTo, "Send email..."), 1);


	}

}
