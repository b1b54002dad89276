/*
 * Shows a recorded video with a thumbnail, a description box, a voice-overlay toggle and four
 * share-target slots, then starts an upload service with the chosen targets. onCreateView restores
 * or fetches the video state, registers the fragment with the sign-in, recorder and auth
 * notifiers, builds the views in createContentView and picks a no-video, preparing or ready state;
 * onDestroyView unregisters those listeners. Each target's on/off choice lives in shared
 * preferences under "shareOn" plus the target type, so setShareOn, toggleShareOn, syncShareToggles
 * and the upload click all read and write the same keys. Recorder and uploader callbacks are
 * posted to the UI thread, and the upload callbacks ignore ids other than the shown video's.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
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
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.norratia.android.core.VideoRecord;
import com.norratia.android.core.VideoRecorder;
import com.norratia.android.share.SharePlatform;

/**
 * Fragment for sharing video to various platforms
 */
public final class ShareFragment extends sdk.ui.base.fragment.BaseFragment implements AuthListener, SignInStatusNotifier.SignInStatusListener, VideoStatusListener
{
	
	
	/**
	 * Set in onAttach and used for runOnUiThread in setShareOn, replay launches and finding the
	 * main layout; other methods call getActivity instead.
	 */
	Activity activity;
	/**
	 * Slot i is filled from the view ids share_<row>_<col> with i = 2*row + col, so share_1_0 is
	 * slot 2; the same index is used in shareTargets and shareTargetTexts.
	 */
	LinearLayout[] shareTargetLayouts = new LinearLayout[4];			// layouts for each of the share targets
	ImageButton thumbnailButton;
	private ImageView thumbnailPlayOverlay;
	Button shareButton;
	EditText description;
	TextView voiceOverlayStatus;
	ToggleButton voiceOverlayToggle;
	private TextView[] shareTargetTexts = new TextView[4];				// names of the share targets
	private ProgressBar progressBar;									// shown while the video is being prepared
	private View rootView;
	
	/**
	 * Chosen at creation, either restored from the bundle or taken from the last recorded video,
	 * and used to decide which state onCreateView shows.
	 */
	private VideoRecord shareVideo = null;								// current video we are sharing
	/**
	 * Set only by showVideo or by restore; the upload click reads it, and the uploader callbacks
	 * compare their ids with its videoId.
	 */
	com.norratia.android.core.VideoRecord video;			// video currently shown and uploaded
	
	/**
	 * A slot stays null when its platform code has no case in createContentView; the loops over
	 * these slots skip or disable null entries.
	 */
	SharePlatform[] shareTargets = new SharePlatform[4];							// share target for each slot
	/**
	 * Keys are getType() lowercased with the default locale; onLineShareRequired looks its names
	 * up here, so a requested name matches only if it is already lower case.
	 */
	private HashMap<String, SharePlatform> shareTargetsByName = new HashMap<String, SharePlatform>();	// share targets by lower-case type
	
	private boolean voiceOverlayDevEnabled = false;
	private boolean voicePlayerEnabled = false;
	private boolean voiceTrackExists = false;
	
	/**
	 * True only while a line share is held back until onActivityResult; the three pending fields
	 * below keep the id, token and message that share needs.
	 */
	private boolean lineAndEmail = false;
	private String pendingAuthUserId = null;
	private String pendingAuthToken = null;
	private String pendingMessage = null;
	
	/**
	 * Counts completed steps of onCreateView, from 0 to 3, so the error log shows how far creation
	 * got before an exception.
	 */
	private int createStage;
	
	@Override
	public void onAttach(Activity i_activity)
	{
		super.onAttach(i_activity);
		activity = i_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		try
		{
			// First order of business is to restore variable state if needed
			createStage = 0;
			if (savedInstanceState != null)
			{
				// reload the videos from bundle
				shareVideo = new VideoRecord(
						savedInstanceState.getString("video_share_local_id", ""),
						savedInstanceState.getString("video_share_directory_path", ""));
				// Each flag is read from the key onSaveInstanceState wrote it under, so uploading
				// comes from "video_share_muxer_will_finish" and failed from
				// "video_share_successfully_uploaded"; renaming a key on one side alone loses the
				// value.
				shareVideo.ready = savedInstanceState.getBoolean("video_share_ready", false);
				shareVideo.uploading = savedInstanceState.getBoolean("video_share_muxer_will_finish", false);
				shareVideo.failed = savedInstanceState.getBoolean("video_share_successfully_uploaded", false);
				
				shareVideo.title = savedInstanceState.getString("video_share_title", null);
				
				try
				{
					// Metadata is stored as JSON text; a missing key yields "{}" and text that
					// will not parse falls back to an empty object, so metadata is a JSONObject
					// after restore either way.
					shareVideo.metadata = new JSONObject(savedInstanceState.getString("video_share_metadata", "{}"));
				}
				catch (JSONException e)
				{
					shareVideo.metadata = new JSONObject();
				}
				
				shareVideo.duration = Double.valueOf(savedInstanceState.getDouble("video_share_duration", 0));
				// thumbnailPath is stored under the "_server_id" key; the upload click later sends
				// this value as the server video id.
				shareVideo.thumbnailPath = savedInstanceState.getString("video_share_server_id", null);
				
				video = new VideoRecord(
						savedInstanceState.getString("video_local_id", ""),
						savedInstanceState.getString("video_directory_path", ""));
				video.ready = savedInstanceState.getBoolean("video_ready", false);
				video.uploading = savedInstanceState.getBoolean("video_muxer_will_finish", false);
				video.failed = savedInstanceState.getBoolean("video_successfully_uploaded", false);
				
				video.title = savedInstanceState.getString("video_title", null);
				
				try
				{
					video.metadata = new JSONObject(savedInstanceState.getString("video_metadata", "{}"));
				}
				catch (JSONException e)
				{
					video.metadata = new JSONObject();
				}
				
				video.duration = Double.valueOf(savedInstanceState.getDouble("video_duration", 0));
				video.thumbnailPath = savedInstanceState.getString("video_server_id", null);
				
				// Each of these reads false when the bundle lacks the key.
				voiceOverlayDevEnabled = savedInstanceState.getBoolean("vo_dev_enabled");
				voicePlayerEnabled = savedInstanceState.getBoolean("vo_player_enabled");
				voiceTrackExists = savedInstanceState.getBoolean("vo_track_exists");
				// Check if we even can load the native library
				if (voiceTrackExists)
				{
					// Tried only when a voice track is claimed; catching Throwable lets a failed
					// native load, such as an UnsatisfiedLinkError, just switch the voice track
					// off instead of aborting the view.
					try
					{
						System.loadLibrary("kamcordcore");
					}
					catch (Throwable t) // if we error on System.loadLibrary in a release, no reason to propogate that up
					{
						Norratia.Logger.info("Couldn't load libkamcordcore! Disabling voice track.");
						t.printStackTrace();
						voiceTrackExists = false;
					}
				}
				
				lineAndEmail = savedInstanceState.getBoolean("line_and_email");
			}
			else
			{
				// On a fresh start shareVideo comes from getLastVideo; if that is null, the
				// no-video state is shown below.
				shareVideo = Norratia.getLastVideo();
				// voiceOverlayDevEnabled decides whether any voice UI appears, while
				// voicePlayerEnabled mirrors the "voice_overlay_enabled" preference that the
				// upload and replay also check.
				voiceOverlayDevEnabled = Norratia.voiceOverlayEnabled();
				voicePlayerEnabled = Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false);
				
				voiceTrackExists  =
					(
						shareVideo != null
						&& shareVideo.hasVoice()
					);
			}
			createStage += 1;	// 1
			
			// Add ourselves as a listener for Norratia callbacks
			SignInStatusNotifier.addListener(this);
			// These three registrations are undone in onDestroyView; an exception after this point
			// leaves them in place until then.
			VideoRecorder.addListener(this);
			Norratia.getAuthCenter().addListener(this);
			createStage += 1;	// 2
	
			// Create our views and add them
			View result = createContentView(inflater, container);
			createStage += 1;	// 3
			
			// Update the views with information about the video -- or remove them if needed
			if (shareVideo == null)
			{
				// With no video the button is disabled; localVideoReady can still switch the view
				// to showVideo later if the recorder reports a video.
				showNoVideo();
			}
			else if (!shareVideo.ready) // video not ready yet
			{
				// leave thumbnail button visible
				thumbnailButton.setVisibility(View.VISIBLE);
				// The play overlay stays hidden until showVideo, so the thumbnail does not look
				// playable while the video is being prepared.
				thumbnailPlayOverlay.setVisibility(View.GONE);
				
				// show the progress bar
				progressBar.setVisibility(View.VISIBLE);
				
				// disable the button so we don't click on it
				shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
				shareButton.setText(Norratia.getResourceIdByName("string", "norratiaWorking"));
				// No click listener is attached yet; showVideo both enables the button and gives
				// it the UploadClickListener.
				shareButton.setEnabled(false);
			}
			else // videos are already ready
			{
				showVideo(shareVideo);
			}
	
			
			return result;
		}
		catch (Exception e)
		{
			Norratia.Logger.errorTagged("ShareFragment", "There was an error in onCreateView, progress = " + createStage);
			e.printStackTrace();
		}
		
		// Reached only after an exception has been logged, leaving the fragment without a view.
		return null;
	}
	
	@Override
	public void onResume2()
	{
		super.onResume2();
		// Re-reading the preferences here picks up share choices changed while the fragment was
		// paused.
		syncShareToggles();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Also drops the uploader listener added by an upload click, covering the case where
		// onUploadFinished never arrived.
		VideoUploader.removeListener(this);
		
		SignInStatusNotifier.removeListener(this);
		com.norratia.android.core.VideoRecorder.removeListener(this);
		Norratia.getAuthCenter().removeListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here must match the key and type read in onCreateView; the video keys
		// are skipped while a video is still null.
		if (shareVideo != null)
		{
			outState.putString("video_share_local_id", shareVideo.videoId);
			outState.putString("video_share_directory_path", shareVideo.directory);
			outState.putBoolean("video_share_ready", shareVideo.ready);
			outState.putBoolean("video_share_muxer_will_finish", shareVideo.uploading);
			outState.putBoolean("video_share_successfully_uploaded", shareVideo.failed);

			outState.putString("video_share_title", shareVideo.title);
			outState.putString("video_share_metadata", shareVideo.metadata.toString());
			outState.putDouble("video_share_duration", shareVideo.duration);
			outState.putString("video_share_server_id", shareVideo.thumbnailPath);
		}
		
		if (video != null)
		{
			outState.putString("video_local_id", video.videoId);
			outState.putString("video_directory_path", video.directory);
			outState.putBoolean("video_ready", video.ready);
			outState.putBoolean("video_muxer_will_finish", video.uploading);
			outState.putBoolean("video_successfully_uploaded", video.failed);
			
			outState.putString("video_title", video.title);
			outState.putString("video_metadata", video.metadata.toString());
			outState.putDouble("video_duration", video.duration);
			outState.putString("video_server_id", video.thumbnailPath);
		}
		
		// The voice flags and lineAndEmail are written whether or not any video exists.
		outState.putBoolean("vo_dev_enabled", voiceOverlayDevEnabled);
		outState.putBoolean("vo_player_enabled", voicePlayerEnabled);
		outState.putBoolean("vo_track_exists", voiceTrackExists);
		
		outState.putBoolean("line_and_email", lineAndEmail);
		super.onSaveInstanceState(outState);
	}

	// Syncs the toggles with the proper preferences
	private void syncShareToggles()
	{
		try
		{
			final SharedPreferences values = Norratia.getSharedPreferences();
			// Covers only the four slots; a null slot keeps whatever selected state its layout
			// already had.
			for (int i = 0; i < 4; ++i)
			{
				if (shareTargets[i] == null)
					continue;
				
				// Writes the stored value back through setShareOn so each layout's selected state
				// matches its preference; a missing key counts as off.
				setShareOn(i, values.getBoolean("shareOn" + shareTargets[i].getType(), false));
			}
		}
		catch (Throwable t) // if we error on this in a release, no reason to propogate that up
		{
			Norratia.Logger.error("Something went wrong in onResume()!");
			t.printStackTrace();
		}
	}
	
	private void setShareOn(final int index, final boolean on)
	{
		// The work is posted, so the preference write and the selected-state change happen on a
		// later UI pass, not before this method returns.
		activity.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again inside the runnable because it runs some time after the call.
					if (shareTargets[index] == null) return;
					
					final SharedPreferences values = Norratia.getSharedPreferences();
					// apply() saves to disk in the background but updates the in-memory
					// preferences at once, so later reads in this process see the new value.
					values.edit().putBoolean("shareOn" + shareTargets[index].getType(), on).apply();
					shareTargetLayouts[index].setSelected(on);
				}
			}
		);
	}
	
	// Flips the share toggle at the given index; returns true if it was switched on
	final boolean toggleShareOn(final int index)
	{
		if (shareTargets[index] == null) return false;
		
		// Reads the value before the posted write runs, so the returned !on is the new state; for
		// example, a stored false posts setShareOn(index, true) and returns true.
		final boolean on = Norratia.getSharedPreferences().getBoolean("shareOn" + shareTargets[index].getType(), false);
		setShareOn(index, !on);
		return !on;
	}
	
	// Loads the content view and initializes all the appropriate elements with proper values set
	private View createContentView(LayoutInflater inflater, ViewGroup container)
	{	
		rootView = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), container, false);
		thumbnailButton = (ImageButton) rootView.findViewById(Norratia.getResourceIdByName("id","thumbnailButton"));
		thumbnailPlayOverlay = (ImageView) rootView.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));
		shareButton = (Button) rootView.findViewById(Norratia.getResourceIdByName("id", "share"));
		
		description = (EditText) rootView.findViewById(Norratia.getResourceIdByName("id", "description"));
		// Hides the soft keyboard once the description loses focus; the touch interceptor below
		// clears that focus on taps outside the field.
		description.setOnFocusChangeListener(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(final View v, final boolean hasFocus)
				{
					if (!hasFocus)
					{
						final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		);
		
		voiceOverlayStatus = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayStatus"));
		voiceOverlayToggle = (ToggleButton) rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayToggle"));
		updateVoiceOverlayUi();
		voiceOverlayToggle.setOnCheckedChangeListener(new VoiceOverlayToggleListener(this));
		
		FrameLayout touchInterceptor = (FrameLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "touchInterceptor"));
		touchInterceptor.setOnTouchListener(
				new View.OnTouchListener()
				{
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(final View v, final MotionEvent event)
					{
						// Only a press that starts while the description is focused and falls
						// outside its global visible rectangle clears focus; returning false lets
						// the touch continue to the views beneath.
						if (event.getAction() == MotionEvent.ACTION_DOWN && description.isFocused())
						{
							Rect location = new Rect();
							description.getGlobalVisibleRect(location);
							if (!location.contains((int) event.getRawX(), (int) event.getRawY()))
							{
								description.clearFocus();
							}
						}
						return false;
					}
				}
			);
		
		// Set up the shareTargets
		final int[] targets = Norratia.getShareTargets();
		for (int i = 0; i < 4; ++i)
		{
			int target;
			if (i < targets.length)
				target = targets[i];
			else
				target = i;
			
			switch (target)
			{
				case 0:
					shareTargets[i] = new com.norratia.android.share.SocialPlatformOne();
					break;
						
				case 1:
					shareTargets[i] = new com.norratia.android.share.SocialPlatformTwo();
					break;
					
				case 2:
					shareTargets[i] = new com.norratia.android.share.SocialPlatformThree();
					break;
					
				case 3:
					shareTargets[i] = new com.norratia.android.share.SocialPlatformDefault();
					break;

				case 5:
					shareTargets[i] = new com.norratia.android.share.SocialPlatformFour();
					break;
					
				default:
			}
		}
		
		for (int i = 0; i < 2; ++i)
		{
			for (int j = 0; j < 2; ++j)
			{				
				// Row i and column j of the id name map to slot 2*i + j, matching the index used
				// in shareTargets.
				shareTargetLayouts[2*i + j] = (LinearLayout) rootView.findViewById(Norratia.getResourceIdByName("id", "share_" + i + "_" + j));
				shareTargetTexts[2*i + j] = (TextView) rootView.findViewById(Norratia.getResourceIdByName("id", "share_" + i + "_" + j + "_text"));
				
				// Uses the slots filled by the fallback loop above. A slot with no platform
				// (including a -1 entry) is disabled instead of named.
				if (shareTargets[2*i + j] != null)
				{
					// set the name
					shareTargetTexts[2*i + j].setText(shareTargets[2*i + j].getDisplayName().toUpperCase(Locale.ENGLISH));
	
					// Lowercased with the default locale here, while the upload click lowercases
					// the type with Locale.ENGLISH.
					shareTargetsByName.put(shareTargets[2*i + j].getType().toLowerCase(), shareTargets[2*i + j]);
				}
				else
				{
					shareTargetLayouts[2*i + j].setEnabled(false);
				}
			}
		}
		// Must be found here because showNoVideo, showVideo and the not-ready branch in
		// onCreateView all change its visibility after this method returns.
		progressBar = (ProgressBar) rootView.findViewById(Norratia.getResourceIdByName("id","videoProgressBar"));
		
		// set the toggles
		syncShareToggles();
		
		// add on click listener
		for (int i = 0; i < 4; ++i)
		{
			// Every one of the four layouts gets a listener, including disabled null slots; each
			// TabClickListener receives its slot index.
			shareTargetLayouts[i].setOnClickListener(new TabClickListener(this, i));
		}
		
		return rootView;
	}
	
	private void updateVoiceOverlayUi()
	{
		// Reset the text to default state
		voiceOverlayStatus.setOnClickListener(null);
		// Resetting the text and listener first lets repeated calls from onVoiceOverlayChanged
		// move between states without leftovers from an earlier one.
		voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlay"));

		// Three outcomes: overlay off hides the divider, status and toggle; overlay on with a
		// voice track sets the toggle to the user's preference; overlay on without a track hides
		// the toggle and shows a tap-to-enable prompt or an enabled notice.
		if (voiceOverlayDevEnabled)
		{
			if (voiceTrackExists)
			{
				// If we recorded voice, give them an option to turn it on
				voiceOverlayToggle.setChecked(voicePlayerEnabled);
			}
			else
			{
				// Otherwise explain why the voice track can't be sent
				if (!voicePlayerEnabled)
				{
					voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlay"));
					voiceOverlayStatus.setOnClickListener(new EnableVoiceOverlayClickListener(this));
				}
				else // edge condition: voice player is enabled
				{
					voiceOverlayStatus.setText(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledExclamation"));
				}
				
				voiceOverlayToggle.setVisibility(View.GONE);
			}
		}
		else
		{
			// Otherwise there is not a voice overlay enabled, so hide everything related
			rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayDivider")).setVisibility(View.GONE);
			rootView.findViewById(Norratia.getResourceIdByName("id", "voiceOverlayStatus")).setVisibility(View.GONE);
			voiceOverlayToggle.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onVoiceOverlayChanged()
	{
		updateVoiceOverlayUi();
	}
	
	// Something went wrong with the video and it cannot be uploaded
	final void showNoVideo()
	{
		// INVISIBLE keeps the space of the thumbnail and description in the layout, while GONE on
		// the overlay and progress bar removes theirs.
		thumbnailButton.setVisibility(View.INVISIBLE);
		thumbnailPlayOverlay.setVisibility(View.GONE);
		description.setVisibility(View.INVISIBLE);
		shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaNoVideoAvailable"));
		shareButton.setEnabled(false);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Displays the contents of the recorded video.
	 *
	 * @param video The parameters for the video, such as local path.
	 */
	final synchronized void showVideo(final VideoRecord video)
	{
		// The parameter shadows the field, so the decoding thread and the UploadClickListener
		// below use the record passed in, while ReplayClickListener reads the field at click time.
		this.video = video;
		
		// decode the thumbnail off the UI thread, then show it on the UI thread
		Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// decodeFile returns null when the file is missing or cannot be decoded, which
					// leads to the invalid-video dialog below.
					final Bitmap bitmap = BitmapFactory.decodeFile(video.directory + "/thumbnail.jpg");
					final Activity parent = getActivity();
					// getActivity returns null once the fragment is detached, and the decoded
					// bitmap is then dropped.
					if (parent == null)
						return;
					
					parent.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (bitmap == null)
							{
								final DialogFragment invalidVideo = new InvalidVideoDialog();
								invalidVideo.show(parent.getFragmentManager(), "InvalidVideoDialogFragment");
								// The dialog is shown and the host activity is finished straight
								// away, so an unreadable thumbnail ends this screen.
								parent.finish();
								return;
							}
							thumbnailButton.setImageBitmap(bitmap);
							thumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					});
				}
			}
		);
		t.start();
		
		// add an on click that brings up the video replay
		thumbnailButton.setOnClickListener(new ReplayClickListener(activity));

		// show the user we are ready to share
		shareButton.setOnClickListener(new UploadClickListener(this, video));
		// Only tints the button while pressed; returning false there leaves the click to
		// UploadClickListener.
		shareButton.setOnTouchListener(new ShareTouchListener());
		shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
		shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
		shareButton.setEnabled(true);
		
		thumbnailButton.setVisibility(View.VISIBLE);
		thumbnailPlayOverlay.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	// Darkens the share button while it is pressed
	final class ShareTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(final View v, final MotionEvent event)
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// A half-transparent gray (alpha 128 of 255) is drawn over the background with
					// SRC_ATOP, which tints only where the background is already drawn.
					v.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
			}
			// Returning false lets the button still handle the press and deliver its click.
			return false;
		}
	}

	
	/**
	 * Holds the record given by showVideo, while the share slots, voice toggle and activity it
	 * uses come from the enclosing fragment.
	 */
	final class UploadClickListener implements View.OnClickListener
	{
		private VideoRecord video = null;
		private ShareFragment fragment;
		
		UploadClickListener(final ShareFragment fragment, final VideoRecord video)
		{
			this.fragment = fragment;
			this.video = video;
		}

		@Override
		public void onClick(final View view)
		{
			// Without a login the dialog is shown and nothing is disabled, so the user can press
			// again after signing in.
			if (!sdk.ui.base.widget.TabItem.isLoggedIn())
			{
				// put up a blocking dialog
				DialogFragment setupDialog = new LoginRequiredDialog();
				setupDialog.show(getActivity().getFragmentManager(), null);
				
				return;
			}
			
			// disable fields in view
			fragment.description.setFocusable(false);
			fragment.description.setFocusableInTouchMode(false);
			fragment.description.setEnabled(false);
			
			// show the button as busy
			fragment.shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
			fragment.shareButton.setText(Norratia.getResourceIdByName("string", "norratiaUploading"));
			fragment.shareButton.setEnabled(false);
			
			// disable the tabs
			for (int i = 0; i < 4; ++i)
			{
				fragment.shareTargetLayouts[i].setEnabled(false);
			}
			
			// get selected share targets
			final UploadRequestBuilder uploadRequestBuilder = new UploadRequestBuilder();
			final SharedPreferences prefs = Norratia.getSharedPreferences();
			// Only slots whose "shareOn" preference is true are added, in slot order; for example,
			// with slots 0 and 2 on, two type names are added.
			for (int i = 0; i < 4; ++i)
			{
				if (shareTargets[i] == null) continue;
				if (!prefs.getBoolean("shareOn" + shareTargets[i].getType(), false)) continue;
				
				uploadRequestBuilder.addSharedOn(shareTargets[i].getType().toLowerCase(Locale.ENGLISH));
			}
			
			// set the message
			final String message = fragment.description.getEditableText().toString();
			// An empty description sets no message at all rather than an empty string.
			if (message.length() > 0)
				uploadRequestBuilder.setMessage(message);
			
			uploadRequestBuilder.setVideoDuration(video.duration);
			uploadRequestBuilder.setVideoDirectoryPath(video.directory);
			uploadRequestBuilder.setLocalVideoId(video.videoId);
			
			// toggle voice track on if special preferences allow
			uploadRequestBuilder.setHasVoiceEnabled(
				(
					video.hasVoice()
					&& Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)
					&& voiceOverlayToggle.isChecked()
				));
			
			try
			{
				// A JSONException from any of these is logged and the upload goes ahead; the
				// metrics added before the failure stay on the record.
				video.addMetric(1000, "NorratiaInfoFingerprint", android.os.Build.FINGERPRINT);
				video.addMetric(1000, "NorratiaInfoDevice", android.os.Build.DEVICE);
				video.addMetric(1000, "NorratiaInfoBoard", android.os.Build.BOARD);
				video.addMetric(1000, "NorratiaInfoID", android.os.Build.ID);
				video.addMetric(1000, "NorratiaInfoVersion", android.os.Build.VERSION.SDK_INT+"");	
			}
			catch (final JSONException e1)
			{
				Norratia.Logger.warn("Unable to attach Norratia metadata to video!");
				e1.printStackTrace();
			}
			uploadRequestBuilder.setDeveloperMetadata(video.metadata);
			uploadRequestBuilder.setServerVideoId(video.thumbnailPath);
			
			// check if this is a reshare or just a normal upload
			if (video.failed && video.thumbnailPath != null)
			{
				uploadRequestBuilder.setReshare(true);
			}
			else
			{
				// show the upload progress on the main layout
				final ViewGroup layout = (ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
				sdk.ui.base.widget.TabItem.showUploadProgress(layout);
			}
			// Registered just before the service starts so onUploadStarted and onUploadFinished
			// are delivered; onUploadFinished removes it again.
			VideoUploader.addListener(ShareFragment.this);
			

			final Intent intent = uploadRequestBuilder.buildIntent();
			// The fragment hears about the upload only through the VideoUploader callbacks below.
			fragment.getActivity().startService(intent);
		}
	}
	
	// Listener for when the replay button is clicked
	final class ReplayClickListener implements View.OnClickListener
	{
		private Activity activity;
		
		ReplayClickListener(final Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(final View view)
		{
			final JSONObject watchReplay = new JSONObject();
			try
			{
				watchReplay.put("Video Length", (int) video.duration);
			}
			catch (final JSONException e) { }
			
			// The video file is the record's directory plus "/video.mp4", next to the
			// thumbnail.jpg that showVideo decodes.
			final Intent intent = new Intent(activity, ReplayActivity.class);
			intent.putExtra("video_url",  video.directory + "/video.mp4");
			
			if (
				video.hasVoice()
				&&
				Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)
				&&
				voiceOverlayToggle.isChecked())
			{
				// Added under the same three-part voice test as the upload.
				intent.putExtra("voice_path", video.getVoicePath());
			}
			
			intent.putExtra("title", video.title);
			intent.putExtra("video_id", video.thumbnailPath);
			// Uses request code 0, which the line-share check in onActivityResult does not match.
			activity.startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public void onUploadProgress(final String action, final float value) { /* Not Needed */ }

	@Override
	public void onUploadStatus(final String action, final int value) { /* Not Needed */ }
	
	@Override
	public void onUploadEvent(final String action) { /* Not Needed */ }

	@Override
	public void localVideoReady(final com.norratia.android.core.VideoRecord v)
	{
		// simply forward this event on to the UI thread
		getActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// showVideo changes views, so the recorder callback is moved to the UI
						// thread first.
						showVideo(v);
					}
				}
			);
	}
	
	@Override
	public void localVideoFailed(final com.norratia.android.core.VideoRecord v)
	{
		getActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the UI thread because it changes views.
						showNoVideo();
					}
				}
			);
	}

	@Override
	public void onUploadFinished(final String videoId, final boolean successfullyUploaded)
	{	
		
		// Events for any other local video id, or any event while the shown video has no id, are
		// ignored.
		if (video.videoId == null || !video.videoId.equals(videoId))
		{
			return;
		}
		
		// Stores the callback's flag in the field that UploadClickListener later reads when
		// deciding on a reshare.
		video.failed = successfullyUploaded;
		
		// forward on to the UI thread
		getActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// update the upload progress on the main layout
							final ViewGroup mainLayout = (ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
							sdk.ui.base.widget.TabItem.updateUploadProgress(mainLayout);

							// re-enable the buttons
							shareButton.setEnabled(true);
							
							// re-enable description
							description.setEnabled(true);
							description.setFocusable(true);
							description.setFocusableInTouchMode(true);
							
							// re-enable tabs
							for (int i = 0; i < 4; ++i)
							{
								shareTargetLayouts[i].setEnabled(true);
							}
							
							// Unregistered after one result; the next upload click registers the
							// fragment again.
							VideoUploader.removeListener(ShareFragment.this);
							shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
							// A successful result restores the Share label, and an unsuccessful
							// one shows Retry.
							if (successfullyUploaded)
							{
								shareButton.setText(Norratia.getResourceIdByName("string", "norratiaShare"));
							}
							else
							{
								shareButton.setText(Norratia.getResourceIdByName("string", "norratiaRetry"));
							}
						}
						catch (final Throwable t)
						{
							Norratia.Logger.error("Something went wrong when finishing uploading!");
						}
					}
				}
			);
	}

	@Override
	public void onUploadStarted(final String videoId)
	{
		if (video.videoId == null || !video.videoId.equals(videoId))
		{
			return;
		}
		
		// have to forward this call on to the UI thread
		getActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// let the user know their upload in started
						try
						{
							// update the upload progress on the main layout
							final ViewGroup mainLayout = (ViewGroup) activity.findViewById(Norratia.getResourceIdByName("id", "mainlayout"));
							// Only the progress view is refreshed here; the inputs stay disabled
							// until onUploadFinished.
							sdk.ui.base.widget.TabItem.updateUploadProgress(mainLayout);
						}
						catch (final Throwable t)
						{
							Norratia.Logger.error("Something went wrong when starting uploading!");
						}
					}
				}
			);
	}
	
	@Override
	public void onServerIdChanged(String id, String serverId)
	{
		if (video.videoId == null || !video.videoId.equals(id))
		{
			return;
		}
		
		// Kept in thumbnailPath, so a later upload click sends it as the server video id and a
		// replay passes it as the video_id extra.
		video.thumbnailPath = serverId;
	}
	
	@Override
	public void onLineShareRequired(HashSet<String> lines, String id, String message, String accessToken)
	{
		if (video.videoId == null || !video.videoId.equals(id))
		{
			return;
		}
		
		// Example: lines {"line", "email"} with both names in shareTargetsByName shares email now
		// and stores the id, token and message for line until onActivityResult; with only "line",
		// or without an email slot, line shares at once.
		lineAndEmail = false;
		if (lines.contains("line") && lines.contains("email") && shareTargetsByName.containsKey("line") && shareTargetsByName.containsKey("email"))
		{
			lineAndEmail = true;
			pendingAuthUserId = id;
			pendingAuthToken = accessToken;
			pendingMessage = message;
		}
		
		for (String s : lines)
		{
			if (lineAndEmail && s.equals("line")) continue;
			// Requested names with no matching slot are skipped.
			if (!shareTargetsByName.containsKey(s)) continue;
			
			shareTargetsByName.get(s).share(this, message, accessToken);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Norratia.Logger.info("onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		
		// The held line share runs only for request code 12345, while a deferral is pending and
		// the pending id equals the shown video's id; resultCode is not checked, and the pending
		// state is then cleared so it runs once.
		if (
			requestCode == 12345
			&& lineAndEmail
			&& video.videoId != null
			&& video.videoId.equals(pendingAuthUserId)
		)
		{
			shareTargetsByName.get("line").share(this, pendingMessage, pendingAuthToken);
			lineAndEmail = false;
			pendingAuthUserId = null;
			pendingAuthToken = null;
			pendingMessage = null;
		}

	}

	@Override
	public void onAuthChanged(final String type, final boolean loggedIn)
	{
		// revoke any shareTargets if they got logged out
		getActivity().runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Only a logout changes anything; a login leaves the share choices as they
						// are.
						if (loggedIn) return;
						
						int index = -1;
						for (int i = 0; i < 4; ++i)
						{
							// getType() must equal the type exactly, case included, and only the
							// first matching slot is switched off.
							if (shareTargets[i] != null && shareTargets[i].getType().equals(type))
							{
								index = i;
								break;
							}
						}
						if (index < 0) return;
						
						// setShareOn posts another runnable, so the off state appears on a later
						// UI pass.
						setShareOn(index, false);
					}
					catch(final Throwable t)
					{
						Norratia.Logger.error("Something went wrong during an authentication change!");
					}
				}
			}
		);
	}

	@Override
	public void onAuthEvent(String type)
	{
	}
	
}
