package com.norratia.android;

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

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.norratia.android.providers.EmailProvider;
import com.norratia.android.providers.FacebookProvider;
import com.norratia.android.providers.TwitterProvider;
import com.norratia.android.providers.YouTubeProvider;

/**
 * Lets the user pick share targets, watch the upload state of the last recording and start the
 * upload. Indices 0-3 are Facebook, Twitter, YouTube and Email in every array here.
 */
public final class ShareFragment extends a.a.a.a.e implements AuthListener {
	LinearLayout[] shareOptionLayouts = new LinearLayout[4];
	private TextView[] shareOptionLabels = new TextView[4];
	com.norratia.android.providers.ServiceProvider[] shareTargets = new com.norratia.android.providers.ServiceProvider[4];

	com.norratia.android.core.Recording currentRecording;
	com.norratia.android.core.Recording uploadingRecording;
	ImageButton thumbnailButton;
	private ImageView thumbnailOverlay;
	Button shareButton;
	EditText descriptionField;
	private ProgressBar progressBar;
	ShareOptions shareOptions;

	private int setupStep;
	private ShareStatusListener l;

	Activity activity;

	@Override
	public void a(Activity act) {
		super.a(act);
		activity = act;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			setupStep = 0;
			l = new ShareStatusListener(this);
			setupStep++;

			View view = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), container, false);
			thumbnailButton = (ImageButton)view.findViewById(Norratia.getResourceIdByName("id", "thumbnailButton"));
			thumbnailOverlay = (ImageView)view.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));
			shareButton = (Button)view.findViewById(Norratia.getResourceIdByName("id", "share"));
			descriptionField = (EditText)view.findViewById(Norratia.getResourceIdByName("id", "description"));
			
			shareTargets[0] = new FacebookProvider();
			shareTargets[1] = new TwitterProvider();
			shareTargets[2] = new YouTubeProvider();
			shareTargets[3] = new EmailProvider();

			// The 2x2 grid ids share_j_k map to index 2*j+k, so share_1_0 is index 2, YouTube.
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					shareOptionLayouts[2*j+k] = (LinearLayout)view.findViewById(
							Norratia.getResourceIdByName("id", "share_"+j+"_"+k));
					shareOptionLabels[2*j+k] = (TextView)view.findViewById(
							Norratia.getResourceIdByName("id", "share_"+j+"_"+k+"_text"));
					shareOptionLabels[2*j+k].setText(shareTargets[2*j+k].getLabel().toUpperCase(Locale.ENGLISH));

				}
			}

			progressBar = (ProgressBar)view.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar"));

			// Toggles are read back from preferences so earlier choices show again when the view
			// is rebuilt.
			restoreShareToggles();

			for (int i = 0; i < 4; i++) {

				final int index = i;

				shareOptionLayouts[i].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = Norratia.getSharedPreferences();
						// The stored preference, not the view's selected state, is the source of
						// truth for each toggle.
						boolean prevStateOn = prefs.getBoolean("shareOn"+shareTargets[index].getName(), false);
						setShareOn(index, !prevStateOn);
						if (!prevStateOn) {
							// Offline, the toggle is flipped back to its earlier value and no
							// login is tried.
							if (!a.a.a.c.a_2.a(h())) {
								new NoInternetDialog().show(h().getFragmentManager(), null);
								prefs = Norratia.getSharedPreferences();
								prevStateOn = prefs.getBoolean("shareOn"+shareTargets[index].getName(), false);
								setShareOn(index, !prevStateOn);
								return;
							}

							shareTargets[index].login(h());
						}	
					}

				});

			}

			setupStep++;
			Norratia.getAuthCenter().addAuthListener(this);
			setupStep++;
			currentRecording = Norratia.getLastVideo();
			setupStep++;
			// Attaching the listener lets upload and video-ready events reach this fragment; it is
			// cleared in e().
			currentRecording.statusListener = l;
			setupStep++;
			// A recording that is not cancelled is still being prepared, so sharing stays disabled
			// until the listener calls showVideo.
			if (!currentRecording.cancelled) {			
				thumbnailButton.setVisibility(View.VISIBLE);
				thumbnailOverlay.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
				shareButton.setText(Norratia.getResourceIdByName("string", "norratiaWorking"));
				shareButton.setEnabled(false);	
			} else {
				showVideo(currentRecording);
			}
			setupStep++;
			return view;
		} catch (Exception e) {
			Norratia.NorratiaLogger.debugWithTag("ShareFragment",
					"There was an error in onCreateView, progress = " + setupStep);
			// Returning null leaves the fragment with no view instead of crashing the host.
			return null;
		}

	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
	}

	@Override
	public void c() {
		super.c();
	}

	@Override
	public void p() {
		super.p();
		restoreShareToggles();
	}

	@Override
	public void q() {
		super.q();
	}

	@Override
	public void d() {
		super.d();
	}

	@Override
	public void e() {
		super.e();
		// Detaching stops callbacks that would touch views this fragment no longer owns.
		currentRecording.statusListener = null;
		Norratia.getAuthCenter().removeAuthListener(this);
	}

	@Override
	public void r() {
		super.r();
	}

	@Override
	public void a() {
		super.a();
	}

	private void restoreShareToggles() {
		SharedPreferences prefs = Norratia.getSharedPreferences();
		for (int i = 0; i < 4; i++) {
			final boolean prevStateOn = prefs.getBoolean("shareOn"+shareTargets[i].getName(), false);
			setShareOn(i, prevStateOn);
		}
	}

	/**
	 * Writes the preference and the selected state together on the UI thread, so both stay in step
	 * whatever thread calls this.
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

	void showNoVideo() {
		thumbnailButton.setVisibility(View.INVISIBLE);
		thumbnailOverlay.setVisibility(View.GONE);
		descriptionField.setVisibility(View.INVISIBLE);
		shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaNoVideoAvailable"));
		shareButton.setEnabled(false);

		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Decoding the thumbnail runs on a worker thread; only setting the bitmap goes back to the UI
	 * thread.
	 */
	synchronized void showVideo(final com.norratia.android.core.Recording recording) {
		uploadingRecording = recording;
		Thread thumbnailLoader = new Thread(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = BitmapFactory.decodeFile(recording.getThumbnailPath());
				// An undecodable thumbnail means no usable video, so an error is shown and the
				// activity closes.
				if (bitmap == null) {
					String message = activity.getString(Norratia.getResourceIdByName("string", "norratiaNoCompleteVideoAvailable"));
					DialogFragment df = new ErrorDialogFragment(message);
					df.show(activity.getFragmentManager(), message);
					h().finish();

					return;
				}
				h().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						thumbnailButton.setImageBitmap(bitmap);
						thumbnailButton.setScaleType(ScaleType.CENTER_CROP);


					}

				});
			}

		});

		thumbnailLoader.start();

		thumbnailButton.setOnClickListener(new ReplayClickListener(activity));
		shareButton.setOnClickListener(new ShareClickListener(this, recording));

		shareButton.setOnTouchListener(new ShareTouchListener());

		shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
		shareButton.setEnabled(true);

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
				// Recording length is read from rating and cut to whole units.
				videoEvent.put("Video Length", (int)fragment.uploadingRecording.rating);		
			} catch (JSONException e1) {}
			intent.putExtra("video_url", fragment.uploadingRecording.getVideoPath());
			intent.putExtra("title", fragment.uploadingRecording.title);
			intent.putExtra("video_id", fragment.uploadingRecording.s3Key);
			activity.startActivityForResult(intent, 0);
		}

	}

	final class ShareClickListener implements OnClickListener {

		private com.norratia.android.core.Recording recording;
		private ShareFragment fragment;
		private ShareFragment outerFragment;

		ShareClickListener(ShareFragment shareFragment, com.norratia.android.core.Recording recording) {
			outerFragment = ShareFragment.this;
			fragment = shareFragment;
			this.recording = recording;
		}

		public void onClick(View v) {
			if (!a.a.a.c.a_2.a(outerFragment.h())) {
				new NoInternetDialog().show(outerFragment.h().getFragmentManager(), null);
				return;
			}
			ViewGroup vg = (ViewGroup) outerFragment.activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
			a.a.a.c.a_2.a(vg);
			String description = descriptionField.getText().toString();

			String defaultTitle = Norratia.getDefaultVideoTitle();

			Norratia.NorratiaLogger.info("Setting video title to default: "+defaultTitle);
			recording.title = defaultTitle;

			// Title fallback: the default title, else "<app name> gameplay", else an empty string.
			if (recording.title == null || recording.title.equals("")) {
				if (Norratia.getApplicationName() == null || Norratia.getApplicationName().equals("")) {
					recording.title = "";
				} else {
					recording.title = Norratia.getApplicationName()+" gameplay";
				}
			}

			Norratia.NorratiaLogger.info("Video Title: "+recording.title);

			// Inputs are locked while uploading so the caption and targets cannot change under the
			// upload; onUploadCompleted unlocks them.
			descriptionField.setFocusable(false);
			descriptionField.setFocusableInTouchMode(false);
			descriptionField.setEnabled(false);
			for (int j = 0; j < 4; j++) {
				shareOptionLayouts[j].setEnabled(false);
			}

			SharedPreferences prefs = Norratia.getSharedPreferences();
			shareOptions = new ShareOptions();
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

			recording.upload(shareOptions);

			// If the video id is already known, email goes out now; otherwise onVideoIdReady sends
			// it later.
			if ((recording.s3Key != null) && shareOptions.destinations.contains(outerFragment.shareTargets[3].getName())) {
				outerFragment.sendEmail(recording.s3Key, shareOptions.caption);
			}

			shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
			shareButton.setText(Norratia.getResourceIdByName("string", "norratiaUploading"));
			shareButton.setEnabled(false);

		}

	}

	final class ShareTouchListener implements OnTouchListener {

		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
				view.invalidate();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.getBackground().clearColorFilter();
				view.invalidate();
				break;
			}

			// Returning false lets the click listener still get the event after the press tint.
			return false;

		}

	}

	void onUploadCompleted() {
		ViewGroup vg = (ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
		a.a.a.c.a_2.b(vg);
		ShareOptions options = shareOptions;
		String id = uploadingRecording.s3Key;


		
		SharedPreferences prefs = Norratia.getSharedPreferences();
		boolean success = false;
		// Shares to each enabled target using the current preferences, not the set saved at upload
		// time. The toast shows when at least one target is on.
		for (int i = 0; i < 4; i++) {
			if (prefs.getBoolean("shareOn"+shareTargets[i].getName(), false)) {
				shareTargets[i].share(uploadingRecording.s3Key, shareOptions.caption);
				success = true;
			}
		}
		if (success) {
			Toast.makeText(activity, Norratia.getString("norratiaSuccess"), Toast.LENGTH_SHORT).show();
		}

		uploadingRecording.uploadState = com.norratia.android.core.Recording.UploadState.KC_UPLOAD_COMPLETED;

		shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
		shareButton.setEnabled(true);

		descriptionField.setEnabled(true);
		descriptionField.setFocusable(true);
		descriptionField.setFocusableInTouchMode(true);
		for (int j = 0; j < 4; j++) {
			shareOptionLayouts[j].setEnabled(true);
		}


	}

	/**
	 * The button stays disabled after a failure; the listener resets the upload state to ready.
	 */
	void onUploadFailed() {
		shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaUploadFailed"));
		shareButton.setEnabled(false);

		ViewGroup vg = (ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
		a.a.a.c.a_2.b(vg);
	}

	void clearOverlay() {
		ViewGroup vg = (ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
		a.a.a.c.a_2.b(vg);
	}
	
	@Override
	public void onLoginStarted(String c) {
	}
	
	@Override
	public void onLoginFinished(String c, boolean success) {
    // Attempt to reverse failed login
    if (!success) {
      int j = -1;
      for (int k = 0; k < 4; k++) {
        if (shareTargets[k].getName().equals(c)) {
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

		// Only runs when Email is a chosen destination, so a second call from onVideoIdReady does
		// nothing otherwise.
		if (!shareOptions.destinations.contains("Email")) {
			return;
		}

		String subject = "";
		if (Norratia.getDefaultEmailSubject() != null) {
			subject = Norratia.getDefaultEmailSubject();
		}

		String message = caption;
		if (caption == null) {
			message = "";
		}
		// An empty caption falls back to the default body; the link is always appended, after a
		// blank line when there is text.
		if (message.equals("") && (Norratia.getDefaultEmailBody() != null)) {
			message = Norratia.getDefaultEmailBody();
		}

		if (!message.equals("")) {
			message += "\n\n";
		}

		message += "https://www.clipshare.example/v/"+id;

		Intent emailTo = new Intent(Intent.ACTION_SENDTO);
		emailTo.setType("message/rfc822");
		emailTo.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailTo.putExtra(Intent.EXTRA_TEXT, message);
		emailTo.setData(Uri.parse("mailto:"));
		emailTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		a(Intent.createChooser(emailTo, "Send email..."), 1);

	}

}
