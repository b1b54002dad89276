/*
 * Drives the share screen for the recorded Video: a thumbnail that opens a replay, a description
 * field, a 2x2 grid of four share targets and a share button. Each target's on/off choice is
 * stored in shared preferences under "shareOn" plus its service name, and the grid's selected
 * state is redrawn from there. View creation registers a ShareStatusListener on the current Video
 * and registers this fragment with the auth center. showVideo enables sharing once the video is
 * ready, the share button builds a ShareRequest and starts the upload, and the listener's
 * callbacks then send the email and the per-target shares.
 */
package com.norratia.android;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.norratia.android.share.BottomLeftShareTarget;
import com.norratia.android.share.BottomRightShareTarget;
import com.norratia.android.share.ShareTarget;
import com.norratia.android.share.TopLeftShareTarget;
import com.norratia.android.share.TopRightShareTarget;

public final class ShareFragment extends a.a.a.a.e
  implements AuthListener
{
  Activity activity;
  private ShareStatusListener statusListener;
  Video currentVideo;
  /**
   * The Video that showVideo last set up; upload callbacks and replay extras act on this one,
   * while currentVideo only gates processing callbacks.
   */
  Video uploadingVideo;
  ImageButton thumbnailButton;
  Button shareButton;
  EditText descriptionField;
  private ProgressBar progressBar;
  /**
   * These three arrays run in parallel, indexed 0 to 3 by grid position (row times two plus
   * column), so slot i of each belongs to the same target.
   */
  LinearLayout[] shareOptionLayouts = new LinearLayout[4];
  private TextView[] shareOptionTexts = new TextView[4];
  ShareTarget[] shareTargets = new ShareTarget[4];
  /**
   * Created by the first share click and then kept, so later clicks reuse its targets and message.
   */
  ShareRequest shareRequest;
  private ImageView thumbnailOverlay;
  /**
   * Counts how many setup steps view creation got through, so the catch can log where it stopped.
   */
  private int progressStep;

  @Override
  public final void a(Activity paramActivity)
  {
    super.a(paramActivity);
    // Stored for showVideo's worker thread, which reads strings and the fragment manager from it,
    // and for OpenReplayListener.
    this.activity = paramActivity;
  }

  @Override
  public final void a(Bundle paramBundle)
  {
    super.a(paramBundle);
  }

  @Override
  public final View a(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // Any exception during setup is caught below, which logs progressStep and returns a null view;
    // for example, a failed inflate logs progress = 1, since only the first increment has run.
    try
    {
      this.progressStep = 0;
      this.statusListener = new ShareStatusListener(this);
      this.progressStep = (1 + this.progressStep);
      View localView = paramLayoutInflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), paramViewGroup, false);
      this.thumbnailButton = ((ImageButton)localView.findViewById(Norratia.getResourceIdByName("id", "thumbnailButton")));
      this.thumbnailOverlay = ((ImageView)localView.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay")));
      this.shareButton = ((Button)localView.findViewById(Norratia.getResourceIdByName("id", "share")));
      this.descriptionField = ((EditText)localView.findViewById(Norratia.getResourceIdByName("id", "description")));
      // This order ties each target class to a grid slot: 0 top left, 1 top right, 2 bottom left,
      // 3 bottom right.
      this.shareTargets[0] = new TopLeftShareTarget();
      this.shareTargets[1] = new TopRightShareTarget();
      this.shareTargets[2] = new BottomLeftShareTarget();
      this.shareTargets[3] = new BottomRightShareTarget();
      // share options sit in a 2x2 grid of views named share_<row>_<column>
      for (int j = 0; j < 2; j++)
        for (int k = 0; k < 2; k++)
        {
          // The index is k + 2*j, so view share_1_0 lands in slot 2, matching
          // BottomLeftShareTarget.
          this.shareOptionLayouts[(k + 2 * j)] = ((LinearLayout)localView.findViewById(Norratia.getResourceIdByName("id", "share_" + j + "_" + k)));
          this.shareOptionTexts[(k + 2 * j)] = ((TextView)localView.findViewById(Norratia.getResourceIdByName("id", "share_" + j + "_" + k + "_text")));
          // Locale.ENGLISH keeps the uppercased labels the same whatever the device locale.
          this.shareOptionTexts[(k + 2 * j)].setText(this.shareTargets[(k + 2 * j)].getDisplayName().toUpperCase(Locale.ENGLISH));
        }
      this.progressBar = ((ProgressBar)localView.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar")));
      // Must come after the arrays are filled, since setShareOn reads both shareTargets and
      // shareOptionLayouts.
      loadShareSettings();
      for (int i = 0; i < 4; i++)
      {
        final int finalI = i;
        this.shareOptionLayouts[i].setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {

        	SharedPreferences prefs = Norratia.getSharedPreferences();
        	// The stored preference, not the view's selected state, decides which way the toggle
        	// goes.
        	boolean isOn = prefs.getBoolean("shareOn" + ShareFragment.this.shareTargets[finalI].getServiceName(), false);
        	ShareFragment.this.setShareOn(finalI, !isOn);
        	if (!isOn)
        	{
        		// An option turned on stays on only if a.a.a.c.a_2.a(h()) returns true, after
        		// which the target's onEnabled runs; turning an option off needs no check.
        		if (a.a.a.c.a_2.a(h()))
        		{
        			ShareFragment.this.shareTargets[finalI].onEnabled(h());
        			return;
        		}
        		// switch the option back off again
        		new LoginPromptDialog().show(ShareFragment.this.h().getFragmentManager(), null);
        		// Re-reads the value just stored as true, so the second setShareOn stores false.
        		prefs = Norratia.getSharedPreferences();
        		isOn = prefs.getBoolean("shareOn" + ShareFragment.this.shareTargets[finalI].getServiceName(), false);
        		ShareFragment.this.setShareOn(finalI, !isOn);
        		return;
        	}

		}}
        );
      }

      this.progressStep = (1 + this.progressStep);
      // Undone by removeListener in e(); onAuthStatusChanged arrives through this registration.
      Norratia.getAuthCenter().addListener(this);
      this.progressStep = (1 + this.progressStep);
      this.currentVideo = Norratia.getVideo();
      this.progressStep = (1 + this.progressStep);
      // With no video, the thumbnail and description are hidden and the share button stays grey
      // with no click listener.
      if (this.currentVideo == null)
      {
        showNoVideo();
        return localView;
      }
      // The listener is attached before the ready check, so a video that is still processing later
      // reaches showVideo or showNoVideo through ShareStatusListener.
      this.currentVideo.setListener(this.statusListener);
      this.progressStep = (1 + this.progressStep);
      if (this.currentVideo.ready)
      {
        showVideo(this.currentVideo);
        this.progressStep = (1 + this.progressStep);
        return localView;
      }
      // Still processing: the thumbnail area and progress bar are shown, the play overlay is
      // hidden, and the share button is grey with no click handler yet.
      this.thumbnailButton.setVisibility(0);
      this.thumbnailOverlay.setVisibility(8);
      this.progressBar.setVisibility(0);
      this.shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
      this.progressStep = (1 + this.progressStep);
      return localView;
    }
    catch (Exception localException)
    {
      Norratia.logger.errorWithTag("ShareFragment", "There was an error in onCreateView, progress = " + this.progressStep);
      return null;
    }
  }

  @Override
  public final void c(Bundle paramBundle)
  {
    super.c(paramBundle);
  }

  @Override
  public final void c()
  {
    super.c();
  }

  @Override
  public final void p()
  {
    super.p();
    // Re-reads the stored choices each time p() runs, so the grid reflects values changed while it
    // was not running this method, such as a reset from onAuthStatusChanged.
    loadShareSettings();
  }

  @Override
  public final void q()
  {
    super.q();
  }

  @Override
  public final void d()
  {
    super.d();
  }

  @Override
  public final void e()
  {
    super.e();
    // Undoes both registrations made during view creation; currentVideo is null when no video was
    // found.
    if (this.currentVideo != null)
      this.currentVideo.removeListener();
    Norratia.getAuthCenter().removeListener(this);
  }

  @Override
  public final void r()
  {
    super.r();
  }

  @Override
  public final void a()
  {
    super.a();
  }

  private void loadShareSettings()
  {
    // Writes each value straight back through setShareOn, which also syncs the grid's selected
    // state.
    SharedPreferences prefs = Norratia.getSharedPreferences();
    for (int i = 0; i < 4; i++)
      setShareOn(i, prefs.getBoolean("shareOn" + this.shareTargets[i].getServiceName(), false));
  }

  private void setShareOn(int index, boolean isOn)
  {
    SharedPreferences prefs = Norratia.getSharedPreferences();
    // apply() saves in the background, but the in-memory preferences already hold the new value
    // for the reads that follow.
    prefs.edit().putBoolean("shareOn" + this.shareTargets[index].getServiceName(), isOn).apply();
    this.shareOptionLayouts[index].setSelected(isOn);
  }

  @Override
  public final void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
  }

  final void showNoVideo()
  {
    // 4 (INVISIBLE) keeps the views' layout space, while 8 (GONE) removes the overlay and progress
    // bar.
    this.thumbnailButton.setVisibility(4);
    this.thumbnailOverlay.setVisibility(8);
    this.descriptionField.setVisibility(4);
    this.shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
    this.progressBar.setVisibility(8);
  }

  /**
   * The thumbnail is decoded on a new thread and its bitmap is posted to the UI thread, while
   * listeners and visibility are set right away on the calling thread.
   */
  final synchronized void showVideo(final Video video)
  {
    this.uploadingVideo = video;
    Thread localThread = new Thread(new Runnable()
    {
      public final void run()
      {
        final Bitmap localBitmap = BitmapFactory.decodeFile(video.getThumbnailPath());
        final Activity hostActivity = ShareFragment.this.h();
        // If h() returns null by the time decoding ends, the result is dropped.
        if (hostActivity == null)
          return;
        // A thumbnail that can't be decoded is treated as no complete video: a NoVideoDialog is
        // shown and finish() is called on h()'s result.
        if (localBitmap == null)
        {
          String str = ShareFragment.this.activity.getString(Norratia.getResourceIdByName("string", "norratiaNoCompleteVideoAvailable"));
          new NoVideoDialog(str).show(ShareFragment.this.activity.getFragmentManager(), str);
          hostActivity.finish();
          return;
        }
        hostActivity.runOnUiThread(new Runnable()
        {
          public final void run()
          {
            ShareFragment.this.thumbnailButton.setImageBitmap(localBitmap);
            ShareFragment.this.thumbnailButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }
        });
      }
    });
    localThread.start();
    // Both click listeners are bound to this video; the share button's listener uploads it with
    // the fragment's ShareRequest.
    this.thumbnailButton.setOnClickListener(new OpenReplayListener(this.activity));
    this.shareButton.setOnClickListener(new ShareButtonClickListener(this, video));
    this.shareButton.setOnTouchListener(new ButtonTouchListener());
    this.shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonActive"));
    this.thumbnailButton.setVisibility(0);
    this.thumbnailOverlay.setVisibility(0);
    this.shareButton.setVisibility(0);
    this.progressBar.setVisibility(8);
  }

  /**
   * Builds a mailto chooser in which shareTitle (the default email subject, or empty) is the
   * subject and the local named subject is the body. The body is bodyText, else the default body,
   * then a blank line and the video link. For example, null bodyText with no default body gives
   * just the link, while "Nice run" gives "Nice run\n\n" followed by the link.
   */
  final void sendEmail(String videoId, String bodyText)
  {

	String shareTitle = "";
	if(Norratia.getDefaultEmailSubject() != null){
		shareTitle = Norratia.getDefaultEmailSubject();
	}

	String subject = "";
	if(bodyText!=null)subject = bodyText;
    if (subject.equals(""))
        if (Norratia.getDefaultEmailBody() != null)
          subject = Norratia.getDefaultEmailBody();


    if(!subject.equals(""))subject += "\n\n";
    subject += "https://www.clips.example/v/" + videoId;


    Intent intent = new Intent("android.intent.action.SENDTO");
    intent.setType("message/rfc822");
    intent.putExtra("android.intent.extra.SUBJECT", shareTitle);

    intent.putExtra("android.intent.extra.TEXT", subject);
    intent.setData(Uri.parse("mailto:"));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    a(Intent.createChooser(intent, "Send email..."), 1);


  }

  @Override
  public final void onAuthStatusChanged(String platform, boolean loggedIn)
  {
    int shareIndex;
    // Only a logout acts: the target whose service name equals platform is switched off. A
    // platform matching no target leaves shareIndex at -1 and changes nothing, and a login is
    // ignored.
    if (!loggedIn)
    {
      shareIndex = -1;
      for (int i = 0; i < 4; i++)
        if (this.shareTargets[i].getServiceName().equals(platform))
        {
          shareIndex = i;
          break;
        }
      if (shareIndex >= 0)
        setShareOn(shareIndex, false);
    }
  }

  /**
   * Auth failures leave the share choices untouched.
   */
  @Override
  public final void onAuthFailed(String platform)
  {
  }

  /**
   * Runs one share: checks a.a.a.c.a_2.a(h()), sets the video title, locks the description and
   * grid, builds the ShareRequest once and starts the upload.
   */
  final class ShareButtonClickListener implements View.OnClickListener
  {
    private Video video;
    private ShareFragment shareFragment;

    ShareButtonClickListener(ShareFragment shareFragment, Video video)
    {
      this.shareFragment=shareFragment;

      this.video = video;
        
    }

    public final void onClick(View paramView)
    {
    // When the check is false a LoginPromptDialog is shown, and nothing is locked or uploaded.
    if (!a.a.a.c.a_2.a(h()))
    {
      new LoginPromptDialog().show(h().getFragmentManager(), null);
      return;
    }

   	String message =  this.shareFragment.descriptionField.getText().toString();
   	String defaultTitle = Norratia.getDefaultVideoTitle();
    Norratia.logger.verbose("Setting video title to default: " + defaultTitle);
    // The title always starts from the default title, replacing the video's own. If that is null
    // or empty it becomes the application name plus " gameplay", e.g. "Foo gameplay", or empty
    // when no name is set.
    this.video.title =defaultTitle;

    if ((this.video.title == null) || (this.video.title.equals("")))
      if ((Norratia.getApplicationName() != null) && (!Norratia.getApplicationName().equals("")))
		this.video.title = (Norratia.getApplicationName() + " gameplay");
      else
        this.video.title = "";

    Norratia.logger.verbose("Video Title: " + this.video.title);
    // Locking the inputs keeps the description and targets from changing after the request is
    // built.
    ShareFragment.this.descriptionField.setFocusable(false);
    ShareFragment.this.descriptionField.setEnabled(false);
    for (int i = 0; i < 4; i++)
      this.shareFragment.shareOptionLayouts[i].setEnabled(false);
    SharedPreferences prefs = Norratia.getSharedPreferences();
    // Only the first click fills the request from stored preferences and the description; a later
    // click, e.g. after a failed upload, reuses those targets and that message even if the field
    // has changed.
    if (this.shareFragment.shareRequest == null)
    {
      this.shareFragment.shareRequest = new ShareRequest();
      for (int i = 0; i < 4; i++)
        if (prefs.getBoolean("shareOn" + ShareFragment.this.shareTargets[i].getServiceName(), false))
          this.shareFragment.shareRequest.sharedTargets.add(ShareFragment.this.shareTargets[i].getServiceName());

      this.shareFragment.shareRequest.message = message;
    }
    JSONObject analyticData = new JSONObject();
    try
    {
      for (String sharedTarget : this.shareFragment.shareRequest.sharedTargets)
        analyticData.put("Shared on " + sharedTarget, true);
    }
    catch (Exception localException){
    }
    // Upload progress comes back through ShareStatusListener, which sends the email on start and
    // the other shares on finish.
    this.video.upload(this.shareFragment.shareRequest);

    this.shareFragment.shareButton.setBackgroundColor(Norratia.getColor2("norratiaButtonInactive"));
 					

    }
  }

  /**
   * Tints the pressed button with a half-transparent grey over its background and clears the tint
   * on release or cancel; returning false leaves the event for the click listener.
   */
  final class ButtonTouchListener
  implements View.OnTouchListener
{
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			view.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
			view.invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			view.getBackground().clearColorFilter();
			view.invalidate();
		}
		return false;
	}
}

/**
 * Opens ReplayActivity for uploadingVideo, passing its url, title and id under the same key names
 * that ReplayFragment reads from videoData.
 */
final class OpenReplayListener
  implements View.OnClickListener
{
  private Activity activity;
  private ShareFragment shareFragment;

  OpenReplayListener(Activity paramActivity)
  {
    // Keeps the enclosing fragment, so onClick reads uploadingVideo at click time, not at
    // construction.
    this.shareFragment = ShareFragment.this;
    this.activity = paramActivity;
  }

  public final void onClick(View paramView)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("Video Length", (int)this.shareFragment.uploadingVideo.length);
    }
    catch (JSONException e)
    {
    }
    Intent localIntent = new Intent(this.activity, ReplayActivity.class);
    localIntent.putExtra("video_url", this.shareFragment.uploadingVideo.getVideoUrl());
    localIntent.putExtra("title", this.shareFragment.uploadingVideo.title);
    localIntent.putExtra("video_id", this.shareFragment.uploadingVideo.videoId);
    this.activity.startActivityForResult(localIntent, 0);
  }
}

}
