package com.norratia.android.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import sdk.shared.base.util.SdkUtils;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.task.PrivacyTask;
import com.norratia.android.ui.task.VideoDeleteTask;

/**
 * Popup for one video with two actions: toggle privacy and delete. It forwards delete results to
 * the callback given at construction.
 */
public final class VideoEditPopup extends PopupWindow
  implements VideoDeleteTask.VideoDeleteCallback
{
  private PrivacyTask.PrivacyListener privacyListener;
  private VideoDeleteTask.VideoDeleteCallback deleteCallback;
  private Button deleteButton;
  private Button privatePublicButton;
  /**
   * Set by the first delete click, so the second click is the one that deletes. It is never reset
   * while the popup lives.
   */
  private boolean deleteConfirmed = false;
  /**
   * Local guess of the current privacy state. It flips as soon as a request is sent, not when the
   * server answers.
   */
  private boolean isPrivate;
  private PrivacyTask pendingPrivacyTask = null;
  private VideoModel video;

  public VideoEditPopup(Context paramContext, VideoModel paramVideo, PrivacyTask.PrivacyListener paramPrivacyListener, VideoDeleteTask.VideoDeleteCallback paramVideoDeleteCallback)
  {
    super(paramContext);
    video = paramVideo;
    privacyListener = paramPrivacyListener;
    deleteCallback = paramVideoDeleteCallback;
    View localView =  ((LayoutInflater)paramContext.getSystemService("layout_inflater")).inflate(SdkUtils.getResourceId("layout", "z_norratia_popup_edit_video"), null, false);
    deleteButton = ((Button)localView.findViewById(SdkUtils.getResourceId("id", "delete")));
    // First click asks for confirmation, the second one deletes the video
    deleteButton.setOnClickListener(new View.OnClickListener() { @Override
	public final void onClick(View paramView) {
	  if (deleteConfirmed)
	    {
	      // Both buttons are disabled so no privacy change or second delete can start while the
	      // delete runs.
	      privatePublicButton.setEnabled(false);
	      deleteButton.setEnabled(false);
	      new VideoDeleteTask(VideoEditPopup.this, video).execute(new Void[0]);
	      return;
	    }
	  deleteButton.setText(SdkUtils.getString("norratiaReallyDelete"));
	  deleteButton.setTextColor(-65536);
	  deleteConfirmed = true;
	}
      });
    privatePublicButton = ((Button)localView.findViewById(SdkUtils.getResourceId("id", "privatePublic")));
    isPrivate = video.user_private;
    Button localButton = privatePublicButton;

    String str;
    if (isPrivate)
      str = SdkUtils.getString("norratiaMakePublic");
    else
      str = SdkUtils.getString("norratiaMakePrivate");
    localButton.setText(str);
    privatePublicButton.setOnClickListener(new View.OnClickListener()
      {
	public final void onClick(View paramView)
	{
	  if (pendingPrivacyTask != null)
	    pendingPrivacyTask.cancel(true);
          // Only the latest privacy request matters. An earlier one still running is cancelled so
          // it cannot finish after the newer one. The level sent is the opposite of the current
          // local state.
          pendingPrivacyTask = new PrivacyTask(privacyListener, isPrivate ? PrivacyTask.PrivacyLevel.PUBLIC : PrivacyTask.PrivacyLevel.PRIVATE, video);
          pendingPrivacyTask.execute(new Void[0]);
	  // The flip happens right after sending, so rapid clicks alternate the requested level. This
	  // holds even if a request later fails.
	  isPrivate = (!isPrivate);
	  Button localButton = privatePublicButton;
	  String str;
	  if (isPrivate)
	    str = SdkUtils.getString("norratiaMakePublic");
	  else
	    str = SdkUtils.getString("norratiaMakePrivate");
	  localButton.setText(str);
	}
      });
    setContentView(localView);
    // -2 is wrap content for both width and height.
    setWindowLayoutMode(-2, -2);
    setFocusable(true);
    // A touch down outside the content closes the popup; everything else goes to the content
    setTouchInterceptor(new View.OnTouchListener() { @SuppressLint("ClickableViewAccessibility")
	public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
	{
	  Rect localRect = new Rect();
	  localView.getGlobalVisibleRect(localRect);
	  // Action 0 is ACTION_DOWN. Only a down outside the content dismisses, so moves and ups that
	  // began inside still reach the content. Raw event coordinates are compared with the global
	  // rectangle.
	  if ((localRect.contains((int)paramMotionEvent.getX(), (int)paramMotionEvent.getY())) || (paramMotionEvent.getAction() != 0))
	    localView.dispatchTouchEvent(paramMotionEvent);
	  else
	    dismiss();
	  // Every touch counts as consumed, so nothing passes through to the window below.
	  return true;
	}
      });
  }

  @Override
  public final void onVideoDeleted(VideoModel v)
  {
    deleteCallback.onVideoDeleted(v);
    // The popup closes only on success. On failure it stays open with both buttons still disabled.
    dismiss();
  }

  @Override
  public final void onVideoDeleteFailed(VideoModel v, StatusModel statusModel)
  {
    deleteCallback.onVideoDeleteFailed(v, statusModel);
  }
}
